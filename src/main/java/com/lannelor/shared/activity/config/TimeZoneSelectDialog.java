/*
 * Shows a cancelable dialog listing time zones, where the supplied adapter both fills the list and
 * handles item clicks while holding a reference back to the dialog. After show, the window width
 * is set to the smaller of 98% of the screen width and a dimension resource. MtaTimeZoneAdapter
 * turns caption strings into regular items and, on a click, passes the chosen caption to an
 * account section adapter and marks it checked.
 */
package com.lannelor.shared.activity.config;

import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;

import com.lannelor.shared.R;
import com.lannelor.shared.activity.mta.MtaAdapter;
import com.lannelor.shared.app.AppCompatBaseDialog;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.util.BaseUIUtil;

import java.util.ArrayList;
import java.util.List;

public class TimeZoneSelectDialog extends AppCompatBaseDialog {

    public ListView m_listView;

    /**
     * Static, so one value is shared by all instances and kept between dialogs; set through
     * restartNeeded.
     */
    public static boolean s_restartNeeded = false;

    public TimeZoneSelectDialog(BaseTimeZoneAdapter adapter, Context context, int titleResId) {
        super(context);

        View view = getLayoutInflater().inflate(R.layout.timezone_selector_list, null);
        m_listView = (ListView) view.findViewById(R.id.timezone_list);
        setView(view);
        setCancelable(true);
        setTitle(titleResId);

        // The adapter gets a back-reference to the dialog, is attached to the list and is its
        // click listener.
        adapter.dialog(this);
        m_listView.setAdapter(adapter);
        m_listView.setOnItemClickListener(adapter);
    }

    @Override
    public void show() {
        super.show();
        setMinWidth();
    }

    public final void setMinWidth() {
        Window w = getWindow();
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        // Copying the current attributes first keeps everything but the width unchanged.
        layoutParams.copyFrom(w.getAttributes());
        layoutParams.width = calcDialogWidth();
        w.setAttributes(layoutParams);
    }

    public final int calcDialogWidth() {
        double paddingFactor = 0.98;
        // Example: a 1080 px wide screen gives (int) 1058.4 = 1058; with a dimension of 900 px the
        // result is 900, so the resource acts as an upper bound.
        int dialogWidth = (int) (BaseUIUtil.getScreenWidth(getContext()) * paddingFactor);
        int minWidth = L.getDimensionPixels(R.dimen.timezone_selector_dialog_minwidth);

        return Math.min(dialogWidth, minWidth);
    }

    public static void restartNeeded(boolean restartNeeded) {
        s_restartNeeded = restartNeeded;
    }

    public static class MtaTimeZoneAdapter extends BaseTimeZoneAdapter {
        public MtaAdapter.AccountSectionAdapter m_accountSectionAdapter;

        public MtaTimeZoneAdapter(Context context, String[] timeZones,
                                  MtaAdapter.AccountSectionAdapter mtaAccountSectionAdapter) {
            super(context);

            List<TimeZoneWrapper> items = new ArrayList<>();
            // Each caption becomes one item of REGULAR type, in the array's order.
            for (String caption : timeZones) {
                items.add(new TimeZoneWrapper(caption, TimeZoneWrapper.TYPE.REGULAR));
            }

            items(items);
            m_accountSectionAdapter = mtaAccountSectionAdapter;
        }

        @Override
        public void processItemClick(TimeZoneWrapper timeZone, int position, long id) {
            m_accountSectionAdapter.setTimeZone(timeZone.caption());
            m_accountSectionAdapter.setChecked(true);
        }
    }
}
