/*
 * Opens the settings web page of a lens: getStartIntent packs the lens's settings relative URL,
 * settings title and code name into a RestWebAppDataHolder extra, and createFragment hands all
 * intent extras to the settings fragment.
 */
package com.lannelor.impact.lens;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.lannelor.activity.melneno.restapiwebapp.lens.settings.BaseLensSettingsWebAppActivity;
import com.lannelor.shared.web.Lens;
import com.lannelor.shared.web.RestWebAppDataHolder;

public class ImpactLensSettingsWebAppActivity extends BaseLensSettingsWebAppActivity<ImpactLensSettingsWebAppFragment> {

    public static Intent getStartIntent(Context context, Lens lens) {
        Intent intent = new Intent(context, ImpactLensSettingsWebAppActivity.class);
        final RestWebAppDataHolder data = new RestWebAppDataHolder()
                .relUrl(lens.settingsRelativeURL())
                .title(lens.settingsTitle())
                .lensCodeName(lens.codeName());
        // The data holder travels under this key, and the fragment receives it inside the extras
        // bundle passed to getInstance.
        intent.putExtra("com.lannelor.activity.webapp.url.data", data);
        return intent;
    }

    @NonNull
    @Override
    public ImpactLensSettingsWebAppFragment createFragment() {
        return ImpactLensSettingsWebAppFragment.getInstance(getIntent().getExtras());
    }
}
