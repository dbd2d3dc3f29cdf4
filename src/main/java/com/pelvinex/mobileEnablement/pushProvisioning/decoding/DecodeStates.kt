package com.pelvinex.mobileEnablement.pushProvisioning.decoding

import com.pelvinex.mobileEnablement.pushProvisioning.Indexed

// The positions of the string decoders; some callers name the index "position", and the key "seed".

class CharIndex : Indexed() {
    @JvmField
    var key = 0
    var position by ::index
    var seed by ::key
}

class DecodeState2 : Indexed() {
    var position by ::index
}

class CharDecodeState : Indexed() {
}

class DecodeCursor : Indexed() {
    var position by ::index
}

class DecodeState3 : Indexed() {
    var currentChar = '\u0000'
    var rotation = 0
    var current by ::currentChar
    var shift by ::rotation
}

class ShiftCursor : Indexed() {
    var current = '\u0000'
    var shift = 0
}

/** The pair decoder's state: the pair, the cells of its two chars, and the text's length. */
class DecodeState : Indexed() {
    var length = 0
    var first = '\u0000'
    var second = '\u0000'
    var firstRow = 0
    var secondRow = 0
    var firstColumn = 0
    var secondColumn = 0
}
