/*
 * Gives typed access to the views of the subscription manager layout. inflate builds the view tree
 * from that layout and passes its root to bind. bind checks that each required child exists by id,
 * then returns a binding that holds them or throws, naming the id it could not find. Unlike the
 * login binding, closeButton here is a plain Button, not an ImageButton, so the layout must
 * declare a view of that type under that id.
 */
package io.torbetia.scribeupsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.torbetia.scribeupsdk.R;

public final class FragmentSubscriptionManagerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button closeButton;

  /**
   * This refers to the root view itself, held a second time under the layout's own id name, not a
   * separately found child.
   */
  @NonNull
  public final ConstraintLayout fragmentSubscriptionManager;

  @NonNull
  public final ConstraintLayout header;

  @NonNull
  public final ImageButton refreshButton;

  @NonNull
  public final TextView titleTextView;

  @NonNull
  public final WebView webView;

  private FragmentSubscriptionManagerBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button closeButton, @NonNull ConstraintLayout fragmentSubscriptionManager,
      @NonNull ConstraintLayout header, @NonNull ImageButton refreshButton,
      @NonNull TextView titleTextView, @NonNull WebView webView) {
    this.rootView = rootView;
    this.closeButton = closeButton;
    this.fragmentSubscriptionManager = fragmentSubscriptionManager;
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
  public static FragmentSubscriptionManagerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSubscriptionManagerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated without attaching, so root is the layout's top view. addView then
    // attaches it when asked, which requires a non-null parent in that case.
    View root = inflater.inflate(R.layout.fragment_subscription_manager, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSubscriptionManagerBinding bind(@NonNull View rootView) {
    // Each lookup writes its id here first. On a break, the exception below can then report which
    // view was absent. For instance, if only webView is missing, id is R.id.webView when the block
    // exits.
    int id;
    missingId: {
      id = R.id.closeButton;
      Button closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      // This cast assumes the inflated root is a ConstraintLayout. Any other root type throws
      // ClassCastException here, before the remaining lookups run.
      ConstraintLayout fragmentSubscriptionManager = (ConstraintLayout) rootView;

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

      return new FragmentSubscriptionManagerBinding((ConstraintLayout) rootView, closeButton,
          fragmentSubscriptionManager, header, refreshButton, titleTextView, webView);
    }
    // getResourceName turns the id left by the failed lookup into its full resource name for the
    // exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
