/*
 * Drives one market-data table cell. The constructor can wire a click handler, and it installs a
 * MktDataColumnDrawable as the background when the text view supports one. update() asks the
 * subclass for the row's show mode, recolors text and background for that mode, and calls the
 * superclass update only when the visible text stayed the same. Subclasses supply the mode through
 * getMktDataShowMode and adjust behavior through the boolean hook methods. m_lastBgColor remembers
 * the last applied color, so measure caches are invalidated only when the color really changes.
 */
package com.lannelor.shared.ui.table;

import amc.table.BaseTableRow;

import android.view.View;

import com.lannelor.shared.ui.component.IMeasureCacheInvalidate;
import com.lannelor.shared.util.BaseUIUtil;

public abstract class BaseMktColumnViewHolder extends FixedColumnTextViewHolder {
    /**
     * Background drawable used in place of a plain background color; it is null when the text view
     * does not implement IRealWidthTextView, and then setBackgroundColor paints the view directly.
     */
    public final MktDataColumnDrawable m_drawable;
    public int m_lastBgColor;

    public BaseMktColumnViewHolder(final View view, final int id, final int weight) {
        super(view, id, weight);

        // click callback
        final View textView = textView();
        // The listener calls onClickCallback() on every click rather than caching its result, so
        // the returned runnable can change over time; a null runnable makes the click do nothing.
        if (isClickable() && textView != null) {
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final Runnable runnable = onClickCallback();
                    if (runnable != null) {
                        runnable.run();
                    }
                }
            });
        }

        // The cell is linked to a measurable parent only when the text view and the row view both
        // implement the needed types.
        if (textView instanceof FixedColumnTextView && view instanceof IMeasurableLayout) {
            ((FixedColumnTextView) textView).mesurableParent((IMeasurableLayout) view);
        }
        if (textView instanceof MktDataColumnDrawable.IRealWidthTextView) {
            m_drawable = new MktDataColumnDrawable((MktDataColumnDrawable.IRealWidthTextView) textView);
            textView.setBackgroundDrawable(m_drawable);
        } else {
            m_drawable = null;
        }
    }

    @Override
    public void update(final int position, final BaseTableRow r) {
        // Text is captured before and after the show-mode update with Unicode formatting
        // characters stripped, so added or removed formatting marks alone do not count as a
        // change.
        final String bidValBeforeBgUpdate =
                BaseUIUtil.removeUnicodeFormattingCharacters(textView().getText().toString());

        final int bkgType = getMktDataShowMode(r);
        update(r, bkgType);

        final String bidValAfterBgUpdate =
                BaseUIUtil.removeUnicodeFormattingCharacters(textView().getText().toString());

        // When update(r, bkgType) changed the text, for example by setting "???" in mode 2,
        // super.update(r) is skipped.
        if (bidValBeforeBgUpdate.equals(bidValAfterBgUpdate)) {
            super.update(r);
        }
    }

    /** Subclasses can override this as needed. */
    public void update(final BaseTableRow r, final int bkgType) {
        final boolean setColorFg = highlightForegroundValue();

        final boolean setColorBg = highlightBackgroundValue();

        // Without background highlighting the default background is used; otherwise the color
        // comes from the show mode, with preserveHaltedColor passed along.
        final int bgColor = !setColorBg ? defaultBgColor() : BaseUIUtil.getShowModeBgColor(bkgType,
                defaultBgColor(), preserveHaltedColor(), textView().getContext());

        final int fgColor = !setColorFg ? getFgColor(r)
                : showModeFgColor(r, bkgType);

        // Show mode 2 replaces the text with "???" unless forceDelayedDisplay() returns true.
        if (bkgType == 2 && !forceDelayedDisplay()) {
            textView().setText("???");
        }

        textView().setTextColor(fgColor);

        // Goes through setBackgroundColor so the drawable path and the measure-cache check both
        // apply.
        this.setBackgroundColor(bgColor);
    }

    public int showModeFgColor(final BaseTableRow r,
            final int bkgType) {
        return BaseUIUtil.getShowModeFgColor(bkgType, getFgColor(r),
                preserveHaltedColor(), textView().getContext());
    }

    /**
     * By default (<code>super</code>) return default color. Subclasses may or
     * may not override.
     */
    public int getFgColor(final BaseTableRow r) {
        return defaultFgColor();
    }

    /**
     * Paints the drawable if there is one, otherwise the view itself. It then invalidates the
     * measure cache only when the color differs from m_lastBgColor, which starts at 0, so the
     * first non-zero color always invalidates.
     */
    public void setBackgroundColor(final int bgColor) {
        if (m_drawable == null) {
            textView().setBackgroundColor(bgColor);
        } else {
            m_drawable.background(bgColor);
        }

        if (m_lastBgColor != bgColor) {
            if (textView() instanceof IMeasureCacheInvalidate) {
                ((IMeasureCacheInvalidate) textView()).invalidateMeasureCache();
            }
        }
        m_lastBgColor = bgColor;
    }

    public boolean highlightForegroundValue() {
        return true;
    }

    public boolean highlightBackgroundValue() {
        return true;
    }

    public boolean forceDelayedDisplay() {
        return false;
    }

    public boolean isClickable() {
        return false;
    }

    public boolean preserveHaltedColor() {
        return false;
    }

    public Runnable onClickCallback() {
        return null;
    }

    public abstract int getMktDataShowMode(final BaseTableRow r);

    /**
     * Returns the row as ICashPriceSupport, or null when the row does not implement it.
     */
    public static ICashPriceSupport getCashPriceSupport(BaseTableRow r) {
        return (r instanceof ICashPriceSupport) ? (ICashPriceSupport) r : null;
    }
}
