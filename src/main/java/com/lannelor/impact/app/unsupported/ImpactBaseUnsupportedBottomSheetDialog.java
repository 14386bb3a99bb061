/*
 * Base bottom sheet for unsupported-feature notices. Subclasses supply a layout and the title,
 * subtitle and message texts, and onViewCreated copies each text into the view with the matching
 * id when both that view and a non-null text exist. Static helpers launch the parent app if it has
 * a launch intent, or otherwise open its market page through the client. They also give the button
 * label and whether a parent package name is set.
 */
package com.lannelor.impact.app.unsupported;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannelor.handydsa.R;
import com.lannelor.shared.app.BaseClient;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.TwsBottomSheetDialogFragment;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import utils.S;

public abstract class ImpactBaseUnsupportedBottomSheetDialog extends TwsBottomSheetDialogFragment {
    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container,
                                    Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        return inflater.inflate(layoutResId(), container, false);
    }

    public abstract int layoutResId();

    public abstract String title();
    public abstract String subTitle();
    public abstract String message();

    /**
     * These default ids let subclass layouts that use the shared ids work without overrides.
     */
    public int titleResId() {
        return R.id.title;
    }

    public int subTitleResId() {
        return R.id.subTitle;
    }

    public int messageResId() {
        return R.id.messageText;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView textView;

        textView = view.findViewById(titleResId());
        // A missing view or a null text leaves the layout's own text, so a subclass can omit any
        // of the three.
        if (textView != null) {
            String text = title();

            if (BaseUtils.isNotNull(text)) {
                textView.setText(text);
            }
        }

        textView = view.findViewById(subTitleResId());
        if (textView != null) {
            String text = subTitle();

            if (BaseUtils.isNotNull(text)) {
                textView.setText(text);
            }
        }

        textView = view.findViewById(messageResId());
        if (textView != null) {
            String text = message();

            if (BaseUtils.isNotNull(text)) {
                textView.setText(text);
            }
        }
    }

    public static void openATWSorGooglePlay(Activity activity) {
        if (activity != null) {
            String parentPackage = "";

            // check if the parent ATWS app is installed
            Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(parentPackage);

            // set to launch ATWS if it is installed
            if (launchIntent != null) {
                activity.startActivity(launchIntent);
            } else {
                // otherwise open the parent ATWS app page in google play
                String url = BaseUIUtil.composeAppOpenOnMarketUrl(parentPackage);

                BaseClient.instance().openUrl(url, false);
            }
        } else {
            S.err("ImpactBaseUnsupportedBottomSheetDialog.openATWSorGooglePlay activity is null");
        }
    }

    public static boolean hasParentATWSPackage() {
        String parentPackage = "";

        // Callers use this to decide whether to show the open-parent-app button.
        return BaseUtils.isNotNull(parentPackage);
    }

    public static String openATWSText() {
        return L.getString(R.string.IMPACT_OPEN_PARENT_PRODUCT, "");
    }
}
