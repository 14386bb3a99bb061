/*
 * Builds a time zone adapter over two regular zones, hands it to the selection dialog, shows the
 * dialog and checks that the dialog's list view holds exactly those two rows.
 */
package com.lannelor.shared.activity.config;

import static org.junit.Assert.assertEquals;

import android.view.ContextThemeWrapper;

import com.lannelor.handydsa.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The time zone picker lists the zones of the adapter it is given.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeZoneSelectDialogTest {

	@Test
	public void listsTheAdaptersZones() {
		// The adapter and the dialog share one context wrapped in the app's light theme.
		ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.TwsLightTheme);
		BaseTimeZoneAdapter adapter = new BaseTimeZoneAdapter(context) {
			// Clicks are not exercised, so the abstract click handler stays empty.
			@Override public void processItemClick(TimeZoneWrapper timezone, int position, long id) { }
		};
		adapter.items(Arrays.asList(new BaseTimeZoneAdapter.TimeZoneWrapper("America/New_York", BaseTimeZoneAdapter.TimeZoneWrapper.TYPE.REGULAR),
				new BaseTimeZoneAdapter.TimeZoneWrapper("Europe/London", BaseTimeZoneAdapter.TimeZoneWrapper.TYPE.REGULAR)));
		TimeZoneSelectDialog dialog = new TimeZoneSelectDialog(adapter, context, R.string.SELECT_TIME_ZONE);
		dialog.show();
		// A count of 2 shows that the dialog lists the given adapter's items; the test reads the
		// dialog's list field directly, so it must stay in this package.
		assertEquals(2, dialog.m_listView.getCount());
	}
}
