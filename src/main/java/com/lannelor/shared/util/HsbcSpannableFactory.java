/*
 * Supplies a Spannable.Factory whose spannables restyle each URL link as bold text in a theme
 * color and add a small icon after each link found in the source. getInstance caches factories by
 * text size. Each factory holds one drawable sized for that text and the theme color, and
 * newSpannable passes both into every new spannable.
 */
package com.lannelor.shared.util;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.view.View;

import androidx.appcompat.content.res.AppCompatResources;

import com.lannelor.shared.R;

import java.util.HashMap;

public class HsbcSpannableFactory extends Spannable.Factory {

    /**
     * Keyed by text size divided by 5; this class only adds entries and never removes them.
     */
    public static HashMap s_instances = new HashMap();

    public final Drawable m_drawable;
    public final int m_linkColor;

    public HsbcSpannableFactory(Context context, float size) {
        //icon size 0.8 from textSize
        int iconSize = (int) (size * 0.80);
        //load a drawable and attach it to a link
        m_drawable = AppCompatResources.getDrawable(context, R.drawable.ic_hsbc_link_img);
        m_drawable.setAutoMirrored(true);
        // Mirrors the icon for right-to-left layouts; the direction is fixed when the factory is
        // built.
        m_drawable.setLayoutDirection(BaseUIUtil.isInRtl() ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        // Square bounds at 80% of the text size, so a size of 40 gives a 32 by 32 icon.
        m_drawable.setBounds(0, 0, iconSize, iconSize);
        m_linkColor = BaseUIUtil.getColorFromTheme(context, R.attr.impact_fg_strong);
    }

    public static synchronized HsbcSpannableFactory getInstance(Context context, float size) {
        // Integer division groups sizes: 40.0 and 44.9 both map to key 8 and share the first
        // factory built, including its icon size, while 45.0 maps to 9.
        int key = ((int) size) / 5; // cache only 5 devicePixels difference.
        if (!s_instances.containsKey(key)) {
            s_instances.put(key, new HsbcSpannableFactory(context, size));
        }
        return (HsbcSpannableFactory) s_instances.get(key);
    }

    public Spannable newSpannable(CharSequence source) {
        return new HSBCSpannable(source, m_linkColor, m_drawable);
    }

    public static class HSBCSpannable extends SpannableString {

        public final int m_linkColor;

        public HSBCSpannable(CharSequence source, int linkColor, Drawable drawable) {
            super(processedSource(source, linkColor, drawable));
            m_linkColor = linkColor;
        }

        @Override
        public void setSpan(Object what, int start, int end, int flags) {
            // replace plain URL spans with the styled link span
            if (what instanceof URLSpan) {
                super.setSpan(new HSBCUrlSpan(((URLSpan) what).getURL(), m_linkColor), start, end, flags);
            } else {
                super.setSpan(what, start, end, flags);
            }
        }

        public static CharSequence processedSource(CharSequence source, int linkColor, Drawable drawable) {
            if (source instanceof Spannable) {
                SpannableStringBuilder result = new SpannableStringBuilder(source);
                // append icon to the end of the link, wrapping with the URL span
                for (URLSpan span : result.getSpans(0, source.length(), URLSpan.class)) {
                    int spanStart = result.getSpanStart(span);
                    int spanEnd = result.getSpanEnd(span);
                    result.removeSpan(span);
                    result.setSpan(new HSBCUrlSpan(span.getURL(), linkColor), spanStart, spanEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    // The link span's end is exclusive, so the inserted space stays outside the
                    // link. Spans read later in the loop are queried from the builder, so they
                    // pick up the shifted positions.
                    result.insert(spanEnd, " ");
                    // The icon is drawn over the inserted space, so a link on 0 to 4 gets its icon
                    // on 4 to 5.
                    result.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), spanEnd, spanEnd + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                return result;
            } else {
                // Text that is not already spannable is returned unchanged, so no styling or icons
                // are added here.
                return source;
            }
        }
    }

    public static class HSBCUrlSpan extends URLSpan {

        public final int m_linkColor;

        public HSBCUrlSpan(String url, int linkColor) {
            super(url);
            m_linkColor = linkColor;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            // Applied after the default link styling, so bold and the stored color override it.
            ds.setTypeface(Typeface.DEFAULT_BOLD);
            ds.setColor(m_linkColor);
        }
    }
}
