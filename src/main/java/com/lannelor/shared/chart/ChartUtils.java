/*
 * Static helpers for chart settings. The two scan methods pick the chart period from the offered
 * list and record in Config.INSTANCE which changer chose it: full, partial or subscription. Each
 * one reads what the other wrote, so the result depends on the order of calls. The class also
 * translates bar sizes and periods into captions, decides FX precision, builds the
 * study-subscription dialog and tells whether a record supports the integrated chart.
 */
package com.lannelor.shared.chart;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import chart.ChartBaseUtils;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.ssoserver.AssoAuthenticator;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import contract.SecType;

import control.Record;

import ssoserver.SsoAction;

import utils.ArrayList;
import utils.S;

public abstract class ChartUtils extends ChartBaseUtils 
{
	/**
	 * Set only by scanPartialPeriods, to the last offered period, when the current period is not
	 * offered.
	 */
	public static String s_partialMaxPeriod = "1m";

	/**
	 * If the last choice came from the partial changer, the saved default full period is restored
	 * and returned without checking the list. Otherwise the current period is kept and saved as
	 * the default when the list offers it. If the list does not offer it, the stored default is
	 * returned, or null when the list is null or empty. The changer is set to full on every path,
	 * including the null return.
	 */
	public static String scanFullPeriods(ArrayList periods)
	{
		String period = null;
		
		if(BaseUtils.equals(Config.INSTANCE.chartPeriodChanger(), "PARTIAL_PERIOD_CHANGER"))
		{
			period = Config.INSTANCE.defaultFullChartPeriod();
			Config.INSTANCE.chartPeriod(period);
			Config.INSTANCE.chartPeriodChanger("FULL_PERIOD_CHANGER");
		}
		else
		{
			period = Config.INSTANCE.chartPeriod();
		
			int nCount = S.isNull(periods) ? 0 : periods.size();
			Config.INSTANCE.chartPeriodChanger("FULL_PERIOD_CHANGER");
			for(int i = 0 ; i < nCount ; i++)
			{
				if(BaseUtils.equals(periods.get(i),period))
				{
					Config.INSTANCE.defaultFullChartPeriod(period);
					return period;
				}
			}
			if(nCount > 0)
			{
				return Config.INSTANCE.defaultFullChartPeriod();
			}
			else
			{
				return null;
			}
		}
		return period;
	}
	
	/**
	 * periods must be non-null, since size() is called directly. A period found in the list is
	 * kept, and the changer becomes partial unless it is the subscription changer. Example: with
	 * current period "1y" absent from ["1d", "1m"], "1m" is stored and returned, but Config's
	 * chartPeriod itself is not updated here.
	 */
	public static String scanPartialPeriods(ArrayList periods)
	{
		String period = Config.INSTANCE.chartPeriod();

		int count = periods.size();
		for(int i = 0 ; i < count ; i++)
		{
			if(BaseUtils.equals(periods.get(i),period))
			{
				if(!(BaseUtils.equals(Config.INSTANCE.chartPeriodChanger(), 
						"SUBSCRIPTION_CHANGER")))
				{
					Config.INSTANCE.chartPeriodChanger("PARTIAL_PERIOD_CHANGER");
				}
				return period;
			}
		}
		
		if(count > 0)
		{
			Config.INSTANCE.chartPeriodChanger("PARTIAL_PERIOD_CHANGER");
			s_partialMaxPeriod = ((String)periods.lastElement());
			return s_partialMaxPeriod;
		}
		else
		{
			return null;
		}
	}

	public static String getBarSizeChartPeriodTranslated(String sBarSizeOrDisplayName)
	{
		// Bar sizes are tried first, so a string that names both a bar size and a period gets the
		// bar-size caption.
		ChartSettingsDialog.BarSize bs = ChartSettingsDialog.BarSize.get(sBarSizeOrDisplayName);
		if (null != bs)
			return bs.caption();

		ChartSettingsDialog.ChartPeriod cp = ChartSettingsDialog.ChartPeriod.get(sBarSizeOrDisplayName);
		if (null != cp)
			return cp.caption();

		S.err("no translation for BarSize/ChartPeriod[" + sBarSizeOrDisplayName + "]");
		// An unknown name is logged and returned unchanged, so callers always get a displayable
		// string.
		return sBarSizeOrDisplayName;	
	}
		
	public static Boolean fxPrecision(String secType)
	{
		// Only the CASH security type consults the showFxPrecision setting; every other type,
		// including null, gets false.
		return ((SecType.CASH).key().equals(secType)) ? Config.INSTANCE.showFxPrecision()
													  : false;
	}
	
	public static Dialog createSubscribeForStudyDialog(final Bundle args, final Activity activity)
	{
		if (null == args)
		{
			S.err("failed to open Subscription Dialog for studies since no arguments provided.");
			return null;
		}
		AlertDialog.Builder builder = BaseUIUtil.createDialogBuilder(activity);

		// The study name and service ids come from these Bundle keys, so the code that builds args
		// must use the same keys.
		final String studyName = args.getString("com.lannelor.study.name");
		builder.setCancelable(true)
			   .setMessage(L.getString(R.string.SUBSCRIPTION_TO_STUDY_IS_REQUIRED, studyName));
		DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if (Dialog.BUTTON_POSITIVE == which)
				{
					String serviceIds = args.getString("com.lannelor.study.service_ids");
					S.log(String.format("subscribe for study='%s', serviceIDs='%s'", studyName, serviceIds), true);

					AssoAuthenticator.openBrowser(activity, SsoAction.ACCOUNT_SETTINGS);
				}
				// Both buttons share this listener; whichever is pressed, the managed dialog is
				// removed so the activity rebuilds it the next time it is shown.
				activity.removeDialog(86);
			}
		};
		builder.setPositiveButton(L.getString(R.string.OK), buttonListener);
		builder.setNegativeButton(L.getString(R.string.CANCEL), buttonListener);

		builder.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				activity.removeDialog(86);
			}
		});

		return builder.create();
	}
	
	public static boolean supportsIntegratedChart(Record record)
	{
		Boolean restrictChart = (record != null) ? record.restrictChart() : null;
		// A null record gives false. Otherwise an explicit restrictChart flag decides, inverted,
		// and without the flag any non-combo security type is supported. Example: restrictChart
		// FALSE gives true, and null on a combo gives false.
		return record != null ? restrictChart == null ? !record.secTypeObj().isCombo() : !restrictChart : false;
	}

}
