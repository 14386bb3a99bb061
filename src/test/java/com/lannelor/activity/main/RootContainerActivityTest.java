package com.lannelor.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.lannelor.activity.launcher.AppStart;
import com.lannelor.activity.quotes.QuotesFragment;
import com.lannelor.activity.quotes.edit.QuotesPageEditActivity;
import com.lannelor.activity.selectcontract.QueryContractActivity;
import com.lannelor.handydsa.R;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The root container opens with the quotes fragment, the program's default first screen. Logged in to the stand-in,
 * the watchlist page's menu adds an instrument found by the contract search (as it is typed, the search lists it
 * ahead), and its row shows the symbol and its bid and ask; the page's editor then lists the symbol.
 */
@RunWith(RobolectricTestRunner.class)
public class RootContainerActivityTest {

	@Test
	public void addsSymbolToWatchlist() throws Exception {
		AppStart.runLoggedIn(500, RootContainerActivityTest::addsSymbol);
	}

	private static void addsSymbol() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RootContainerActivity.class)
				.putExtra("com.lannelor.root.fragment", QuotesFragment.class).putExtra("open_in_root", true);
		ActivityController<RootContainerActivity> root = Robolectric.buildActivity(RootContainerActivity.class, intent).setup().visible();
		RootContainerActivity activity = root.get();
		ShadowActivity.IntentForResult add = fromPageMenu(activity, R.string.ADD_INSTRUMENT);
		Activity query = Robolectric.buildActivity(QueryContractActivity.class, add.intent).setup().visible().get();
		TextView search = query.findViewById(R.id.EditTextContractSelect);
		search.setText("NRTH");
		AppStart.waitUntil(() -> AppStart.shows(query.findViewById(R.id.type_ahead_result_list), "NRTH"), "type-ahead NRTH");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		AppStart.waitUntil(() -> query.findViewById(R.id.item_txt) != null, "search result");
		((View) query.findViewById(R.id.item_txt).getParent()).performClick();
		AppStart.waitUntil(query::isFinishing, "contract chosen");
		// back on the watchlist, as a device returns to it
		root.pause();
		shadowOf(activity).receiveResult(add.intent, shadowOf(query).getResultCode(), shadowOf(query).getResultIntent());
		root.resume();
		AppStart.waitUntil(() -> activity.findViewById(R.id.SYMBOL) != null
				&& activity.<TextView>findViewById(R.id.bidSizeXPrice).getText().toString().matches("\\d+ x \\d+\\.\\d\\d"), "row with its price");
		assertTrue(activity.<TextView>findViewById(R.id.ADD_INFO).getText().toString().contains("NYSE"));
		// saved, the page has the id the server gave it, by which its editor finds the page's symbols
		QuotesFragment quotes = (QuotesFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
		AppStart.waitUntil(() -> quotes.pageTracker().currPage().pageId() != null, "page id");
		ShadowActivity.IntentForResult edit = fromPageMenu(activity, R.string.EDIT_INSTRUMENTS);
		QuotesPageEditActivity editor = Robolectric.buildActivity(QuotesPageEditActivity.class, edit.intent).setup().visible().get();
		assertEquals(1, editor.adapter().getDataSize());
		assertEquals(activity.<TextView>findViewById(R.id.SYMBOL).getText(), editor.<TextView>findViewById(R.id.SYMBOL).getText());
	}

	/** Taps the page menu's item and returns the screen it starts */
	private static ShadowActivity.IntentForResult fromPageMenu(Activity activity, int item) throws InterruptedException {
		activity.findViewById(R.id.vertical_ellipsis_icon_id).performClick();
		ArrayList<View> found = new ArrayList<>();
		AppStart.waitUntil(() -> {
			Dialog menu = ShadowDialog.getLatestDialog();
			if (menu != null && menu.isShowing()) menu.getWindow().getDecorView().findViewsWithText(found, activity.getString(item), View.FIND_VIEWS_WITH_TEXT);
			return !found.isEmpty();
		}, "page menu");
		View tapped = found.get(0);
		while (tapped.getId() != R.id.item_container) tapped = (View) tapped.getParent();
		tapped.performClick();
		return shadowOf(activity).getNextStartedActivityForResult();
	}
}
