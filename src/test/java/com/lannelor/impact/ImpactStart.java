package com.lannelor.impact;

import static com.lannelor.activity.launcher.AppStart.nextStarted;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.activity.launcher.AppStart;
import com.lannelor.activity.launcher.LauncherActivity;
import com.lannelor.impact.contractdetails3.ContractDetailsActivity3;
import com.lannelor.impact.orders.ImpactOrderEditActivity;
import com.lannelor.impact.search.ImpactQueryContractActivity;
import com.lannelor.impact.splash.ImpactSplashActivity;
import com.lannelor.shared.app.ADeviceInfo;
import com.lannelor.shared.orders.preview.OrderPreviewBottomSheetDialogFragment;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.util.QueryContractStarter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The program's start with the Impact build's feature on, for tests of the Impact screens */
public final class ImpactStart {

	private ImpactStart() {}

	/** Turns the Impact build on; to be called before anything else in the test */
	public static void impactBuild() {
		// TwsUncaughtExceptionHandler, installed by TwsApp, would end the VM on a background crash
		Thread.setDefaultUncaughtExceptionHandler(null);
		Config.INSTANCE.devBuild(true);
		ADeviceInfo.buildIdMightChanged();
		Config.INSTANCE.impactBuildSimulation(true);
		// the welcome screen was passed on an earlier start
		Config.INSTANCE.welcomeSecreen(true);
	}

	/** Runs the launcher and the Impact splash, as the program starts; returns the intent of the screen after the splash */
	public static Intent run() throws InterruptedException {
		impactBuild();
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity launcher = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
		Intent splash = nextStarted(launcher);
		assertEquals(ImpactSplashActivity.class.getName(), splash.getComponent().getClassName());
		return nextStarted(Robolectric.buildActivity(ImpactSplashActivity.class, splash).setup().get());
	}

	/** Runs the Impact start, then the steps with demo1 logged in to a stand-in trading server (AppStart.loggedIn) */
	public static void runLoggedIn(long tickMillis, AppStart.Steps steps) throws Exception {
		run();
		AppStart.loggedIn(tickMillis, steps);
	}

	/** Types NRTH in the search (as the Explore page's search header opens it) and taps its result; returns the contract
	 *  details screen that the tap opens */
	public static ContractDetailsActivity3 nrthContractDetails() throws InterruptedException {
		Intent search = QueryContractStarter.simpleQueryContractIntent(RuntimeEnvironment.getApplication());
		ImpactQueryContractActivity query = Robolectric.buildActivity(ImpactQueryContractActivity.class, search).setup().visible().get();
		query.m_editor.setText("NRTH");
		RecyclerView results = query.m_typeAheadRecyclerView;
		AppStart.waitUntil(() -> results.findViewHolderForAdapterPosition(1) != null, "search results");
		results.findViewHolderForAdapterPosition(1).itemView.performClick();
		return Robolectric.buildActivity(ContractDetailsActivity3.class, nextStarted(query)).setup().visible().get();
	}

	/** The text of a label (as its order description) of the preview sheet that the order entry shows, "" before it shows */
	public static String previewText(ImpactOrderEditActivity entry, int label) {
		for (Fragment sheet : entry.getSupportFragmentManager().getFragments()) {
			if (sheet instanceof OrderPreviewBottomSheetDialogFragment && ((DialogFragment) sheet).getDialog() != null) {
				TextView text = ((DialogFragment) sheet).getDialog().findViewById(label);
				return text == null ? "" : text.getText().toString();
			}
		}
		return "";
	}

	/** Whether a shown text view under view holds a text that the regular expression matches */
	public static boolean shows(View view, String regex) {
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().matches(regex)) return true;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (shows(((ViewGroup) view).getChildAt(i), regex)) return true;
			}
		}
		return false;
	}
}
