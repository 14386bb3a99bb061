package com.lannelor.activity.alerts;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lannelor.activity.launcher.AppStart;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.alerts.ConditionInfoParcelableWrapper;
import com.lannelor.shared.util.ActivityRequestCodes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import alerts.AlertInfo;

/**
 * An alert made in the alert editor (a name, the e-mail it is sent to, and the price condition NRTH >= 30 as the condition editor returns it)
 * is created by the stand-in trading server and, NRTH trading at about 42 (far above 30 whichever way its price ticks
 * meanwhile), fires at the next tick: the alerts list shows it with the triggered mark.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertsListActivityTest {

	@Test
	public void createdAlertFires() throws Exception {
		AppStart.runLoggedIn(300, AlertsListActivityTest::createAlert);
	}

	private static void createAlert() throws Exception {
		AlertEditActivity edit = Robolectric.buildActivity(AlertEditActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), AlertEditActivity.class)).setup().visible().get();
		((EditText) edit.findViewById(R.id.name)).setText("NRTH above 30");
		((EditText) edit.findViewById(R.id.email)).setText("demo1@example.com");
		AlertInfo.ConditionInfo condition = new AlertInfo.ConditionInfo();
		condition.type(1);
		condition.conidEx("710001@NYSE");
		condition.contractDescription("NRTH");
		condition.operator(">=");
		condition.conditionTriggerMethod(0);
		condition.value("30");
		condition.logicBind("n");
		edit.onActivityResultGuarded(ActivityRequestCodes.ADD_CONDITION_REQUEST, Activity.RESULT_OK, new Intent()
				.putExtra("com.lannelor.activity.alerts.Condition", new ConditionInfoParcelableWrapper(condition))
				.putExtra("com.lannelor.activity.alerts.ConditionBind", "n"));
		edit.findViewById(R.id.button_create).performClick();
		AppStart.waitUntil(edit::isFinishing, "alert created");
		// the list is opened once the alert has fired (a tick is 300 ms): a row changed in place is redrawn only
		// with the table's next full change, so a fire pushed while the list's first answer is drawn may not show
		long created = System.currentTimeMillis();
		AppStart.waitUntil(() -> System.currentTimeMillis() - created > 1000, "three ticks");
		Activity list = Robolectric.buildActivity(AlertsListActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), AlertsListActivity.class)).setup().visible().get();
		ViewGroup rows = list.findViewById(R.id.live_orders_list);
		AppStart.waitUntil(() -> text(rows).contains("NRTH above 30") && text(rows).contains("!"), "fired alert in the list");
	}

	private static String text(View v) {
		if (v instanceof TextView) return ((TextView) v).getText() + " ";
		StringBuilder b = new StringBuilder();
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(text(((ViewGroup) v).getChildAt(i)));
		return b.toString();
	}
}
