// Stand-in for Samsung Pay on the device (its SDK is not served; the wallet is a device service): its
// status and wallet ids are the ones the host sets, as a device would report them. See the README.
package com.samsung.android.sdk.samsungpay.v2;

import android.content.Context;
import android.os.Bundle;
import java.util.List;

public class SamsungPay {
    public static final int SPAY_NOT_SUPPORTED = 0;
    public static final int SPAY_NOT_READY = 1;
    public static final int SPAY_READY = 2;
    public static final String WALLET_USER_ID = "walletUserId";
    public static final String DEVICE_ID = "deviceId";
    /** Not a partner: the service id is missing. */
    public static final int ERROR_PARTNER_INFO_INVALID = -99;

    /** The device's Samsung Pay status, and its wallet's user and device ids; the host sets them. */
    public static volatile int deviceStatus = SPAY_READY;
    public static volatile String walletUserId = "samsung-user";
    public static volatile String deviceId = "samsung-device";

    private final String serviceId;

    public SamsungPay(Context context, String serviceId) {
        this.serviceId = serviceId;
    }

    public void getSamsungPayStatus(StatusListener listener) {
        if (serviceId == null || serviceId.isEmpty()) {
            listener.onFail(ERROR_PARTNER_INFO_INVALID, new Bundle());
        } else {
            listener.onSuccess(deviceStatus, new Bundle());
        }
    }

    public void getWalletInfo(List<String> keys, StatusListener listener) {
        Bundle info = new Bundle();
        if (keys.contains(WALLET_USER_ID)) info.putString(WALLET_USER_ID, walletUserId);
        if (keys.contains(DEVICE_ID)) info.putString(DEVICE_ID, deviceId);
        listener.onSuccess(deviceStatus, info);
    }
}
