/*
 * An Indexed subclass that adds nothing to its base class.
 */
package com.pelvinex.mobileEnablement.pushProvisioning.util

import com.pelvinex.mobileEnablement.pushProvisioning.Indexed

class IndexHolder : Indexed() {
}
