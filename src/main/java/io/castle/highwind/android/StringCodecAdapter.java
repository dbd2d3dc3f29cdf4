/*
 * Delegates string encoding to the shared CodecUtils.displayUtils encoder.
 */
package io.castle.highwind.android;

public final class StringCodecAdapter extends StringCodec {
    @Override
    public final String encode(String str) {
        return CodecUtils.displayUtils.encode(str);
    }
}
