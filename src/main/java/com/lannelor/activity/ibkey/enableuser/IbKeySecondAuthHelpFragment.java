/*
 * Shows help about the key app being enabled on only one device. At view creation it picks between
 * two layouts, based on AllowedFeatures.impactBuild(). Both layouts show the two-phones image only
 * when the app is not white-labeled. The impact layout puts icons inside its text: replaceWithIcon
 * covers the first "{0}" in a string with an image span, tinted to the theme's primary text colour
 * and sized to the dialog text size.
 */
package com.lannelor.activity.ibkey.enableuser;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import com.lannelor.activity.ibkey.IbKeyBaseFragment;
import com.lannelor.handydsa.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.util.BaseUIUtil;

import control.AllowedFeatures;
import control.Control;

public class IbKeySecondAuthHelpFragment extends IbKeyBaseFragment {

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is chosen each time the view is created.
        return AllowedFeatures.impactBuild() ? createImpactView(inflater, container)
                : createTwsView(inflater, container);
    }

    private View createTwsView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.ibkey_second_auth_help_fragment, container, false);
        initTwoPhonesImageView(view, R.id.twoPhones);
        TextView textView1 = view.findViewById(R.id.help);
        textView1.setText(L.getWhiteLabeledString(R.string.IB_KEY_CAN_ONLY_BE_ENABLED_ON_ONE_DEVICE, "${keyApp}"));
        textView1 = view.findViewById(R.id.help1);
        textView1.setText(L.getWhiteLabeledString(R.string.IB_KEY_SECOND_AUTH_HELP1, "${mobileTws}"));
        // The white-label substitution fills in the key-app name before the text is shown.
        String help2_2 = L.getWhiteLabeledString(R.string.IB_KEY_SECOND_AUTH_HELP2_2, "${keyApp}");
        TextView textView2 = view.findViewById(R.id.help2);
        textView2.setText(help2_2);
        return view;
    }

    private View createImpactView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.impact_ibkey_second_auth_help_fragment, container, false);
        initTwoPhonesImageView(view, R.id.twoPhones);
        // Used as both width and height, so the icons are square and match the dialog text size.
        int textSizePx = L.getDimensionPixels(R.dimen.dialog_text_size);
        // Tinting with the primary text colour makes the icons match the text around them.
        ColorStateList textIconColor = ColorStateList.valueOf(BaseUIUtil.getColorFromTheme(view, android.R.attr.textColorPrimary));
        String help1_1_0 = L.getWhiteLabeledString(R.string.IMPACT_IBKEY_SECOND_AUTH_HELP1_1_0_b, "${mobileTws}");
        TextView textView = view.findViewById(R.id.help1);
        textView.setText(help1_1_0);
        // This uses the resource-id overload, which does no white-label substitution. The next
        // text is substituted first and then uses the string overload.
        CharSequence help1_1_1WithIcon = replaceWithIcon(view.getContext(), R.string.IMPACT_IBKEY_SECOND_AUTH_HELP1_1_1, "{0}",
                R.drawable.ic_impact_account_2, textIconColor, textSizePx);
        textView = view.findViewById(R.id.help1_1_1);
        textView.setText(help1_1_1WithIcon);
        String help1_1_2 = L.getWhiteLabeledString(R.string.IMPACT_IBKEY_SECOND_AUTH_HELP1_1_2, "${keyApp}");
        CharSequence help1_1_2WithIcon = replaceWithIcon(view.getContext(), help1_1_2, "{0}",
                R.drawable.tws_toolbar_navigation_up, textIconColor, textSizePx);
        textView = view.findViewById(R.id.help1_1_2);
        textView.setText(help1_1_2WithIcon);
        return view;
    }

    private void initTwoPhonesImageView(View view, int imageViewResId) {
        // For white-labeled builds the image keeps whatever visibility the layout gives it.
        if(!Control.whiteLabeled()) {
            view.findViewById(imageViewResId).setVisibility(View.VISIBLE);
        }
    }

    private CharSequence replaceWithIcon(Context context,
                                         int replacedTextResId,
                                         String templateHolder,
                                         int drawableId,
                                         ColorStateList textColors, int widthAndHeight) {
        // Resolves the resource to a plain string and delegates to the string overload.
        return replaceWithIcon(context, L.getString(replacedTextResId), templateHolder, drawableId, textColors, widthAndHeight);
    }

    private CharSequence replaceWithIcon(Context context,
                                         String replacedText,
                                         String templateHolder,
                                         int drawableId,
                                         ColorStateList textColors, int widthAndHeight) {
        Drawable icon = AppCompatResources.getDrawable(context, drawableId);
        icon.setTintList(textColors);
        // ImageSpan draws the drawable inside its bounds, so without setting them the icon would
        // have no size.
        icon.setBounds(0, 0, widthAndHeight, widthAndHeight);
        // Only the first occurrence counts. For example, in "Tap {0} here" the index is 4 and the
        // span covers 4 to 7. The placeholder must be present, because -1 gives setSpan an invalid
        // range and it throws.
        int placeholderIndex = replacedText.indexOf(templateHolder);
        Spannable spannable = new SpannableString(replacedText);
        // ALIGN_BASELINE puts the icon's bottom on the text baseline. EXCLUSIVE_EXCLUSIVE keeps
        // text inserted at either edge out of the span.
        spannable.setSpan(new ImageSpan(icon, ImageSpan.ALIGN_BASELINE),
                placeholderIndex, placeholderIndex + templateHolder.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }
}
