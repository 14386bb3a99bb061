/*
 * Logs the app in, creates a price alert through the alert editor screen, then builds a chart
 * trader model, subscribes it to the account's alerts and waits until one of its lines has the
 * alert type.
 */
package com.lannelor.shared.chart;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.lannelor.activity.alerts.AlertEditActivity;
import com.lannelor.activity.launcher.AppStart;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.alerts.ConditionInfoParcelableWrapper;
import com.lannelor.shared.util.ActivityRequestCodes;

import alerts.AlertInfo;
import control.Control;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An alert named as a price level ("NRTH >= 50", made in the alert editor and kept by the stand-in trading server) is
 * a line of a chart trader that subscribes to the account's alerts, as the chart's subscription does.
 */
@RunWith(RobolectricTestRunner.class)
public class ChartTraderModelTest {

	@Test
	public void showsAlertLine() throws Exception {
		// The scenario runs inside runLoggedIn, so the alert editor and the subscription both act
		// on a logged-in account.
		AppStart.runLoggedIn(1000, ChartTraderModelTest::alertLine);
	}

	private static void alertLine() throws Exception {
		AlertEditActivity edit = Robolectric.buildActivity(AlertEditActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), AlertEditActivity.class)).setup().visible().get();
		((EditText) edit.findViewById(R.id.name)).setText("NRTH >= 50");
		((EditText) edit.findViewById(R.id.email)).setText("demo1@example.com");
		// The condition is built by hand and passed to onActivityResultGuarded as the result of
		// the add-condition request, so the editor takes it as a condition the user added.
		AlertInfo.ConditionInfo condition = new AlertInfo.ConditionInfo();
		condition.type(1);
		condition.conidEx("710001@NYSE");
		condition.contractDescription("NRTH");
		condition.operator(">=");
		condition.conditionTriggerMethod(0);
		condition.value("50");
		condition.logicBind("n");
		edit.onActivityResultGuarded(ActivityRequestCodes.ADD_CONDITION_REQUEST, Activity.RESULT_OK, new Intent()
				.putExtra("com.lannelor.activity.alerts.Condition", new ConditionInfoParcelableWrapper(condition))
				.putExtra("com.lannelor.activity.alerts.ConditionBind", "n"));
		edit.findViewById(R.id.button_create).performClick();
		// The editor finishes once creation is done, so the alert exists before the chart
		// subscribes.
		AppStart.waitUntil(edit::isFinishing, "alert created");
		ChartTraderModel model = new ChartTraderModel(ChartView.Mode.chartTrader);
		model.subscribeAlerts(Control.instance().account());
		// Alert lines arrive after the subscription's reply, so the test polls getLinesCopy
		// instead of checking once.
		AppStart.waitUntil(() -> model.getLinesCopy().stream().anyMatch(l -> ((ChartTraderLine) l).type() == ChartTraderLineType.alert), "alert line");
	}
}
