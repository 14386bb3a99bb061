/*
 * Wires compliance annotations onto views. applyAnnotation makes a view and its icon clickable
 * when the annotation's condition is positive and picks the icon by condition; otherwise it hides
 * the icon and disables the view. A click sends a telemetry event and requests the structured
 * property through Control. When the response arrives, a bottom sheet is shown on the top-most
 * activity unless one is already showing.
 */
package com.lannelor.shared.ui;

import account.AccountAnnotateData;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.ImageView;

import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.lannelor.shared.R;
import com.lannelor.shared.activity.account.ComplianceAnnotationBottomSheetDialogFragment;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.structuredproperty.IStructuredPropertyProcessor;
import com.lannelor.shared.structuredproperty.StructuredPropertyCommand;
import com.lannelor.shared.structuredproperty.StructuredPropertyMessage;
import com.lannelor.shared.structuredproperty.StructuredPropertyResponse;
import com.lannelor.shared.util.BaseUIUtil;

import control.Control;

import messages.BaseMessage;

import utils.S;

public abstract class AccountAnnotateFieldUtil {

	public static void clearAnnotation(View view, ImageView imageView) {
		view.setOnClickListener(null);
		imageView.setVisibility(View.GONE);
	}

	public static void applyAnnotation(AccountAnnotateData annotateData, View view, ImageView imageView, String screenName, int msgId) {
		applyAnnotation(annotateData, view, imageView, screenName, L.getString(msgId));
	}

	public static void applyAnnotation(AccountAnnotateData annotateData, View view, ImageView imageView, String screenName, String msgId) {
		// Null data and a condition of zero or less both take the disabled branch. A condition
		// such as 3 still enables the view and its click, but setAnnotationIconImage then hides
		// the icon.
		if (annotateData != null && annotateData.condition() > 0) {
			view.setOnClickListener(vv -> onAnnotationClick(annotateData, screenName, msgId));

			if (imageView != null) {
				imageView.setOnClickListener(vv -> onAnnotationClick(annotateData, screenName, msgId));

				BaseUIUtil.visibleOrGone(imageView, true);
				setAnnotationIconImage(imageView, annotateData.condition());
			}

			view.setEnabled(true);
		} else {
			BaseUIUtil.visibleOrGone(imageView, false);
			view.setOnClickListener(null);
			view.setEnabled(false);
		}

	}

	public static void setAnnotationIconImage(ImageView imageView, int condition) {

		// Clears any earlier tint first, so an icon switched from info to warning is not left
		// tinted; only condition 1 reapplies the theme's icon_tint.
		ImageViewCompat.setImageTintList(imageView, null);

		// 1 - info, 2 - warning, anything else hides the icon
		switch (condition) {
			case 1:
				imageView.setImageResource(R.drawable.ic_info);
				ImageViewCompat.setImageTintList(imageView, ColorStateList.valueOf(BaseUIUtil.getColorFromTheme(imageView.getContext(), R.attr.icon_tint)));
				break;
			case 2:
				imageView.setImageResource(R.drawable.ic_warning_icon);
				break;
			default:
				BaseUIUtil.visibleOrGone(imageView, false);
				break;
		}
	}

	public static void onAnnotationClick(AccountAnnotateData annotateData, String screenName, String msgId) {
		// Without a structured property the click does nothing, so no telemetry event or request
		// is sent.
		if (annotateData.structuredProperty() != null) {
			Control.instance().getTelemetryManager().sendComplianceAnnotationClickedEvent(screenName, annotateData.structuredProperty());

			BaseMessage structuredPropertyMessage = StructuredPropertyMessage.Companion.createMessage(annotateData.structuredProperty());
			StructuredPropertyCommand structuredPropertyCommand = new StructuredPropertyCommand(new IStructuredPropertyProcessor() {
				@Override
				public void onFail(String errorText) {
					S.err("Failed to get annotation response: " + errorText);
				}

				@Override
				public void onStructuredPropertyReceived(StructuredPropertyResponse response) {
					// The sheet goes on whichever activity is on top when the response arrives,
					// which may differ from the one clicked; a host that is not a FragmentActivity
					// shows nothing.
					Activity activeActivity = SharedFactory.topMostActivity();
					if (activeActivity instanceof FragmentActivity) {
						FragmentManager fm = FragmentActivity.class.cast(activeActivity).getSupportFragmentManager();
						// The tag check stops repeated clicks from stacking several bottom sheets
						// while one is still attached.
						if (fm.findFragmentByTag("ComplianceAnnotationBottomSheetDialogFragment") == null) {
							ComplianceAnnotationBottomSheetDialogFragment.Companion.newInstance(response, screenName, annotateData.structuredProperty())
									.show(fm, "ComplianceAnnotationBottomSheetDialogFragment");
						}
					}
				}
			});
			// This method returns once the message is sent; the result reaches the processor
			// above, and a failure is only logged.
			Control.instance().sendMessage(structuredPropertyMessage, structuredPropertyCommand);
		}
	}
}
