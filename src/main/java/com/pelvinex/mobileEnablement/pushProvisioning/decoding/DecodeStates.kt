package com.pelvinex.mobileEnablement.pushProvisioning.decoding

import com.pelvinex.mobileEnablement.pushProvisioning.Indexed

// The positions of the string decoders; some callers name the index "position", and the key "seed".

class CharIndex : Indexed {
    override var index = 0
    var key = 0
    var position by ::index
    var seed by ::key
}

class DecodeState2 : Indexed {
    override var index = 0
    var position by ::index
}

class CharDecodeState : Indexed {
    override var index = 0
}
