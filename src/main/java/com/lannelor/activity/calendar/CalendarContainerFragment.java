/*
 * Wraps the calendar web app fragment in a container that can show an account selector. On first
 * creation the selector is enabled only when a CALENDAR web app descriptor exists and the
 * arguments carry no relative URL. After recreation the flag is restored from saved state instead,
 * and onSaveInstanceGuarded writes it back each time. The child CalendarFragment is built from the
 * same arguments, and search requests are forwarded to it once it exists.
 */
package com.lannelor.activity.calendar;

import android.app.Activity;
import android.os.Bundle;

import com.lannelor.activity.melneno.restapiwebapp.common.ContainerForWebAppWithAccountSelector;
import com.connection.util.BaseUtils;

import melneno.RestWebAppDescriptor;
import melneno.RestWebAppType;

public class CalendarContainerFragment extends ContainerForWebAppWithAccountSelector<CalendarFragment>  {

    /**
     * Bundle key under which the account-selector flag is saved and restored.
     */
    private final String REST_WEBAPP_PRESENT = "Calendar.Show.Account.Selector";

    /**
     * Decided in onCreateGuarded and reported by accountChooserEnabled.
     */
    private boolean m_showAccountSelector;

    @Override
    public CalendarFragment createChildWebAppFragment() {
        return CalendarFragment.getCalendarFragmentInstance(getArguments());
    }

    @Override
    public boolean startSearch(Activity activity) {
        // The child may still be null if search is requested before it is created; false reports
        // that no search started.
        if (m_childFragment != null) {
            return m_childFragment.startSearch(activity);
        } else {
            return false;
        }
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // On recreation the saved flag is reused rather than recomputed from the arguments; a
            // missing key yields false.
            m_showAccountSelector = savedInstanceState.getBoolean(REST_WEBAPP_PRESENT, false);
        } else {
            Bundle webAppArgs = getArguments();

            String webRelativeURL = null;
            if (webAppArgs != null) {
                webRelativeURL = webAppArgs.getString("com.lannelor.impact.web.relativeurl", null);
            }

            // Example: arguments holding a relative URL give false even when the descriptor
            // exists; no URL plus a descriptor gives true.
            m_showAccountSelector = RestWebAppDescriptor.byType(RestWebAppType.CALENDAR) != null && BaseUtils.isNull(webRelativeURL);
        }

        // The flag is set before super, so it is ready when the base creation queries it.
        super.onCreateGuarded(savedInstanceState);
    }

    @Override
    public void onSaveInstanceGuarded(Bundle outState) {
        super.onSaveInstanceGuarded(outState);
        outState.putBoolean(REST_WEBAPP_PRESENT, m_showAccountSelector);
    }

    @Override
    public boolean accountChooserEnabled() {
        return m_showAccountSelector;
    }

    @Override
    public long accountChooserAllocations() {
        return 2L;
    }

    @Override
    public boolean changeAccountInApp() {
        return false;
    }

    @Override
    public boolean showWaterMark() {
        return false;
    }

}
