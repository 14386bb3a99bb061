/*
 * Shows a single-fragment screen for one-cancels-another orders. The activity builds the fragment
 * from the launching Intent's extras and, after base creation, sets a localized toolbar title. The
 * navigation button acts as back, and one 3-dot menu action opens an FAQ topic. It also picks a
 * custom title layout and opts into theming.
 */
package com.lannelor.activity.orders.oca;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lannelor.activity.base.BaseSingleFragmentActivity;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.configmenu.PageConfigContext;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.TwsToolbar;
import com.lannelor.shared.util.FAQUtils;

import java.util.ArrayList;
import java.util.List;

public final class OneCancelsAnotherOrderActivity extends BaseSingleFragmentActivity<OneCancelsAnotherOrderFragment> {

    @Override
    public void onNavMenuClick(View view) {
        super.onBackPressed();
    }

    @Override
    public void onCreateGuarded(Bundle bundle) {
        super.onCreateGuarded(bundle);
        TwsToolbar twsToolbar = getTwsToolbar();
        // The toolbar may be absent, so the title is set only when one exists.
        if (twsToolbar != null) {
            twsToolbar.setTitleText(L.getString(R.string.ONE_CANCELS_ANOTHER));
        }
    }

    @Override
    public OneCancelsAnotherOrderFragment createFragment() {
        OneCancelsAnotherOrderFragment oneCancelsAnotherOrderFragment = new OneCancelsAnotherOrderFragment();
        Intent intent = getIntent();
        // With no Intent the fragment gets null arguments rather than an empty bundle.
        oneCancelsAnotherOrderFragment.setArguments(intent != null ? intent.getExtras() : null);
        return oneCancelsAnotherOrderFragment;
    }

    @Override
    public List<PageConfigContext> configItemsList() {
        List arrayList = new ArrayList<>();
        // The lambda runs only when the item is chosen and opens the FAQ titled like the screen.
        arrayList.add(new PageConfigContext(R.string.ABOUT_OCA, PageConfigContext.PageConfigType.ACTION,
                () -> FAQUtils.openFaq("oca_mobile", L.getString(R.string.ONE_CANCELS_ANOTHER)),
                null, "AboutOCA", Integer.valueOf(R.drawable.ic_help_cropped)));
        return arrayList;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_nofyi_back_3dot;
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }
}
