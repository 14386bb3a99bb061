/*
 * Activity that hosts the debug error list through an IbKeyErrorsHostFragment; before the base
 * setup runs, it passes its title and the "${keyApp}" tag through CL.applyWhiteLabeledTags.
 */
package com.lannelor.activity.debug.ibkey;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.lannelor.activity.ibkey.IbKeyActivity;

import lang.CL;

public class IbKeyErrorsActivity extends IbKeyActivity<IbKeyErrorsHostFragment> {
  @Override public void onCreateGuarded(@Nullable Bundle savedInstanceState) {
    setTitle(CL.applyWhiteLabeledTags(getTitle().toString(), "${keyApp}"));
    super.onCreateGuarded(savedInstanceState);
  }

  @Override public IbKeyErrorsHostFragment createHostFragment() {
    return new IbKeyErrorsHostFragment();
  }
}
