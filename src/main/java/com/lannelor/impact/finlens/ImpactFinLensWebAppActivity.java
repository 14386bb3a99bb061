/*
 * Opens the Fin lens screen: getStartIntent targets this activity, and createFragment builds the
 * container fragment and gives it the intent extras, which the container in turn uses to build its
 * child web app fragment.
 */
package com.lannelor.impact.finlens;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.lannelor.impact.lens.imp.ImpactImpLensWebAppActivity;

public class ImpactFinLensWebAppActivity extends ImpactImpLensWebAppActivity<ImpactFinLensContainerFragment> {

    public static Intent getStartIntent(Context context) {
        return new Intent(context, ImpactFinLensWebAppActivity.class);
    }

    @Override
    public @NonNull ImpactFinLensContainerFragment createFragment() {
        ImpactFinLensContainerFragment fragment = new ImpactFinLensContainerFragment();
        // Without this step the container would have no arguments to forward to its child.
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }
}
