package com.pelvinex.mobileEnablement.pushProvisioning.cardCallbacks;

import android.graphics.Color;
import android.media.AudioTrack;
import android.os.Bundle;
import android.telephony.cdma.CdmaCellLocation;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

import com.samsung.android.sdk.samsungpay.v2.card.AddCardListener;
import com.samsung.android.sdk.samsungpay.v2.card.Card;
import com.pelvinex.mobileEnablement.pushProvisioning.MethodResolver;
import com.pelvinex.mobileEnablement.pushProvisioning.decoding.DecodeState2;
import com.pelvinex.mobileFoundation.dataProvider.Logger;

import java.lang.reflect.Method;

import kotlin.Result;
import kotlin.coroutines.Continuation;

public final class AddCardCallback implements AddCardListener {
    private static int decodeCounterA;
    private static int decodeCounterB = 1;
    private static int stateA;
    private static int stateB = 1;
    private static char[] keyChars = {};
    private Continuation<SamsungPayResult> continuation;

    AddCardCallback(Continuation<? super SamsungPayResult> continuation) {
        this.continuation = (Continuation<SamsungPayResult>) continuation;
    }

    @Override
    public void onSuccess(int status, Card card) {
        int opaque = 2 % 2;
        Logger.INSTANCE.log("SamsungPay: success = addCard = " + status + " , " + card);
        Continuation<SamsungPayResult> continuation = this.continuation;
        Result.Companion companion = Result.Companion;
        continuation.resumeWith(new SamsungPayResult(Integer.valueOf(status), null, null, null, card, null, 46, null));
        int step = stateA + 43;
        stateB = step % 128;
        int parity = step % 2;
    }

    @Override
    public void onFail(int errorCode, Bundle bundle) {
        Logger logger = Logger.INSTANCE;
        Integer resultExtraReason = null;
        Integer extraReason;
        if (bundle != null) {
            int[] params = {};
            Object[] decoded = new Object[1];
            decode(false, params, "", decoded);
            extraReason = bundle.getInt(((String) decoded[0]).intern());
        } else {
            extraReason = null;
        }
        String requestId;
        if (bundle != null) {
            int[] params = {};
            Object[] decoded = new Object[1];
            decode(false, params, "", decoded);
            requestId = bundle.getString(((String) decoded[0]).intern());
        } else {
            requestId = null;
        }
        logger.log("SamsungPay: addCard : error code = " + errorCode + "\n                        , errorExtraReason =  "
                + extraReason + "\n                        , errorRequestId =  " + requestId);
        Continuation<SamsungPayResult> continuation = this.continuation;
        Result.Companion companion = Result.Companion;
        Integer code = errorCode;
        String message = ErrorCodeMapper.getInstance().getMessage(errorCode);
        String resultRequestId;
        if (bundle != null) {
            int[] params = {};
            Object[] decoded = new Object[1];
            decode(false, params, "", decoded);
            resultRequestId = bundle.getString(((String) decoded[0]).intern());
        } else {
            resultRequestId = null;
        }
        if (bundle != null) {
            int[] params = {};
            Object[] decoded = new Object[1];
            decode(false, params, "", decoded);
            resultExtraReason = bundle.getInt(((String) decoded[0]).intern());
        }
        String description = message + ", " + resultRequestId + ", " + resultExtraReason;
        continuation.resumeWith(new SamsungPayResult(code, description, null, null, null, null, 60, null));
    }

    @Override
    public void onProgress(int currentCount, int totalCount, Bundle bundle) {
        int opaque = 2 % 2;
        int step = stateA + 1;
        stateB = step % 128;
        int parity = step % 2;
    }

    // Decodes an obfuscated string into out[0]; params holds offset, length, adjust flag and rotation.
    private static void decode(boolean reverse, int[] params, String input, Object[] out) {
        try {
            int opaque = 2 % 2;
            int entryStep = decodeCounterB + 107;
            decodeCounterA = entryStep % 128;
            int entryParity = entryStep % 2;
            byte[] mask = (byte[]) (input != null ? input.getBytes("ISO-8859-1") : input);
            DecodeState2 state = new DecodeState2();
            int offset = params[0];
            int length = params[1];
            int adjust = params[2];
            int rotation = params[3];
            char[] source = keyChars;
            Throwable error;
            decoding: {
                if (source != null) {
                    int step = decodeCounterA + 45;
                    decodeCounterB = step % 128;
                    int parity = step % 2;
                    int sourceLength = source.length;
                    char[] converted = new char[sourceLength];
                    for (int index = 0; index < sourceLength; index++) {
                        char value = source[index];
                        char charValue;
                        try {
                            Object[] args = {(int) value};
                            Object method = MethodResolver.lookup(-1634038606);
                            if (method == null) {
                                method = MethodResolver.resolve((char) ((byte) KeyEvent.getModifierMetaStateMask()
                                        + 1), TextUtils.indexOf("", "") + 50, -1 - android.os.Process.getGidForName(""),
                                        -952809390, false, "", new Class[]{int.class});
                            }
                            charValue = (Character) ((Method) method).invoke(null, args);
                        } catch (Throwable e) {
                            error = e;
                            break decoding;
                        }
                        converted[index] = charValue;
                    }
                    source = converted;
                }
                char[] chars = new char[length];
                System.arraycopy(source, offset, chars, 0, length);
                if (mask != null) {
                    int step = decodeCounterB + 29;
                    decodeCounterA = step % 128;
                    char[] unmasked;
                    char previous;
                    if (step % 2 != 0) {
                        unmasked = new char[length];
                        state.index = 1;
                        previous = '\u0001';
                    } else {
                        unmasked = new char[length];
                        state.index = 0;
                        previous = '\0';
                    }
                    while (state.index < length) {
                        if (mask[state.index] == 1) {
                            int innerStep = decodeCounterA + 121;
                            decodeCounterB = innerStep % 128;
                            if (innerStep % 2 == 0) {
                                int position = state.index;
                                char current = chars[state.index];
                                char charValue;
                                try {
                                    Object[] args = new Object[2];
                                    args[1] = (int) previous;
                                    args[0] = (int) current;
                                    Object method = MethodResolver.lookup(-1373708814);
                                    if (method == null) {
                                        method = MethodResolver.resolve((char) ((byte) KeyEvent.getModifierMetaStateMask()
                                                + 1), 50 - Color.blue(0), android.os.Process.myPid() >> 22, -139388654,
                                                false, "", new Class[]{int.class, int.class});
                                    }
                                    charValue = (Character) ((Method) method).invoke(null, args);
                                } catch (Throwable e) {
                                    error = e;
                                    break decoding;
                                }
                                unmasked[position] = charValue;
                                int trap = 60 / 0;
                            } else {
                                int position = state.index;
                                char current = chars[state.index];
                                char charValue;
                                try {
                                    Object[] args = new Object[2];
                                    args[1] = (int) previous;
                                    args[0] = (int) current;
                                    Object method = MethodResolver.lookup(-1373708814);
                                    if (method == null) {
                                        float maxVolume = AudioTrack.getMaxVolume();
                                        method = MethodResolver.resolve((char) ((maxVolume > 0.0F
                                                ? 1 : maxVolume == 0.0F ? 0 : -1) - 1),
                                                50 - (KeyEvent.getMaxKeyCode() >> 16),
                                                ViewConfiguration.getJumpTapTimeout() >> 16, -139388654, false, "",
                                                new Class[]{int.class, int.class});
                                    }
                                    charValue = (Character) ((Method) method).invoke(null, args);
                                } catch (Throwable e) {
                                    error = e;
                                    break decoding;
                                }
                                unmasked[position] = charValue;
                            }
                        } else {
                            int position = state.index;
                            char current = chars[state.index];
                            char charValue;
                            try {
                                Object[] args = new Object[2];
                                args[1] = (int) previous;
                                args[0] = (int) current;
                                Object method = MethodResolver.lookup(-2118661386);
                                if (method == null) {
                                    method = MethodResolver.resolve((char) TextUtils.getCapsMode("",
                                            0, 0), Color.alpha(0) + 50, ViewConfiguration.getScrollBarSize() >> 8,
                                            -669512170, false, "", new Class[]{int.class, int.class});
                                }
                                charValue = (Character) ((Method) method).invoke(null, args);
                            } catch (Throwable e) {
                                error = e;
                                break decoding;
                            }
                            unmasked[position] = charValue;
                        }
                        previous = unmasked[state.index];
                        try {
                            Object[] args = new Object[2];
                            args[1] = state;
                            args[0] = state;
                            Object method = MethodResolver.lookup(1208039797);
                            if (method == null) {
                                double convertQuartSecToDecDegrees = CdmaCellLocation.convertQuartSecToDecDegrees(0);
                                method = MethodResolver.resolve((char) (convertQuartSecToDecDegrees
                                        > 0.0 ? 1 : convertQuartSecToDecDegrees == 0.0 ? 0 : -1),
                                        50 - (android.os.Process.myTid() >> 22), android.os.Process.myTid() >> 22,
                                        296680853, false, "", new Class[]{Object.class, Object.class});
                            }
                            // Advances state.index
                            ((Method) method).invoke(null, args);
                        } catch (Throwable e) {
                            error = e;
                            break decoding;
                        }
                    }
                    chars = unmasked;
                }
                if (rotation > 0) {
                    int step = decodeCounterA + 79;
                    decodeCounterB = step % 128;
                    if (step % 2 == 0) {
                        char[] copy = new char[length];
                        System.arraycopy(chars, 0, copy, 1, length);
                        System.arraycopy(copy, 0, chars, length >>> rotation, rotation);
                        System.arraycopy(copy, rotation, chars, 0, length + rotation);
                    } else {
                        char[] copy = new char[length];
                        System.arraycopy(chars, 0, copy, 0, length);
                        int split = length - rotation;
                        System.arraycopy(copy, 0, chars, split, rotation);
                        System.arraycopy(copy, rotation, chars, 0, split);
                    }
                }
                if (reverse) {
                    int step = decodeCounterB + 13;
                    decodeCounterA = step % 128;
                    char[] reversed;
                    if (step % 2 != 0) {
                        reversed = new char[length];
                        state.index = 1;
                    } else {
                        reversed = new char[length];
                        state.index = 0;
                    }
                    while (state.index < length) {
                        int innerStep = decodeCounterA + 9;
                        decodeCounterB = innerStep % 128;
                        int nextIndex;
                        if (innerStep % 2 == 0) {
                            reversed[state.index] = chars[length / state.index];
                            nextIndex = state.index % 0;
                        } else {
                            reversed[state.index] = chars[length - state.index - 1];
                            nextIndex = state.index + 1;
                        }
                        state.index = nextIndex;
                    }
                    chars = reversed;
                }
                if (adjust > 0) {
                    int step = decodeCounterA + 51;
                    decodeCounterB = step % 128;
                    if (step % 2 == 0) {
                        state.index = 1;
                    } else {
                        state.index = 0;
                    }
                    while (state.index < length) {
                        int innerStep = decodeCounterB + 121;
                        decodeCounterA = innerStep % 128;
                        if (innerStep % 2 != 0) {
                            chars[state.index] = (char) (chars[state.index] + params[4]);
                            state.index <<= 1;
                            continue;
                        }
                        chars[state.index] = (char) (chars[state.index] - params[2]);
                        state.index++;
                    }
                }
                out[0] = new String(chars);
                return;
            }
            // Unwrap reflection failures to rethrow the original exception
            Throwable cause = error.getCause();
            if (cause != null) {
                throw cause;
            }
            throw error;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
