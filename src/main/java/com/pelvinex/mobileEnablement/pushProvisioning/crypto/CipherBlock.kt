package com.pelvinex.mobileEnablement.pushProvisioning.crypto

import com.pelvinex.mobileEnablement.pushProvisioning.Indexed

/** The block decoder's state: the position and the two halves of the current block. */
class CipherBlock : Indexed() {
    var left = 0
    var right = 0

    companion object {
        // The key schedule and the round function leave their input as it is.
        @JvmStatic
        fun expandKey(key: IntArray) = Unit

        @JvmStatic
        fun transform(value: Int) = value
    }
}
