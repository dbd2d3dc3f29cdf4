/*
 * Gives typed access to the views of the merchant login layout, so callers need not look each one
 * up. inflate builds the view tree from that layout and passes its root to bind. bind finds each
 * required child by id, then either returns a binding that holds them all or throws, naming the
 * first id it could not find. The fields are final and set once in the private constructor.
 */
package io.torbetia.scribeupsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.torbetia.scribeupsdk.R;

public final class FragmentMerchantLoginBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton closeButton;

  /**
   * This is the same object as rootView: bind stores the root cast to ConstraintLayout here
   * instead of looking up a child.
   */
  @NonNull
  public final ConstraintLayout fragmentMerchantLogin;

  @NonNull
  public final ConstraintLayout header;

  @NonNull
  public final ImageButton refreshButton;

  @NonNull
  public final TextView titleTextView;

  @NonNull
  public final WebView webView;

  private FragmentMerchantLoginBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton closeButton, @NonNull ConstraintLayout fragmentMerchantLogin,
      @NonNull ConstraintLayout header, @NonNull ImageButton refreshButton,
      @NonNull TextView titleTextView, @NonNull WebView webView) {
    this.rootView = rootView;
    this.closeButton = closeButton;
    this.fragmentMerchantLogin = fragmentMerchantLogin;
    this.header = header;
    this.refreshButton = refreshButton;
    this.titleTextView = titleTextView;
    this.webView = webView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMerchantLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMerchantLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated with attach set to false, so the inflater returns the layout's own
    // root, not the parent. Attaching is done by addView, so parent must be non-null whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_merchant_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMerchantLoginBinding bind(@NonNull View rootView) {
    // id is set before each lookup, so when a break leaves the labelled block it still holds the
    // view that was missing. For example, if the header lookup returns null, id equals R.id.header
    // and the exception names that resource.
    int id;
    missingId: {
      id = R.id.closeButton;
      ImageButton closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      // The root is cast, not searched for, so a root that is not a ConstraintLayout fails with
      // ClassCastException, not with the missing-view message.
      ConstraintLayout fragmentMerchantLogin = (ConstraintLayout) rootView;

      id = R.id.header;
      ConstraintLayout header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.refreshButton;
      ImageButton refreshButton = ViewBindings.findChildViewById(rootView, id);
      if (refreshButton == null) {
        break missingId;
      }

      id = R.id.titleTextView;
      TextView titleTextView = ViewBindings.findChildViewById(rootView, id);
      if (titleTextView == null) {
        break missingId;
      }

      id = R.id.webView;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      return new FragmentMerchantLoginBinding((ConstraintLayout) rootView, closeButton,
          fragmentMerchantLogin, header, refreshButton, titleTextView, webView);
    }
    // This is reached only through a break, after one of the five child lookups returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
