/*
 * Hosts MerchantLoginFragment. On a fresh start, it takes MerchantLoginData from the "arg_data"
 * extra and adds the fragment over the content view. When the fragment posts
 * "merchant_login_result", the activity copies that bundle's "error" Parcelable into its result,
 * which may be null. It then finishes with RESULT_OK.
 */
package io.torbetia.scribeupsdk.ui.merchant

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import androidx.fragment.app.FragmentActivity
import io.torbetia.scribeupsdk.data.models.SubscriptionManagerError

/**
 * Hosts [MerchantLoginFragment] and finishes with RESULT_OK plus the fragment's error extra.
 */
class MerchantLoginActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The listener is registered on every creation, including recreation, and is bound to this
        // activity's lifecycle, so a restored fragment can still deliver its result.
        supportFragmentManager.setFragmentResultListener(
            "merchant_login_result",
            this,
        ) { _, bundle ->
            val error = bundle.getParcelable<SubscriptionManagerError>("error")
            setResult(RESULT_OK, Intent().apply { putExtra("error", error as Parcelable?) })
            finish()
        }

        // Only a fresh start adds the fragment. After recreation the fragment manager restores it,
        // and adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            // A missing extra fails immediately instead of opening an empty screen.
            val data = intent?.getParcelableExtra<MerchantLoginData>("arg_data")
                ?: throw IllegalStateException("MerchantLoginData missing from intent")
            supportFragmentManager.beginTransaction()
                .add(android.R.id.content, MerchantLoginFragment.newInstance(data))
                .commit()
        }
    }
}
