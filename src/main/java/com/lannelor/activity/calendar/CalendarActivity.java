/*
 * Launches the calendar screen and hosts one CalendarContainerFragment inside a coordinator-layout
 * root. The static starters pack an optional relative URL into a RestWebAppDataHolder extra.
 * createFragment then hands the whole intent extras bundle to the container fragment as its
 * arguments, which carries the extra into the fragment chain. Title-bar search clicks are
 * delegated to the fragment, and the toolbar is refreshed each time a fragment resumes.
 */
package com.lannelor.activity.calendar;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.activity.melneno.restapiwebapp.BaseLeafWebActivityAccountSelectorAware;
import com.lannelor.handydsa.R;
import com.lannelor.shared.web.RestWebAppDataHolder;

public class CalendarActivity extends BaseLeafWebActivityAccountSelectorAware<CalendarContainerFragment> {

    public static void startCalendarActivity(Context context) {
        // Passes a null relative URL, so the holder carries no URL.
        startCalendarActivity(context, null);
    }

    public static void startCalendarActivity(Context context, String relUrl) {
        Intent intent = new Intent(context, CalendarActivity.class);
        RestWebAppDataHolder restWebAppDataHolder = new RestWebAppDataHolder();
        restWebAppDataHolder.relUrl(relUrl);
        // The holder travels under this key; createFragment forwards all extras, this one
        // included, as the fragment's arguments.
        intent.putExtra("com.lannelor.activity.webapp.url.data", restWebAppDataHolder);
        context.startActivity(intent);
    }

    @Override
    public CalendarContainerFragment createFragment() {
        CalendarContainerFragment fregment = new CalendarContainerFragment();
        Bundle bundle = getIntent().getExtras();
        fregment.setArguments(bundle);
        return fregment;
    }

    @Override
    public void onFragmentResumed(IBaseFragment fragment) {
        super.onFragmentResumed(fragment);
        // Rebuilds the toolbar after each fragment resume so it reflects the fragment now showing.
        refreshToolbar();
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        // The container type is set before calling super, so it is already in place when the base
        // creation runs.
        setRootContainerType(BaseActivity.ContainerType.COORDINATOR_LAYOUT);
        super.onCreateGuarded(savedInstanceState);
    }

    @Override
    public View.OnClickListener getSearchClickListener() {
        // The fragment is looked up at click time, not when the listener is created.
        return v -> fragment().startSearch(CalendarActivity.this);
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_default_back_search_3dot;
    }

    @Override
    public boolean isFeatureBottomNavMenu() {
        return false;
    }

    @Override
    public boolean isTransparent() {
        return true;
    }
}
