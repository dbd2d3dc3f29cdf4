package io.castle.highwind.android

/** XOR of hex digits with a key: characters that are not hex digits pass unchanged. */
object Cipher {
    private fun xorDigit(c: Char, key: Int): Char {
        val digit = Character.digit(c, 16)
        return if (digit < 0) c else Character.forDigit(digit xor (key and 0xf), 16)
    }

    /** Each hex digit of the text XOR the key, a single hex digit. */
    fun encrypt(text: String, key: String): String {
        val k = Character.digit(key.single(), 16)
        return text.map { xorDigit(it, k) }.joinToString("")
    }

    /** Each hex digit of the text XOR the matching one of the key's first keyLength digits and the extra digit. */
    fun scramble(key: String, keyLength: Int, extra: Char, text: String): String {
        val usedKey = key.take(keyLength)
        val e = Character.digit(extra, 16).coerceAtLeast(0)
        return text.mapIndexed { i, c -> xorDigit(c, Character.digit(usedKey[i % usedKey.length], 16).coerceAtLeast(0) xor e) }
            .joinToString("")
    }
}
