package com.lannelor.shared.util;

import android.app.Activity;
import android.view.View;

import com.lannelor.shared.interfaces.SharedFactory;
import com.connection.util.BaseUtils;

import control.AbstractRecord;
import control.Control;

import utils.S;

/**
 * Zigzag feature (currently related to OptionExercise only) helper functions.
 */
public abstract class ZigzagUtil {

	/**
	 * Helper method to set correct icon visibility, currently for OptionExcerise only
	 */
	public static boolean setZigzagIconVisibility(final View view, final String optionsExercise){

		// The icon is shown only when the feature is allowed and the value is non-null and not the
		// string "false", so any other text, such as "true", counts as visible. A null view is
		// left alone and false is returned.
		boolean visible = false;
		if (view!=null) {
			if (Control.instance().allowedFeatures().allowOptionExercise()
				&& BaseUtils.isNotNull(optionsExercise)
				&& !BaseUtils.equals(Boolean.FALSE.toString(), optionsExercise))
				{
					visible = true;
			}
			BaseUIUtil.visibleOrGone(view, visible);
		}
		return visible;
	}

	/**
	 * Helper method to open ticket screen.
	 */
	public static void openExerciseTicketScreen(final AbstractRecord record){
		// A missing record or activity is logged and ignored, so the exercise screen is never
		// opened without both.
		if (record == null) {
			S.err("Record is missing. Cannot open Option Exercise screen.");
			return;
		}
		final Activity topMostActivity = SharedFactory.topMostActivity();
		if (topMostActivity == null) {
			S.err("Activity is missing. Cannot open Option Exercise screen.");
			return;
		}
		SharedFactory.getOptExerciseHelper().startActivity(topMostActivity, record.conidExch());
	}
}
