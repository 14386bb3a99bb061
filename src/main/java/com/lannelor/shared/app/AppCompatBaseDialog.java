package com.lannelor.shared.app;

import android.app.Activity;
import android.content.Context;
import android.util.AndroidRuntimeException;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;

import com.lannelor.shared.activity.base.IActivityInstanceStateProvider;
import com.lannelor.shared.util.BaseUIUtil;

import utils.S;

/**
 * Base implementation for TWS AppCompatDialog classes. The class has following purposes:
 *
 * <ul>
 *   <li>Provide access to content view to be compatible with AlertDialog
 * </ul>
 */
public abstract class AppCompatBaseDialog extends AlertDialog {

  /**
   * Set only through setView. If content was supplied another way this stays null, and lookups
   * fall back to the window.
   */
  public View m_contentView;

  public AppCompatBaseDialog(Context context) {
    super(context);
  }

  public AppCompatBaseDialog(Context context, int id) {
    super(context, id);
  }

  /** Saves content view for future {@code findViewById()} calls. */
  @Override
  public void setView(View view) {
    super.setView(view);
    m_contentView = view;
  }

  /**
   * Return the view specified by {@code id} contained in the dialog.
   *
   * @return The view if found or null otherwise.
   */
  @Override
  public View findViewById(int id) {
    View viewById = m_contentView != null ? m_contentView.findViewById(id) : null;
    if (viewById != null) {
      return viewById;
    }
    try {
      // The window lookup can throw if content is not installed yet. The exception is logged, and
      // null is returned.
      viewById = super.findViewById(id);
    } catch (AndroidRuntimeException e) {
      S.err(e.getMessage());
    }
    return viewById;
  }

  /**
   * Dismisses the dialog unless it is not shown and its activity is already destroyed.
   */
  @Override
  public void dismiss() {
    /*
     * Dismissing a dialog that is not shown while its activity is
     * in destroyed state is skipped.
     */
    if (!isShowing() && isDestroyed()) {
      S.warning(
          "Attempt to dismiss a not shown dialog which activity is already" + " destroyed.");
      return;
    }
    // Called before super.dismiss so the text view is detached while the window still exists.
    BaseUIUtil.destroyLeakedTextView(contentView());
    super.dismiss();
  }

  /**
   * Shows the dialog on the screen if its activity is neither destroyed nor finishing.
   */
  @Override
  public void show() {
    // Checked before the activity lookup so the warning is logged. Showing when the activity is
    // finishing or cannot be found is skipped silently.
    if (isDestroyed()) {
      S.warning("Attempt to show dialog which activity is already destroyed.");
      return;
    }
    Activity activity = BaseUIUtil.getActivityFromContext(getContext());
    if (activity != null && !activity.isFinishing()) {
      super.show();

      Window window = getWindow();
      if (window != null) {
        BaseUIUtil.restoreLeakedTextView(window.getDecorView());
      }
    }
  }

  /**
   * Returns {@code true} if the dialog's activity is already destroyed that indicates that the
   * dialog has leak in case of trying to dismiss it.
   */
  public boolean isDestroyed() {
    Activity activity = getOwnerActivity();
    // Falls back to unwrapping the context when no owner activity was set. Activities that do not
    // implement the state provider are never reported as destroyed.
    if (activity == null) activity = BaseUIUtil.getActivityFromContext(getContext());

    return activity instanceof IActivityInstanceStateProvider
        && ((IActivityInstanceStateProvider) activity).states().destroyed();
  }

  /** Returns the root content view set via {@link #setView(View)}. */
  public View contentView() {
    return m_contentView;
  }
}
