/*
 * Turns the Samsung Pay SDK status callback into a resumed coroutine that carries a status code
 * and a reason string. onSuccess reads an extra-reason int from the bundle when the status is 1
 * and picks the reason from it. A decoded string is chosen for two specific reasons, and any other
 * value is turned into text. onFail decodes a label and hands everything to
 * SamsungPayManager.handleFailure. decode builds its strings from the static textChars: it maps
 * every char through a helper resolved via MethodResolver, then slices out a range. It can then
 * unmask the range char by char, rotate it, reverse it and shift it down by a fixed amount. Every
 * stage is chosen by the params array and the reverse flag. The static counters are shared by all
 * instances.
 */
package com.pelvinex.mobileEnablement.pushProvisioning.cardCallbacks;

import android.os.Bundle;
import android.os.SystemClock;
import android.text.AndroidCharacter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewConfiguration;

import com.samsung.android.sdk.samsungpay.v2.StatusListener;
import com.pelvinex.mobileEnablement.pushProvisioning.MethodResolver;
import com.pelvinex.mobileEnablement.pushProvisioning.decoding.DecodeState2;
import com.pelvinex.mobileFoundation.dataProvider.Logger;

import java.lang.reflect.Method;

import kotlin.Result;
import kotlin.coroutines.Continuation;

public final class StatusCallback implements StatusListener {
    /**
     * These counters stay in 0..127 through the % 128 updates; their parity picks branches inside
     * decode.
     */
    private static int decodeCounterA;
    private static int decodeCounterB = 1;
    /**
     * stateC and stateD are stepped only by the two callbacks, which hand values to each other.
     */
    private static int stateC = 1;
    private static int stateD;
    /**
     * The char pool that decode slices its output from; each call maps it in full before copying
     * the slice.
     */
    private static char[] textChars = {};
    private Continuation<SamsungPayResult> continuation;
    private SamsungPayManager manager;

    /**
     * The wildcard continuation is narrowed so that resumeWith can take a SamsungPayResult
     * directly.
     */
    StatusCallback(Continuation<? super SamsungPayResult> continuation, SamsungPayManager manager) {
        this.continuation = (Continuation<SamsungPayResult>) continuation;
        this.manager = manager;
    }

    @Override
    public void onSuccess(int status, Bundle bundle) {
        int opaque = 2 % 2;
        Logger.INSTANCE.log("SamsungPay: success = doGetSamsungPayStatus = " + status);
        String reason;
        // Only statuses 0 and 1 get special handling: 0 takes a decoded reason, 1 is refined by
        // the bundle below, and any other status, such as 2, keeps the empty reason.
        if (status == 0) {
            int[] params = {};
            Object[] decoded = new Object[1];
            decode(false, params,
                    "",
                    decoded);
            reason = ((String) decoded[0]).intern();
        } else {
            reason = "";
        }
        // The labelled block lets the -356 branch leave early and skip the generic "is not ready"
        // log below it.
        statusCheck: {
            if (1 == status) {
                Integer extraReason;
                if (bundle != null) {
                    int[] params = {};
                    Object[] decoded = new Object[1];
                    decode(false, params, "", decoded);
                    // Bundle.getInt yields a primitive that is boxed here, so extraReason is null
                    // only when no bundle arrived; a missing key gives 0.
                    extraReason = bundle.getInt(((String) decoded[0]).intern());
                } else {
                    extraReason = null;
                }
                // -357 takes the else branch at the bottom; every other value, null included,
                // enters this branch, where only -356 is handled on its own.
                if (extraReason == null || extraReason.intValue() != -357) {
                    if (extraReason == null) {
                        int step = stateD + 77;
                        stateC = step % 128;
                        int parity = step % 2;
                    } else if (extraReason.intValue() == -356) {
                        int step = stateC + 123;
                        stateD = step % 128;
                        Object decodedReason;
                        if (step % 2 != 0) {
                            Logger logger = Logger.INSTANCE;
                            int[] params = {};
                            Object[] decoded = new Object[1];
                            // A null input gives decode no mask, so the unmask stage is skipped
                            // and only slicing, rotation and reversal apply.
                            decode(false, params, null, decoded);
                            logger.log(((String) decoded[0]).intern());
                            int[] reasonParams = {};
                            Object[] reasonDecoded = new Object[1];
                            decode(true, reasonParams,
                                    "",
                                    reasonDecoded);
                            decodedReason = reasonDecoded[0];
                        } else {
                            Logger logger = Logger.INSTANCE;
                            int[] params = {};
                            Object[] decoded = new Object[1];
                            decode(true, params, null, decoded);
                            logger.log(((String) decoded[0]).intern());
                            int[] reasonParams = {};
                            Object[] reasonDecoded = new Object[1];
                            decode(false, reasonParams,
                                    "",
                                    reasonDecoded);
                            decodedReason = reasonDecoded[0];
                        }
                        reason = ((String) decodedReason).intern();
                        break statusCheck;
                    }
                    // Reached for null and for any extra reason other than -356 and -357.
                    Logger.INSTANCE.log("SamsungPay: is not ready, extra reason: \u201d " + extraReason + " ");
                    // String.valueOf turns the reason into text: 5 becomes "5", and a missing
                    // bundle gives "null".
                    reason = String.valueOf(extraReason);
                } else {
                    Logger logger = Logger.INSTANCE;
                    int[] params = {};
                    Object[] decoded = new Object[1];
                    decode(false, params,
                            "",
                            decoded);
                    logger.log(((String) decoded[0]).intern());
                    int[] reasonParams = {};
                    Object[] reasonDecoded = new Object[1];
                    decode(false, reasonParams,
                            "",
                            reasonDecoded);
                    reason = ((String) reasonDecoded[0]).intern();
                }
            }
        }
        Continuation<SamsungPayResult> continuation = this.continuation;
        Result.Companion companion = Result.Companion;
        // The status code and the reason chosen above go into the first two constructor slots; the
        // card slots stay null.
        continuation.resumeWith(new SamsungPayResult(Integer.valueOf(status), reason, null, null, null, null, 60, null));
    }

    @Override
    public void onFail(int errorCode, Bundle bundle) {
        int opaque = 2 % 2;
        int step = stateC + 109;
        stateD = step % 128;
        int parity = step % 2;
        SamsungPayManager manager = this.manager;
        Continuation<SamsungPayResult> continuation = this.continuation;
        int[] params = {};
        Object[] decoded = new Object[1];
        decode(false, params, "", decoded);
        // The decoded label is interned and passed on with the raw code, bundle and continuation,
        // so handleFailure builds the failure result.
        manager.handleFailure(errorCode, bundle, continuation, ((String) decoded[0]).intern());
        int exitStep = stateD + 35;
        stateC = exitStep % 128;
        int exitParity = exitStep % 2;
    }

    // Decodes an obfuscated string into out[0]; params holds offset, length, adjust flag and rotation.
    private static void decode(boolean reverse, int[] params, String input, Object[] out) {
        try {
            // Stays the input object until it is replaced by its bytes, so a null input leaves the
            // mask null.
            Object maskSource = input;
            int opaque = 2 % 2;
            if (input != null) {
                int step = decodeCounterA + 9;
                decodeCounterB = step % 128;
                if (step % 2 == 0) {
                    input.getBytes("ISO-8859-1");
                    throw null;
                }
                // ISO-8859-1 gives one byte per char, so mask[i] lines up with chars[i] for chars
                // below 256.
                maskSource = input.getBytes("ISO-8859-1");
            }
            byte[] mask = (byte[]) maskSource;
            DecodeState2 state = new DecodeState2();
            // params is read by position: offset into the pool, slice length, the adjust value and
            // the rotation count, so it needs at least four entries.
            int offset = params[0];
            int length = params[1];
            int adjust = params[2];
            int rotation = params[3];
            char[] source = textChars;
            Throwable error;
            decoding: {
                if (source != null) {
                    int sourceLength = source.length;
                    char[] converted = new char[sourceLength];
                    // Maps every pool char, not just the slice, through the helper resolved for a
                    // one-int signature.
                    for (int index = 0; index < sourceLength; index++) {
                        char value = source[index];
                        char charValue;
                        try {
                            Object[] args = {(int) value};
                            Object method = MethodResolver.lookup(-1634038606);
                            if (method == null) {
                                float complexToFloat = TypedValue.complexToFloat(0);
                                method = MethodResolver.resolve((char) (complexToFloat > 0.0F ? 1
                                        : complexToFloat == 0.0F ? 0 : -1), 98 - AndroidCharacter.getMirror('0'),
                                        TextUtils.indexOf("", "", 0, 0), -952809390, false, "", new Class[]{int.class});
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
                // Copies length chars starting at offset; offset plus length must not pass the end
                // of the pool.
                System.arraycopy(source, offset, chars, 0, length);
                if (mask != null) {
                    char[] unmasked = new char[length];
                    state.index = 0;
                    char previous = '\0';
                    while (state.index < length) {
                        int step = decodeCounterA + 7;
                        decodeCounterB = step % 128;
                        // The mask byte decides which of two two-argument helpers handles this
                        // position, and the counter parity decides whether byte 0 or byte 1
                        // selects the first one.
                        if (step % 2 == 0 ? mask[state.index] == 0 : mask[state.index] == 1) {
                            int position = state.index;
                            char current = chars[state.index];
                            char charValue;
                            try {
                                Object[] args = new Object[2];
                                // The helper gets the masked char and the previous output char as
                                // ints and returns a Character.
                                args[1] = (int) previous;
                                args[0] = (int) current;
                                Object method = MethodResolver.lookup(-1373708814);
                                if (method == null) {
                                    long globalActionKeyTimeout = ViewConfiguration.getGlobalActionKeyTimeout();
                                    method = MethodResolver.resolve((char) ((globalActionKeyTimeout
                                            < 0L ? -1 : globalActionKeyTimeout == 0L ? 0 : 1) - 1),
                                            50 - (android.os.Process.myPid() >> 22),
                                            -1 - TextUtils.lastIndexOf("", '0', 0), -139388654, false, "",
                                            new Class[]{int.class, int.class});
                                }
                                charValue = (Character) ((Method) method).invoke(null, args);
                            } catch (Throwable e) {
                                error = e;
                                break decoding;
                            }
                            unmasked[position] = charValue;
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
                                    method = MethodResolver.resolve((char) (ViewConfiguration.getJumpTapTimeout()
                                            >> 16), 50 - (ViewConfiguration.getMaximumDrawingCacheSize() >> 24),
                                            ViewConfiguration.getWindowTouchSlop() >> 8, -669512170, false, "",
                                            new Class[]{int.class, int.class});
                                }
                                charValue = (Character) ((Method) method).invoke(null, args);
                            } catch (Throwable e) {
                                error = e;
                                break decoding;
                            }
                            unmasked[position] = charValue;
                        }
                        // Chaining through the previous output means each char depends on
                        // everything decoded before it, so the positions must be processed in
                        // order, starting from a zero char.
                        previous = unmasked[state.index];
                        try {
                            Object[] args = new Object[2];
                            args[1] = state;
                            args[0] = state;
                            Object method = MethodResolver.lookup(1208039797);
                            if (method == null) {
                                char modeChar = (char) View.MeasureSpec.getMode(0);
                                long elapsedRealtime = SystemClock.elapsedRealtime();
                                long currentThreadTimeMillis = SystemClock.currentThreadTimeMillis();
                                method = MethodResolver.resolve(modeChar,
                                        51 - (elapsedRealtime < 0L ? -1 : elapsedRealtime == 0L ? 0 : 1),
                                        (currentThreadTimeMillis < -1L ? -1 : currentThreadTimeMillis == -1L ? 0 : 1)
                                        - 1, 296680853, false, "", new Class[]{Object.class, Object.class});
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
                    int step = decodeCounterB + 25;
                    decodeCounterA = step % 128;
                    if (step % 2 != 0) {
                        char[] copy = new char[length];
                        System.arraycopy(chars, 0, copy, 1, length);
                        System.arraycopy(copy, 1, chars, length >>> rotation, rotation);
                        System.arraycopy(copy, rotation, chars, 0, length / rotation);
                    } else {
                        // Rotates left by rotation: for "abcde" with rotation 2, "ab" moves to
                        // positions 3 and 4 and "cde" to 0 to 2, giving "cdeab".
                        char[] copy = new char[length];
                        System.arraycopy(chars, 0, copy, 0, length);
                        int split = length - rotation;
                        System.arraycopy(copy, 0, chars, split, rotation);
                        System.arraycopy(copy, rotation, chars, 0, split);
                    }
                }
                // Mirrors the slice, so "abc" becomes "cba"; it runs after rotation, and swapping
                // the two stages would change the result.
                if (reverse) {
                    int step = decodeCounterB + 73;
                    decodeCounterA = step % 128;
                    int parity = step % 2;
                    char[] reversed = new char[length];
                    state.index = 0;
                    while (state.index < length) {
                        reversed[state.index] = chars[length - state.index - 1];
                        state.index++;
                    }
                    chars = reversed;
                }
                // Each char is lowered by params[2], the adjust value itself; for example, 'e'
                // (101) with adjust 4 becomes 'a' (97).
                if (adjust > 0) {
                    state.index = 0;
                    while (state.index < length) {
                        chars[state.index] = (char) (chars[state.index] - params[2]);
                        state.index++;
                    }
                }
                // The final string has exactly length chars, whatever stages ran.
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

    /**
     * Lets decode rethrow a checked Throwable without declaring it: T is erased, so the original
     * object is thrown as is.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
