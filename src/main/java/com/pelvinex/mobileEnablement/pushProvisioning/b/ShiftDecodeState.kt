/*
 * Decoder state that adds a current char and a rotation to the inherited index.
 */
package com.pelvinex.mobileEnablement.pushProvisioning.b

import com.pelvinex.mobileEnablement.pushProvisioning.Indexed

class ShiftDecodeState : Indexed() {
    var current = '\u0000'
    var rotation = 0
}
