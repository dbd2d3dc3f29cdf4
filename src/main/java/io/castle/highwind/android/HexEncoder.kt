package io.castle.highwind.android

/** Lower-case hex: of a byte, of a value over a number of bytes, of text and back. */
object HexEncoder {
    /** The low byte of the value as two hex digits. */
    @JvmStatic
    fun encodeByte(value: Int): String = "%02x".format(value and 0xff)

    /** The low bytes of the value, most significant first. */
    @JvmStatic
    fun encodePadded(value: Int, bytes: Int): String =
        (bytes - 1 downTo 0).joinToString("") { encodeByte(value shr (8 * it)) }

    @JvmStatic
    fun encodeString(text: String): String = text.toByteArray(Charsets.UTF_8).joinToString("") { encodeByte(it.toInt()) }

    /** Each pair of hex digits as one ISO-8859-1 character. */
    @JvmStatic
    fun decode(hex: String): String =
        hex.chunked(2).map { it.toInt(16).toChar() }.joinToString("")

    @JvmStatic
    fun toHex(value: Int): String = encodeByte(value)

    @JvmStatic
    fun toHex(value: Int, bytes: Int): String = encodePadded(value, bytes)

    @JvmStatic
    fun toHex(values: Array<Int>): String = values.joinToString("") { encodeByte(it) }
}
