// Stand-in for the Samsung Pay SDK's listener (the SDK is not served; the wallet is a device service). See the README.
package com.samsung.android.sdk.samsungpay.v2;

import android.os.Bundle;

public interface StatusListener {
    void onSuccess(int status, Bundle bundle);

    void onFail(int errorCode, Bundle bundle);
}
