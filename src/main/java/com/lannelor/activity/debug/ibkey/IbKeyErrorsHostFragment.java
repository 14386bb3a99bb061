/*
 * Host fragment for the error screen; it creates its IbKeyErrorsController from the saved state
 * and root layout id given by the base class, passing itself as host.
 */
package com.lannelor.activity.debug.ibkey;

import android.os.Bundle;

import com.lannelor.activity.ibkey.IbKeyHostFragment;
import com.ib.ibkey.model.IbKeyBaseTransactionModel;

public class IbKeyErrorsHostFragment

  extends
  IbKeyHostFragment<IbKeyErrorsController, IbKeyBaseTransactionModel> {

  @Override public IbKeyErrorsController createController(Bundle savedInstanceState, int rootLayoutResourceId) {
    return new IbKeyErrorsController(savedInstanceState, this, rootLayoutResourceId);
  }
}
