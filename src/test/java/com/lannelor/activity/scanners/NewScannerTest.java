package com.lannelor.activity.scanners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.material.textfield.TextInputLayout;
import com.lannelor.activity.launcher.AppStart;
import com.lannelor.activity.navmenu.MenuItemsProvider;
import com.lannelor.handydsa.R;
import com.lannelor.shared.persistent.UserPersistentStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * A new advanced scanner, from the scanners screen's button: the instrument (US Stocks) and scan type (Top % Losers)
 * that the stand-in trading server offers chosen, named and saved on the filters screen, it opens on the data file's
 * stocks, and back on the scanners screen it is listed by its name.
 */
@RunWith(RobolectricTestRunner.class)
public class NewScannerTest {

	@Test
	public void createsScanner() throws Exception {
		AppStart.runLoggedIn(1000, NewScannerTest::create);
	}

	private static void create() throws Exception {
		AppStart.waitUntil(() -> UserPersistentStorage.instance() != null, "user storage");
		Intent menu = MenuItemsProvider.INSTANCE.buildMenuItems(RuntimeEnvironment.getApplication()).get("SCANNERS").intent();
		ActivityController<ScannersListActivity> back = Robolectric.buildActivity(ScannersListActivity.class, menu).setup().visible();
		Activity list = back.get();
		AppStart.waitUntil(() -> AppStart.shows(list.findViewById(R.id.scanners_list), "Top % Losers"), "predefined scanners");
		list.findViewById(R.id.scanners_add_button).performClick();
		ShadowActivity.IntentForResult select = shadowOf(list).getNextStartedActivityForResult();
		back.pause().stop(); // covered by the new screens, as on a device
		Activity instrument = Robolectric.buildActivity(SelectInstrumentActivity.class, select.intent).setup().visible().get();
		Activity type = Robolectric.buildActivity(SelectScannerTypeActivity.class, tap(instrument, "US Stocks")).setup().visible().get();
		Activity filters = Robolectric.buildActivity(EditFiltersActivity.class, tap(type, "Top % Losers")).setup().visible().get();
		EditText name = ((TextInputLayout) filters.findViewById(R.id.scanner_name_edit)).getEditText();
		name.setText("My losers");
		filters.findViewById(R.id.saveButton).performClick();
		assertTrue(filters.isFinishing());
		// each screen passes the filters screen's result back, as the system returns it
		shadowOf(type).receiveResult(shadowOf(type).getNextStartedActivityForResult().intent, shadowOf(filters).getResultCode(), shadowOf(filters).getResultIntent());
		shadowOf(instrument).receiveResult(shadowOf(instrument).getNextStartedActivityForResult().intent, shadowOf(type).getResultCode(), shadowOf(type).getResultIntent());
		shadowOf(list).receiveResult(select.intent, shadowOf(instrument).getResultCode(), shadowOf(instrument).getResultIntent());
		Intent open = AppStart.nextStarted(list);
		assertEquals(ScannerActivity.class.getName(), open.getComponent().getClassName());
		ActivityController<ScannerActivity> shown = Robolectric.buildActivity(ScannerActivity.class, open).setup().visible();
		Activity scanner = shown.get();
		AppStart.waitUntil(() -> AppStart.shows(scanner.getWindow().getDecorView(), "NRTH"), "scanned stocks");
		// back: the list comes to the front again, the scanner screen goes
		shown.pause();
		back.restart().resume();
		shown.stop().destroy();
		AppStart.waitUntil(() -> AppStart.shows(list.findViewById(R.id.scanners_list), "My losers"), "new scanner listed");
	}

	/** Taps the list's row that shows the text; returns the intent of the screen it starts */
	private static Intent tap(Activity screen, String text) throws InterruptedException {
		ListView rows = screen.findViewById(R.id.scanners_list);
		AppStart.waitUntil(() -> AppStart.shows(rows, text), text);
		int i = 0;
		while (!AppStart.shows(rows.getChildAt(i), text)) i++;
		rows.performItemClick(rows.getChildAt(i), i, i);
		return shadowOf(screen).peekNextStartedActivityForResult().intent;
	}
}
