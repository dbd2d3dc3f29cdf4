package com.pelvinex.mobileEnablement.pushProvisioning.cardCallbacks;

import android.os.Bundle;
import com.samsung.android.sdk.samsungpay.v2.card.Card;
import java.util.List;

/** What a Samsung Pay call answered: a status or error code and message, the wallet's cards, or the card added. */
public final class SamsungPayResult {
    public final Integer code;
    public final String message;
    public final List<Card> cards;
    public final Bundle walletInfo;
    public final Card card;
    public final Bundle extras;

    public SamsungPayResult(Integer code, String message, List<Card> cards, Bundle walletInfo, Card card, Bundle extras) {
        this.code = code;
        this.message = message;
        this.cards = cards;
        this.walletInfo = walletInfo;
        this.card = card;
        this.extras = extras;
    }

    /** The callbacks' form: the mask and marker of the values left to their defaults are unused, as all are given. */
    public SamsungPayResult(Integer code, String message, List<Card> cards, Bundle walletInfo, Card card, Bundle extras, int mask, Object marker) {
        this(code, message, cards, walletInfo, card, extras);
    }
}
