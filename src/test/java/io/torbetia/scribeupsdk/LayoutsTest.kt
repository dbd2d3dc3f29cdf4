/*
 * Inflates the subscription manager and merchant login bindings in a bare Robolectric activity. It
 * checks that their views carry the ids of R, that the close button reads Exit, that the refresh
 * button has a drawable and that the bundled bold font resolves.
 */
package io.torbetia.scribeupsdk

import android.app.Activity
import android.widget.Button
import androidx.core.content.res.ResourcesCompat
import io.torbetia.scribeupsdk.databinding.FragmentMerchantLoginBinding
import io.torbetia.scribeupsdk.databinding.FragmentSubscriptionManagerBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LayoutsTest {
  @Test
  fun bindingsInflateTheirLayoutsWithTheIdsOfR() {
    // setup() takes the activity through create, start and resume, so its inflater is ready.
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val screen = FragmentSubscriptionManagerBinding.inflate(activity.layoutInflater)
    assertEquals(R.id.fragment_subscription_manager, screen.root.id)
    assertEquals("Exit", (screen.closeButton as Button).text.toString())
    assertNotNull(screen.refreshButton.drawable)
    val login = FragmentMerchantLoginBinding.inflate(activity.layoutInflater)
    assertEquals(R.id.fragment_merchant_login, login.root.id)
    assertEquals(R.id.webView, login.webView.id)
    assertNotNull(ResourcesCompat.getFont(activity, R.font.plus_jakarta_sans_bold))
  }
}
