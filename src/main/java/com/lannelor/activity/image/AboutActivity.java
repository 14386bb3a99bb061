/*
 * Shows the app's label and, when one is found, its version name, centered in a single TextView
 * built in code instead of from a layout.
 */
package com.lannelor.activity.image;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.shared.activity.base.BaseSubscription;

/**
 * Names the app and its version.
 */
public class AboutActivity extends BaseActivity<BaseSubscription> {
    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        String version;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = null;
        }
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        // A null version, from a failed lookup or a package without a version name, adds no
        // newline, so the text is the label alone.
        text.setText(getApplicationInfo().loadLabel(getPackageManager()) + (version != null ? "\n" + version : ""));
        setContentView(text);
    }
}
