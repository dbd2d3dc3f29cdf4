// Stand-in for Samsung Pay's card manager on the device: it keeps the cards added to it, and adds a
// card for each payload it is pushed, failing a push as the host chooses. See the README.
package com.samsung.android.sdk.samsungpay.v2.card;

import android.content.Context;
import android.os.Bundle;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CardManager {
    public static final int ERROR_INVALID_INPUT = -2;
    /** The wallet's cards. */
    public static final List<Card> cards = new CopyOnWriteArrayList<>();
    /** When not 0, the next push fails with this error code (e.g. -7, the user cancelled). */
    public static volatile int nextAddError = 0;

    public CardManager(Context context, String serviceId) {}

    public void getAllCards(Bundle filter, GetCardListener listener) {
        listener.onSuccess(new ArrayList<>(cards));
    }

    public void addCard(String payload, String cardType, String cardBrand, AddCardListener listener) {
        int error = nextAddError;
        nextAddError = 0;
        if (payload == null || payload.isEmpty()) error = ERROR_INVALID_INPUT;
        if (error != 0) {
            listener.onFail(error, new Bundle());
            return;
        }
        Card card = new Card("spay-" + (cards.size() + 1), cardBrand);
        cards.add(card);
        listener.onProgress(1, 1, new Bundle());
        listener.onSuccess(0, card);
    }
}
