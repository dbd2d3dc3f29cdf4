// Stand-in for the Samsung Pay SDK's listener for the wallet's cards. See the README.
package com.samsung.android.sdk.samsungpay.v2.card;

import android.os.Bundle;
import java.util.List;

public interface GetCardListener {
    void onSuccess(List<Card> cards);

    void onFail(int errorCode, Bundle bundle);
}
