/*
 * Builds a token string from collector readouts and passes it through the subclass's encode.
 * generateToken calls the hooks in a set order: init first, then the main collector, prepare,
 * getDeviceId, getMode, and in modes other than 1 the fallback collector and getState. nonce,
 * salt, appId and encodedSecret are fixed once per instance, while the timestamp, fragment1 and
 * cipherKey change on every call.
 */
package io.castle.highwind.android

import java.util.Date
import java.util.Random

abstract class TokenGenerator(
    rawAppId: String,
    secret: String,
    private val publishableKey: String
) {
    abstract fun init()
    abstract fun getCollector(): BaseCollector
    abstract fun getMode(): Int
    abstract fun prepare()
    abstract fun getDeviceId(): String
    abstract fun getFallbackCollector(): BaseCollector?
    abstract fun encode(input: ByteArray): String
    abstract fun getState(): Int?

    private val nonce: String = HexEncoder.encodeByte(10)
    private val salt: String = HexEncoder.encodeByte(255)
    private val appId: String = rawAppId.replace("-", "")
    private val encodedSecret: String = Hasher.digest(secret, 2)

    init {
        // The key must start with "pk_" and be exactly 35 characters long, leaving 32 after the
        // prefix; otherwise construction throws.
        if (!publishableKey.startsWith("pk_") || publishableKey.length != 35) {
            throw IllegalArgumentException("Invalid publishable key")
        }
    }

    fun generateToken(): String {
        init()
        // Whole seconds since the Unix epoch, minus a fixed offset, truncated to Int.
        val ts = ((Date().time / 1000) - 1535000000).toInt()
        val fragment1 = HexEncoder.encodeByte(Random().nextInt(255))
        // nextInt(16) is already in 0..15, so the mask changes nothing and the result is one hex
        // digit, 0 to f.
        val cipherKey = Random().nextInt(16).and(0xf).toString(16)
        val collected = getCollector().collect()
        val readouts = collected.payload
        prepare()
        // Bit 0x40 is set and the low five bits of count are kept: a count of 37 gives 0x40 | 5 =
        // 0x45.
        val header = 0x40.or(collected.count.and(0x1f))
        val headerHex = HexEncoder.encodeByte(header)

        val pkHex = HexEncoder.encodeString(publishableKey.substring(3))
        val deviceId = getDeviceId()
        val noise =
            Cipher.encrypt(Hasher.digestInt(ts), cipherKey) + Cipher.encrypt(HexEncoder.encodePadded(ts.toString().slice(ts.toString().length - 3 until ts.toString().length).toInt(), 2), cipherKey)
        val fallback: CollectResult?
        // Mode 1 leaves out the fallback collector's readout
        val content = if (getMode() != 1) {
            fallback = getFallbackCollector()?.collect()
            // Outside mode 1 both the fallback result and getState must be non-null. The byte
            // keeps count in the low five bits and state's low three bits in the top three: count
            // 3 with state 2 gives 0x43.
            headerHex + readouts + HexEncoder.encodeByte(fallback!!.count.and(0x1f).or(getState()!!.and(0x7).shl(0x5))) + fallback.payload + deviceId + salt
        } else {
            headerHex + readouts + deviceId + salt
        }
        val checksum = Cipher.scramble(noise, 4, noise[3], content)
        val result = noise + checksum
        // appId[9] needs the hyphen-stripped app id to have at least ten characters.
        val aid = Cipher.scramble(appId, 8, appId[9], result)
        val payload = nonce + pkHex + encodedSecret + appId + aid
        val verification = Hasher.digestSalted(payload + HexEncoder.encodeByte(payload.length), fragment1)
        val final = HexEncoder.decode(fragment1 + verification)
        // ISO_8859_1 turns each character from 0 to 255 into exactly one byte.
        return encode(final.toByteArray(Charsets.ISO_8859_1))
    }
}
