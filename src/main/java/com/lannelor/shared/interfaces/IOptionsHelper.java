/*
 * Builds Intents from parameter objects for two options screens and exposes the matching classes.
 * Each class is bounded to Activity subclasses, so callers need no cast.
 */
package com.lannelor.shared.interfaces;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.lannelor.shared.options.OptionChainParams;
import com.lannelor.shared.options.OptionsWizardParams;

public interface IOptionsHelper {

    Intent getOptionChainIntent(Context context, OptionChainParams rcd);

    Intent getOptionWizardIntent(Context context, OptionsWizardParams rcd);

    Class<? extends Activity> getOptionsWizardActivityClass();

    Class<? extends Activity> getOptionsActivityClass();

}
