// Stand-in for the Samsung Pay SDK's listener for adding a card. See the README.
package com.samsung.android.sdk.samsungpay.v2.card;

import android.os.Bundle;

public interface AddCardListener {
    void onSuccess(int status, Card card);

    void onFail(int errorCode, Bundle bundle);

    void onProgress(int currentCount, int totalCount, Bundle bundle);
}
