/*
 * Builds a laid-out tree of real Views for tests: a vertical root holding a titled text, an
 * invisible hint, a gone text without an id, and a nested frame with two texts, one of them
 * without an id.
 */
package example

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** A small screen of real Views, shown in an activity and laid out: texts, ids, a hidden and a gone view. */
fun smallScreen(): LinearLayout {
  val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  val root = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; id = android.R.id.content }
  root.addView(TextView(activity).apply { id = android.R.id.title; text = "Plans" })
  root.addView(TextView(activity).apply { id = android.R.id.hint; text = "hidden"; visibility = View.INVISIBLE })
  root.addView(TextView(activity).apply { text = "gone"; visibility = View.GONE })
  root.addView(LinearLayout(activity).apply {
    id = android.R.id.widget_frame
    addView(TextView(activity).apply { id = android.R.id.text1; text = "Monthly" })
    addView(TextView(activity).apply { text = "9.99" })
  })
  // Setting the content view and then idling the main looper lets layout run before the tree is
  // returned.
  activity.setContentView(root)
  shadowOf(Looper.getMainLooper()).idle()
  return root
}
