/*
 * Binds the dialog_sync layout's six child views to typed public fields so callers avoid repeated
 * id lookups. The inflate methods build the view tree and pass its root to bind, which finds each
 * required child by id in a fixed order. If any child is absent, bind throws a
 * NullPointerException naming the first missing id, so a binding is only returned once every field
 * can be filled.
 */
package com.example.uwisviewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.uwisviewer.R;

/**
 * Holds its views for as long as the caller keeps the binding; every field is set once in the
 * constructor and never reassigned.
 */
public final class DialogSyncBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnAuth;

  @NonNull
  public final Button btnRequestSetup;

  @NonNull
  public final EditText etPassword;

  @NonNull
  public final RecyclerView rvSyncLog;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final TextView tvSyncLogTitle;

  private DialogSyncBinding(@NonNull ScrollView rootView, @NonNull Button btnAuth,
      @NonNull Button btnRequestSetup, @NonNull EditText etPassword,
      @NonNull RecyclerView rvSyncLog, @NonNull TextView tvStatus,
      @NonNull TextView tvSyncLogTitle) {
    this.rootView = rootView;
    this.btnAuth = btnAuth;
    this.btnRequestSetup = btnRequestSetup;
    this.etPassword = etPassword;
    this.rvSyncLog = rvSyncLog;
    this.tvStatus = tvStatus;
    this.tvSyncLogTitle = tvSyncLogTitle;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSyncBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating with no parent and no attachment, so the root gets no layout params
    // from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSyncBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates detached and passes the parent only so its layout params apply; attaching is
    // done separately so that the layout's own root, not the parent, is what gets bound.
    View root = inflater.inflate(R.layout.dialog_sync, parent, false);
    if (attachToParent) {
      // The caller must give a non-null parent when attachToParent is true, or this call throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSyncBinding bind(@NonNull View rootView) {
    // On the first missing child view, break out with its id left in "id".
    int id;
    missingId: {
      id = R.id.btnAuth;
      Button btnAuth = ViewBindings.findChildViewById(rootView, id);
      if (btnAuth == null) {
        break missingId;
      }

      id = R.id.btnRequestSetup;
      Button btnRequestSetup = ViewBindings.findChildViewById(rootView, id);
      if (btnRequestSetup == null) {
        break missingId;
      }

      id = R.id.etPassword;
      EditText etPassword = ViewBindings.findChildViewById(rootView, id);
      if (etPassword == null) {
        break missingId;
      }

      id = R.id.rvSyncLog;
      RecyclerView rvSyncLog = ViewBindings.findChildViewById(rootView, id);
      if (rvSyncLog == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.tvSyncLogTitle;
      TextView tvSyncLogTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSyncLogTitle == null) {
        break missingId;
      }

      // The cast requires the layout's root element to be a ScrollView; any other root type throws
      // ClassCastException here.
      return new DialogSyncBinding((ScrollView) rootView, btnAuth, btnRequestSetup, etPassword,
          rvSyncLog, tvStatus, tvSyncLogTitle);
    }
    // Turns the numeric id left by the failed lookup into its resource name, so the message shows
    // a readable view id rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
