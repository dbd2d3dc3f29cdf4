// Stand-in for Play Integrity's factory (com.google.android.play:integrity needs Google Play on a
// device, which Robolectric has not): it hands out the stand-in IntegrityManager. See the README.
package com.google.android.play.core.integrity;

import android.content.Context;

public final class IntegrityManagerFactory {
    private IntegrityManagerFactory() {}

    public static IntegrityManager create(Context context) {
        return new IntegrityManager(context.getPackageName());
    }
}
