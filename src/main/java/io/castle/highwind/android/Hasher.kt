package io.castle.highwind.android

import java.security.MessageDigest

/** SHA-256 digests as hex, and the token's salting. */
object Hasher {
    private fun sha256(text: String): ByteArray = MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))

    /** The first bytes of the text's digest. */
    fun digest(text: String, bytes: Int): String = sha256(text).take(bytes).joinToString("") { HexEncoder.encodeByte(it.toInt()) }

    /** The first four bytes of the digest of the number's decimal text. */
    fun digestInt(value: Int): String = digest(value.toString(), 4)

    /** Each hex digit of the text XOR the matching digit of the salt: the same call with the salt takes it off again. */
    fun digestSalted(text: String, salt: String): String = Cipher.scramble(salt, salt.length, '0', text)
}
