// Stand-in for the Samsung Pay SDK's card: its id in the wallet and its brand. See the README.
package com.samsung.android.sdk.samsungpay.v2.card;

public class Card {
    private final String cardId;
    private final String cardBrand;

    public Card(String cardId, String cardBrand) {
        this.cardId = cardId;
        this.cardBrand = cardBrand;
    }

    public String getCardId() {
        return cardId;
    }

    public String getCardBrand() {
        return cardBrand;
    }

    @Override
    public String toString() {
        return "Card(" + cardId + ", " + cardBrand + ")";
    }
}
