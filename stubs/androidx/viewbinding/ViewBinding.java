// Stand-in for androidx.viewbinding (not served by any registry): the interface generated
// bindings implement. See the README.
package androidx.viewbinding;

import android.view.View;
import androidx.annotation.NonNull;

public interface ViewBinding {
  @NonNull
  View getRoot();
}
