package com.pelvinex.mobileEnablement.pushProvisioning.codec

import com.pelvinex.mobileEnablement.pushProvisioning.Indexed

class CharDecoder : Indexed() {
    var dataIndex = 0
    var offset by ::dataIndex

    companion object {
        /** The decoder's buffer: four key chars, then the encoded chars. */
        @JvmStatic
        fun prepare(key: Long, chars: CharArray, offset: Int): CharArray = CharArray(4) + chars
    }
}
