/*
 * Turns the result of a Samsung Pay SDK card-list request into a resumed coroutine. onSuccess
 * wraps the returned card list in a SamsungPayResult and resumes the stored continuation. onFail
 * decodes a label string and passes it to SamsungPayManager.handleFailure with the error code,
 * bundle and continuation. decode rebuilds a string one char at a time: a helper resolved through
 * MethodResolver turns each char into a long, the long is XORed with a mask derived from seedKey,
 * and a second pass narrows the longs back to chars. The static counters are shared by every
 * instance and are stepped as the methods run.
 */
package com.pelvinex.mobileEnablement.pushProvisioning.cardCallbacks;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.samsung.android.sdk.samsungpay.v2.card.Card;
import com.samsung.android.sdk.samsungpay.v2.card.GetCardListener;
import com.pelvinex.mobileEnablement.pushProvisioning.MethodResolver;
import com.pelvinex.mobileEnablement.pushProvisioning.decoding.CharIndex;
import com.pelvinex.mobileFoundation.dataProvider.Logger;

import java.lang.reflect.Method;
import java.util.List;

import kotlin.Result;
import kotlin.coroutines.Continuation;

public final class GetAllCardsCallback implements GetCardListener {
    /**
     * Both counters are kept in 0..127 by the % 128 on each update; decode and the callbacks read
     * and write them without synchronisation.
     */
    private static int decodeCounterA;
    private static int decodeCounterB = 1;
    private static int stateA;
    private static int stateB = 1;
    /**
     * The XOR mask applied in decode is not this value alone but seedKey XORed with a fixed
     * constant.
     */
    private static long seedKey = 3044639066845234471L;
    private Continuation<SamsungPayResult> continuation;
    /**
     * Receives failures, so error handling stays in one place.
     */
    private SamsungPayManager manager;

    /**
     * The wildcard continuation is cast to a concrete type so that resumeWith can take a
     * SamsungPayResult.
     */
    GetAllCardsCallback(Continuation<? super SamsungPayResult> continuation, SamsungPayManager manager) {
        this.continuation = (Continuation<SamsungPayResult>) continuation;
        this.manager = manager;
    }

    // Decodes an obfuscated string with the given key into out[0]; the per-char work is done by runtime-resolved helpers.
    private static void decode(String input, int key, Object[] out) {
        // The input must not be null, because its length is read right after the conversion; every
        // reflective failure leaves the loop through the decoding label and is rethrown below.
        try {
            int opaque = 2 % 2;
            char[] chars = (char[]) (input != null ? input.toCharArray() : input);
            CharIndex charIndex = new CharIndex();
            charIndex.key = key;
            int length = chars.length;
            // Each position first holds the unmasked long, and the second pass turns it into a
            // char.
            long[] decoded = new long[length];
            charIndex.index = 0;
            Throwable error;
            decoding: while (true) {
                // Once the first pass has covered every char, the index is reset and a second pass
                // narrows each stored long to a char.
                if (charIndex.index >= chars.length) {
                    char[] result = new char[length];
                    charIndex.index = 0;
                    while (charIndex.index < chars.length) {
                        // The narrowing keeps only the low 16 bits; for example, a stored 0x10041
                        // becomes 0x41, the char 'A'.
                        result[charIndex.index] = (char) (int) decoded[charIndex.index];
                        try {
                            Object[] args = new Object[2];
                            args[1] = charIndex;
                            args[0] = charIndex;
                            Object method = MethodResolver.lookup(-545047167);
                            if (method == null) {
                                long packedPositionForChild = ExpandableListView.getPackedPositionForChild(0, 0);
                                method = MethodResolver.resolve((char) ((packedPositionForChild
                                        < 0L ? -1 : packedPositionForChild == 0L ? 0 : 1) + 1),
                                        (ViewConfiguration.getPressedStateDuration() >> 16) + 50, Color.blue(0),
                                        -2043872927, false, "", new Class[]{Object.class, Object.class});
                            }
                            // Advances charIndex.index
                            ((Method) method).invoke(null, args);
                        } catch (Throwable e) {
                            error = e;
                            break decoding;
                        }
                        int step = decodeCounterA + 125;
                        decodeCounterB = step % 128;
                        int parity = step % 2;
                    }
                    // The second pass has filled result at every position, so the string has the
                    // input's length.
                    out[0] = new String(result);
                    return;
                }
                int step = decodeCounterB + 95;
                decodeCounterA = step % 128;
                int parity = step % 2;
                // The position is captured before the helper runs, since the helper receives
                // charIndex and its result must be stored at the slot that was read.
                int position = charIndex.index;
                char current = chars[charIndex.index];
                long longValue;
                try {
                    Object[] args = new Object[3];
                    args[2] = charIndex;
                    args[1] = charIndex;
                    args[0] = (int) current;
                    Object method = MethodResolver.lookup(830352448);
                    if (method == null) {
                        method = MethodResolver.resolve((char) (TextUtils.lastIndexOf("", '0', 0)
                                + 1), TextUtils.indexOf("", "") + 50, Color.argb(0, 0, 0, 0), 1758587040, false, "",
                                new Class[]{int.class, Object.class, Object.class});
                    }
                    // The helper gets the char as an int and charIndex twice, and returns a boxed
                    // Long.
                    longValue = (Long) ((Method) method).invoke(null, args);
                } catch (Throwable e) {
                    error = e;
                    break;
                }
                // XOR with the same mask is its own inverse, so the mask both applies and removes
                // this layer.
                decoded[position] = longValue ^ (seedKey ^ 0x8833b2c011dc04ceL);
                try {
                    Object[] args = new Object[2];
                    args[1] = charIndex;
                    args[0] = charIndex;
                    Object method = MethodResolver.lookup(-545047167);
                    if (method == null) {
                        method = MethodResolver.resolve((char) (ViewConfiguration.getWindowTouchSlop()
                                >> 8), 50 - View.MeasureSpec.getSize(0), Color.blue(0), -2043872927, false, "",
                                new Class[]{Object.class, Object.class});
                    }
                    ((Method) method).invoke(null, args);
                    // Goes back to the top of the loop, where the index check decides between
                    // another char and the second pass.
                    continue;
                } catch (Throwable e) {
                    error = e;
                }
                // Reached only when advancing the index failed; the error is set and handled after
                // the loop.
                break;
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

    @Override
    public void onSuccess(List<Card> list) {
        int opaque = 2 % 2;
        // The log line prints the list through its own toString, so for large lists every card is
        // written out.
        Logger.INSTANCE.log("SamsungPay: success = doGetAllCards = " + list);
        Continuation<SamsungPayResult> continuation = this.continuation;
        Result.Companion companion = Result.Companion;
        // The card list goes in the third constructor slot; the code and message slots stay null
        // on success.
        continuation.resumeWith(new SamsungPayResult(null, null, list, null, null, null, 59, null));
        int step = stateA + 57;
        stateB = step % 128;
        if (step % 2 == 0) {
            throw null;
        }
    }

    @Override
    public void onFail(int errorCode, Bundle bundle) {
        int opaque = 2 % 2;
        int step = stateB + 59;
        stateA = step % 128;
        int parity = step % 2;
        SamsungPayManager manager = this.manager;
        Continuation<SamsungPayResult> continuation = this.continuation;
        // For any touch slop below 256 the shift gives zero, so the key is 10453.
        int key = 10453 - (ViewConfiguration.getWindowTouchSlop() >> 8);
        Object[] decoded = new Object[1];
        decode("", key, decoded);
        // Interning returns the canonical instance of the decoded label before it is passed on
        // with the raw error code and bundle.
        manager.handleFailure(errorCode, bundle, continuation, ((String) decoded[0]).intern());
        int exitStep = stateB + 85;
        stateA = exitStep % 128;
        if (exitStep % 2 != 0) {
            throw null;
        }
    }

    /**
     * Rethrows any Throwable, checked ones included, without declaring them: the cast to T is
     * erased, so the original object propagates, and the RuntimeException return type lets callers
     * write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
