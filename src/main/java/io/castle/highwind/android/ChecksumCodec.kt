package io.castle.highwind.android

import java.security.MessageDigest

/** Byte values (0-255) drawn from the text: SHA-256 of the text and a block counter, block after block. */
class ChecksumCodec {
    fun checksum(text: String, count: Int): Array<Int> {
        val out = ArrayList<Int>(count)
        var block = 0
        while (out.size < count) {
            val digest = MessageDigest.getInstance("SHA-256").digest("$text:${block++}".toByteArray(Charsets.UTF_8))
            digest.forEach { if (out.size < count) out.add(it.toInt() and 0xff) }
        }
        return out.toTypedArray()
    }

    companion object {
        @JvmField val instance = ChecksumCodec()
    }
}
