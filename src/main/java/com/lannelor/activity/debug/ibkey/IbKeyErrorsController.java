/*
 * Coordinates the debug error screen. It shows the error list fragment under the tag "errors" and
 * passes a selected error to the base handleError, and the positive button of the alert fragment
 * (tag "alert") returns to the list. On a fresh start it adds the list fragment; on restore it
 * finds existing fragments by tag and sets itself as their listener again. The screen has no
 * transaction model, so bind and unbind are empty and getValidModel returns null.
 */
package com.lannelor.activity.debug.ibkey;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.lannelor.activity.ibkey.IbKeyAlertFragment;
import com.lannelor.activity.ibkey.IbKeyFragmentController;
import com.lannelor.activity.ibkey.IbKeyHostFragment;
import com.lannelor.ibkey.IbKeyError;
import com.ib.ibkey.model.IbKeyBaseTransactionModel;

public class IbKeyErrorsController extends IbKeyFragmentController implements
  IbKeyErrorsFragment.OnIbKeyErrorsFragmentListener
{

  /**
   * registerType runs once, when the class loads, and its result is the prefix returned by
   * transactionIdPrefix.
   */
  public static final String TRANSACTION_PREFIX =
    IbKeyBaseTransactionModel.registerType("DBG_ERROR");
  public IbKeyErrorsFragment m_errorsFragment;

  public IbKeyAlertFragment m_alertFragment;

  public IbKeyErrorsController(
    Bundle savedInstanceState,
    IbKeyHostFragment ibKeyHostFragment,
    int rootLayoutResourceId)
  {
    super(savedInstanceState, ibKeyHostFragment, rootLayoutResourceId);

    if (savedInstanceState == null) {
      m_errorsFragment = new IbKeyErrorsFragment();
      getFragmentManager().beginTransaction()
        .add(rootLayoutResourceId, m_errorsFragment, "errors").commit();
    }
    else {
      FragmentManager fullFragmentManager = getFragmentManager();
      m_errorsFragment = (IbKeyErrorsFragment) fullFragmentManager.findFragmentByTag("errors");
      m_alertFragment = (IbKeyAlertFragment) fullFragmentManager.findFragmentByTag("alert");
      if (m_alertFragment != null)
        m_alertFragment.setOnIbKeyAlertFragmentListener(this);
    }

    // This covers both branches, since on restore the tag lookup can return null.
    if (m_errorsFragment != null)
      m_errorsFragment.setOnIbKeyErrorsFragmentListener(this);
  }

  @Override public String transactionIdPrefix() {
    return TRANSACTION_PREFIX;
  }

  @Override public void bindToModel() {
    // do nothing
  }

  @Override public void unbindFromModel() {
    // do nothing
  }

  @Override public IbKeyBaseTransactionModel getValidModel() {
    return null;
  }

  @Override public BackPressedResult onBackPressed() {
    BackPressedResult backPressedResult = super.onBackPressed();

    //check if need to navigate back to errors from alert fragment
    if (!backPressedResult.m_handled) {
      // When the base did not handle back and the list is not showing, for example while an alert
      // is up, this returns to the list and reports the press as handled without leaving.
      if (m_errorsFragment == null || !m_errorsFragment.isAdded()) {
        navigateToErrorsFragment();
        backPressedResult = BackPressedResult.HANDLED_AND_NOTBACK;
      }
    }
    return backPressedResult;
  }

  public final void navigateToErrorsFragment() {
    // Created lazily and wired to this controller; replacing under the same "errors" tag lets a
    // later restore find it by tag.
    if (m_errorsFragment == null) {
      m_errorsFragment = new IbKeyErrorsFragment();
      m_errorsFragment.setOnIbKeyErrorsFragmentListener(this);
    }
    replaceFragment(m_errorsFragment, "errors");
  }

  @Override public void onPositiveButtonClicked(int purpose) {
    navigateToErrorsFragment();
  }

  @Override public void onNegativeButtonClicked(int purpose) {
    //do nothing
  }

  @Override public void onErrorSelected(IbKeyError error) {
    handleError(error);
  }
}
