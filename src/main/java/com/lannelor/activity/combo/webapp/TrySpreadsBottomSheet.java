/*
 * Shows a bottom sheet of hint lines whose placeholders are replaced by colored words and tinted
 * icons, and clears the first-time flag for legacy option chains when it closes.
 * onCreateViewGuarded inflates the layout and builds each line through setTextWithSpans, feeding
 * it ColoredTextSpan objects and image spans from iconSpan. The done button only dismisses, so the
 * flag is written in onDismiss, which runs whichever way the sheet is closed.
 */
package com.lannelor.activity.combo.webapp;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentActivity;

import com.lannelor.handydsa.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.ui.TwsBottomSheetDialogFragment;
import com.lannelor.shared.util.BaseUIUtil;

public class TrySpreadsBottomSheet extends TwsBottomSheetDialogFragment {

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.try_spreads_bottom_sheet, container, false);

        TextView line1 = view.findViewById(R.id.line1);
        // The position of each span in the argument list is its placeholder index: here {0}
        // becomes the colored word and {1} the settings icon.
        setTextWithSpans(line1, R.string.TRY_SPREADS_DESCRIPTION_1_1,
                        new ColoredTextSpan(R.string.WEEKLY_FIRST_LETTER, BaseUIUtil.getColorFromTheme(getContext(), R.attr.fg_red_100)),
                        iconSpan(line1, R.drawable.ic_settings, R.attr.colorAccent));

        TextView line3 = view.findViewById(R.id.line3);
        setTextWithSpans(line3, R.string.TRY_SPREADS_DESCRIPTION_3_1,
                        iconSpan(line3, R.drawable.ic_impact_feedback_like, R.attr.icon_tint));


        View tryButton = view.findViewById(R.id.done);
        tryButton.setOnClickListener(v -> dismiss());

        return view;
    }

    /**
     * Replaces the "{i}" placeholders of the text with the i-th span: colored text spans are
     * substituted by their text, other spans are set over the placeholder itself.
     */
    private void setTextWithSpans(TextView textView, int resource, Object... spans ) {

        String text = L.getString(resource);
        
        for (int i = 0; i < spans.length; i++) {
            String placeholder = "{" + i + "}";
            // The offset is found in the text as it stands after the earlier colored replacements,
            // and it is stored on the span for the second pass.
            int location = text.indexOf(placeholder);
            
            Object span = spans[i];
            if (span instanceof ColoredTextSpan) {
                ColoredTextSpan coloredSpan = (ColoredTextSpan) span;
                coloredSpan.setLocation(location);
                text = text.replace(placeholder, coloredSpan.text());
            }
        }


        // Spans are set in a second pass, after every colored substitution, so icon placeholders
        // are looked up in the final text. Example: with "{0} x {1}" and {0} replaced by "W", the
        // text becomes "W x {1}" and the icon covers offsets 4 to 7.
        SpannableString spannableText = new SpannableString(text);
        for (int i = 0; i < spans.length; i++) {
            String placeholder = "{" + i + "}";

            Object span = spans[i];
            if (span instanceof ColoredTextSpan) {
                ColoredTextSpan coloredSpan = (ColoredTextSpan) span;
                // The color covers exactly the substituted word, from its recorded offset for the
                // length of its text.
                spannableText.setSpan(coloredSpan.colorSpan(), coloredSpan.getLocation(),
                                      coloredSpan.getLocation() + coloredSpan.text().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
            } else {
                int location = text.indexOf(placeholder);
                // The image span is laid over the whole placeholder text, so the placeholder
                // characters stay in the string but the icon is drawn in their place.
                spannableText.setSpan(span, location, location + placeholder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        textView.setText(spannableText);
    }

    private ImageSpan iconSpan(TextView textView, int resourceId, int colorAttr) {
        FragmentActivity ctx = getActivity();
        Drawable icon = AppCompatResources.getDrawable(ctx, resourceId);
        DrawableCompat.setTint(icon, BaseUIUtil.getColorFromTheme(ctx, colorAttr));
        // The icon is a square whose side is the text size in pixels, and baseline alignment sets
        // it on the same baseline as the text around it.
        int size = (int) textView.getTextSize();
        icon.setBounds(0, 0, size, size);
        return new ImageSpan(icon, ImageSpan.ALIGN_BASELINE);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Clearing this flag stops WebAppComboActivity from showing the sheet again, since it
        // checks the same flag before showing it.
        Config.INSTANCE.legacyOptionChainsFirstTime(Boolean.FALSE);
    }

    /**
     * Holds the string resource and color for one colored placeholder, plus the offset where its
     * text was substituted. setLocation is called in the first pass of setTextWithSpans before
     * getLocation is read in the second.
     */
    public static class ColoredTextSpan {
        public final int m_stringRes;
        public final int m_color;
        public int m_location;


        public ColoredTextSpan(int resource, int color) {
            m_stringRes = resource;
            m_color = color;
        }

        public String text() {
            return L.getString(m_stringRes);
        }

        public ForegroundColorSpan colorSpan() {
            return new ForegroundColorSpan(m_color);
        }

        public int getLocation() {
            return m_location;
        }

        public void setLocation(int location) {
            m_location = location;
        }

    }
}
