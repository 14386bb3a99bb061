/*
 * Builds the intent that opens the lens settings web app for a given Lens and creates the fragment
 * from that intent's extras.
 */
package com.lannelor.activity.melneno.restapiwebapp.lens.settings;

import android.content.Context;
import android.content.Intent;

import com.lannelor.shared.web.Lens;
import com.lannelor.shared.web.RestWebAppDataHolder;

public class LensSettingsWebAppActivity extends BaseLensSettingsWebAppActivity<LensSettingsWebAppFragment> {
    
    
    /**
     * The data holder carries the lens's settings URL, its title and its code name. The fragment
     * later reads the code name back to find the lens and choose the subscription.
     */
    public static Intent getStartIntent(Context context, Lens lens) {
        final Intent intent = new Intent(context, LensSettingsWebAppActivity.class);
        intent.putExtra("com.lannelor.activity.webapp.url.data",
                new RestWebAppDataHolder().relUrl(lens.settingsRelativeURL()).title(lens.settingsTitle()).lensCodeName(lens.codeName()));
        return intent;
    }
    
    
    @Override
    public LensSettingsWebAppFragment createFragment() {
        // All of the intent's extras become the fragment arguments, including the data holder
        // under the url.data key.
        return LensSettingsWebAppFragment.getInstance(getIntent().getExtras());
    }
 

}
