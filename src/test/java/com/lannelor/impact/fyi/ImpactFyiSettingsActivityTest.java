package com.lannelor.impact.fyi;

import static com.lannelor.activity.launcher.AppStart.nextStarted;
import static com.lannelor.activity.launcher.AppStart.waitUntil;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;

import com.lannelor.handydsa.R;
import com.lannelor.impact.ImpactStart;
import com.lannelor.shared.interfaces.SharedFactory;

import feature.fyi.lib.communication.FYIMessageSubtype.FYIMessageSubtypeEnum;
import feature.fyi.lib.communication.FYIMessageType.FYIMessageTypeEnum;
import feature.fyi.lib.configuration.FYIConfiguration;
import feature.fyi.lib.configuration.IFYIActiveConfigurationResponse;
import feature.fyi.lib.model.JSONServerReplyHandler;

import fyi.FYIManager;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * In the Impact build, the notification center's settings button opens the notification settings: they list the
 * stand-in's FYI categories (stubs/data/fyi.json), each switched on; a category switched off is sent as the screen
 * closes and, once the stand-in has taken it, the settings opened again show it off, each switch still in use.
 */
@RunWith(RobolectricTestRunner.class)
public class ImpactFyiSettingsActivityTest {

	@Test
	public void switchesACategoryOff() throws Exception {
		ImpactStart.runLoggedIn(1000, () -> {
			Activity center = Robolectric.buildActivity(ImpactNotificationActivity.class).setup().visible().get();
			waitUntil(() -> center.findViewById(R.id.configure) != null, "settings button");
			center.findViewById(R.id.configure).performClick();
			Intent intent = nextStarted(center);
			ActivityController<ImpactFyiSettingsActivity> settings = Robolectric.buildActivity(ImpactFyiSettingsActivity.class, intent).setup().visible();
			waitUntil(() -> states(settings.get()).split(", ").length == 3, "the FYI categories");
			assertEquals("Trade Fills on, Portfolio Moves on, Corporate Actions on, ", states(settings.get()));

			((View) onOff(settings.get().getWindow().getDecorView(), "Portfolio Moves")).performClick();
			settings.get().onBackPressed();
			settings.pause().stop().destroy();
			// the stand-in accepted the change: the app's FYI model holds the category off
			boolean[] off = {false};
			waitUntil(() -> {
				SharedFactory.getClient().fyiManager().getOrRequestActiveFYIConfigurations(new IFYIActiveConfigurationResponse() {
					@Override public void process(int total, List<FYIConfiguration> configs) {
						off[0] = !FYIManager.getConfigByTypeCode(configs, "PM").enabled();
					}
					@Override public void onOK(int type) {}
					@Override public void error(String details) {}
				});
				return off[0];
			}, "Portfolio Moves off in the FYI model");
			ActivityController<ImpactFyiSettingsActivity> again = Robolectric.buildActivity(ImpactFyiSettingsActivity.class, intent).setup().visible();
			waitUntil(() -> states(again.get()).split(", ").length == 3, "the FYI categories again");
			assertEquals("Trade Fills on, Portfolio Moves off, Corporate Actions on, ", states(again.get()));
		});
	}

	/** A subscribe reply naming its subtype by number, 26 as the app sends a category's setting, is read as that setting */
	@Test
	public void settingReplyByNumberIsASetting() throws Exception {
		JSONServerReplyHandler replies = new JSONServerReplyHandler(null);
		assertEquals(FYIMessageSubtypeEnum.SET_CONFIGURATION, replies.getSubtype(FYIMessageTypeEnum.SUBSCRIBE, new JSONObject("{\"S\":\"26\"}")));
	}

	/** The shown categories with their switches' states, in order ("fixed" where the switch can't be used) */
	private static String states(Activity settings) {
		StringBuilder states = new StringBuilder();
		for (String name : new String[] {"Trade Fills", "Portfolio Moves", "Corporate Actions"}) {
			Checkable onOff = onOff(settings.getWindow().getDecorView(), name);
			if (onOff != null) states.append(name).append(((View) onOff).isEnabled() ? "" : " fixed").append(onOff.isChecked() ? " on, " : " off, ");
		}
		return states.toString();
	}

	/** The on/off switch of the shown settings section whose header names the category */
	private static Checkable onOff(View view, String name) {
		if (view.getId() == R.id.section && ImpactStart.shows(view, name)) return view.findViewById(R.id.on_off);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			Checkable found = onOff(((ViewGroup) view).getChildAt(i), name);
			if (found != null) return found;
		}
		return null;
	}
}
