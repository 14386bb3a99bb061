/*
 * Hosts the web-driven column chooser fragment and carries the layout identity in and out. The
 * static startActivityForResult overloads pack the layout id, layout type id and optional secType
 * and title into the intent. createFragment hands those extras to the fragment as its arguments.
 * finishWebAppIntent reports the layout id back to the caller under
 * ActivityRequestCodes.REQUEST_EDIT_COLUMNS.
 */
package com.lannelor.activity.columnchooser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lannelor.activity.melneno.WebDrivenFragmentActivity;
import com.lannelor.handydsa.R;
import com.lannelor.shared.ui.table.Layout;
import com.lannelor.shared.util.ActivityRequestCodes;
import com.connection.util.BaseUtils;

public class WebAppColumnsChooserActivity extends WebDrivenFragmentActivity<WebAppColumnsChooserFragment> {

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        if (getIntent().hasExtra("com.lannelor.activity.title")) {
            setTitle(getIntent().getStringExtra("com.lannelor.activity.title"));
        }
    }

    @Override
    public WebAppColumnsChooserFragment createFragment() {
        WebAppColumnsChooserFragment fragment = new WebAppColumnsChooserFragment();
        final Bundle params = getIntent().getExtras();
        // The whole extras bundle becomes the fragment arguments, which is where the fragment
        // reads the layout id, the layout type and secType.
        fragment.setArguments( params);
        String title = getIntent().getExtras().getString("com.lannelor.activity.title");
        if (BaseUtils.isNotNull(title))
            setTitle(title);
        return fragment;
    }

    public static void startActivityForResult( Activity activity, Layout layout) {
        // The shorter overloads pass null for the missing values, so the four-argument version
        // writes no secType or title extra.
        startActivityForResult(activity, layout, null, null);
    }

    /** Sending start activity request with additional secType*/
    public static void startActivityForResult(Activity activity, Layout layout, String secType) {
        startActivityForResult(activity, layout, secType, null);
    }

    /** Sending start activity request with additional secType and custom title */
    public static void startActivityForResult(Activity activity, Layout layout, String secType, String title) {
        final Intent intent = new Intent( activity, WebAppColumnsChooserActivity.class);
        intent.putExtra( "com.lannelor.layout_id", layout.layoutId());
        intent.putExtra( "com.lannelor.layout_type", layout.layoutType().id());
        if (BaseUtils.isNotNull(secType))
            intent.putExtra("com.lannelor.activity.secType", secType);
        if (BaseUtils.isNotNull(title))
            intent.putExtra("com.lannelor.activity.title", title);
        // SINGLE_TOP with CLEAR_TOP lets an instance already at the top receive the new intent
        // instead of stacking a second chooser on it.
        intent.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivityForResult(
                intent,
                ActivityRequestCodes.REQUEST_EDIT_COLUMNS);
    }

    @Override
    public Intent finishWebAppIntent() {
        final Intent intent = getIntent();
        String layoutId = null;
        if( null != intent) {
            layoutId = intent.getStringExtra( "com.lannelor.layout_id");
        }

        // With no layout id there is nothing to report, so the base class result is used;
        // otherwise the result carries only the layout id, telling the caller which layout was
        // edited.
        if( BaseUtils.isNull( layoutId)) {
            return super.finishWebAppIntent();
        }

        final Intent result = new Intent();
        result.putExtra( "com.lannelor.layout_id", layoutId);
        return result;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_nofyi_back;
    }

    @Override
    public boolean isNavigationRoot() {
        return false;
    }

    @Override
    public boolean isTransparent() { return true;}

}
