/*
 * Lays out a preference row in two rows. The top row holds an optional before-title view, the
 * title and an optional after-title view; the summary sits below it, and the widget frame sits
 * vertically centered at the trailing edge. onMeasure measures every visible child, then narrows
 * the title or summary when the row exceeds the allowed width, taking its totals from
 * calculateSizes. onLayout places the widget frame first and then moves inward, narrowing a
 * left/right free-space window as each child is placed, and mirrors positions for right-to-left
 * layouts. getView treats gone children and empty text views as absent, so a blank summary turns
 * the row into a vertically centered title-only layout.
 */
package com.lannelor.shared.activity.config;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannelor.shared.R;

public class PreferenceItemLayout extends ViewGroup {
    public PreferenceItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public LayoutParams generateDefaultLayoutParams() {
        // Children without explicit params fill the width and wrap their height.
        return new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Returns null for missing or gone children and for text views with empty text, so callers
     * need a single null check for presence.
     */
    public final View getView(int viewId) {
        View v = findViewById(viewId);
        if (v != null && v.getVisibility() != GONE) {
            if (v instanceof TextView) {
                TextView tv = (TextView) v;
                if (tv.getText().length() == 0) {
                    return null;
                }
            }
            return v;
        }
        return null;
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        final boolean isRtl = (getLayoutDirection() == LAYOUT_DIRECTION_RTL);

        // free horizontal space, narrowed as children are placed
        int listPaddingLeft = getPaddingLeft();
        // The right bound is the absolute x of the inner right edge, so right-to-left placements
        // subtract each width from it before laying out.
        int listPaddingRight = getMeasuredWidth() - getPaddingRight();

        // With no summary, top-row children are centered vertically instead of bottom-aligned to
        // the top row's height.
        final boolean onlyTitle = (getView(android.R.id.summary) == null);

        // Tallest top-row child; top-row children bottom-align to it and the summary starts below
        // it. Example: a 40-high title and a 24-high before-title give 40, so the before-title
        // view's top is 40 - 24 = 16.
        final int topPad = getTopRowHeight();

        // The widget frame is placed first at the trailing edge, always centered vertically, and
        // the free window shrinks by its width.
        View widgetFrameView = getView(android.R.id.widget_frame);
        if (widgetFrameView != null) {
            final int widgetFrameWidth = getWidth(widgetFrameView);
            if (isRtl) {
                layoutChild(widgetFrameView, listPaddingLeft, getChildTop(widgetFrameView, true), widgetFrameWidth);
                listPaddingLeft += widgetFrameWidth;
            } else {
                listPaddingRight -= widgetFrameWidth;
                layoutChild(widgetFrameView, listPaddingRight, getChildTop(widgetFrameView, true), widgetFrameWidth);
            }
        }

        // The before-title view takes the leading edge of the remaining window.
        View beforeTitleView = getView(R.id.before_title);
        if (beforeTitleView != null) {
            if (isRtl) {
                listPaddingRight -= getWidth(beforeTitleView);
                layoutChild(beforeTitleView, listPaddingRight, getChildTop(beforeTitleView, onlyTitle, topPad));
            } else {
                layoutChild(beforeTitleView, listPaddingLeft, getChildTop(beforeTitleView, onlyTitle, topPad));
                listPaddingLeft += getWidth(beforeTitleView);
            }
        }

        View afterTitleView = getView(R.id.after_title);

        View titleView = getView(android.R.id.title);

        if (titleView != null) {
            int titleWidth = getWidth(titleView);

            int availableWidth = listPaddingRight - listPaddingLeft;
            // The title is capped at the free width minus room for the after-title view. Example:
            // 300 free, a 40-wide after-title and a 280-wide title give maxWidth 260, so the title
            // is remeasured at most 260 wide.
            int maxWidth = Math.min(afterTitleView != null ? availableWidth - getWidth(afterTitleView) : availableWidth, titleWidth);

            // Shrink the title so that the view after it still fits
            if (maxWidth < titleWidth) {
                measureChild(titleView, MeasureSpec.makeMeasureSpec(maxWidth,
                                MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(titleView.getMeasuredHeight(),
                                MeasureSpec.AT_MOST));
            }

            if (isRtl) {
                listPaddingRight -= getWidth(titleView);
                layoutChild(titleView, listPaddingRight,
                        getChildTop(titleView, onlyTitle, topPad));
            } else {
                layoutChild(titleView, listPaddingLeft,
                        getChildTop(titleView, onlyTitle, topPad));
                listPaddingLeft += getWidth(titleView);
            }
        }

        // The after-title view follows the title on its trailing side; in right-to-left mode the
        // window is not narrowed afterwards because nothing else is placed in the top row.
        if (afterTitleView != null) {
            if (isRtl) {
                layoutChild(afterTitleView,
                        listPaddingRight - getWidth(afterTitleView),
                        getChildTop(afterTitleView, onlyTitle, topPad));
            } else {
                layoutChild(afterTitleView, listPaddingLeft,
                        getChildTop(afterTitleView, onlyTitle, topPad));
                listPaddingLeft += getWidth(afterTitleView);
            }
        }

        View summaryView = getView(android.R.id.summary);
        if (summaryView != null) {
            // The summary ignores the top-row window and spans the full inner width minus the
            // widget frame.
            final int widgetWidth;
            final int summaryRight, summaryLeft;
            if (isRtl) {
                summaryRight = getMeasuredWidth() - getPaddingRight();
                summaryLeft = getPaddingLeft() + ((widgetFrameView != null) ? getWidth(widgetFrameView) : 0);
                widgetWidth = summaryRight - summaryLeft;
            } else {
                summaryRight = getMeasuredWidth() - getPaddingRight() - ((widgetFrameView != null) ? getWidth(widgetFrameView) : 0);
                summaryLeft = getPaddingLeft();
                widgetWidth = summaryRight - summaryLeft;
            }

            // Only a summary narrower than its span is remeasured, with AT_MOST the span width; a
            // wider summary keeps its measured width.
            if (summaryView.getMeasuredWidth() < widgetWidth) {
                measureChild(summaryView, MeasureSpec.makeMeasureSpec(widgetWidth,
                                MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(summaryView.getMeasuredHeight(),
                                MeasureSpec.AT_MOST));
            }

            // In right-to-left mode the summary is right-aligned to summaryRight. Its top is
            // topPad plus the top padding, because the two-argument getChildTop passes a zero top
            // row.
            layoutChild(summaryView, (isRtl) ? summaryRight - summaryView.getMeasuredWidth() : summaryLeft, topPad + getChildTop(summaryView, false));
        }
    }

    /**
     * Height of the tallest visible child other than the summary and the widget frame.
     */
    private int getTopRowHeight() {
        int height = 0;

        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                final int id = child.getId();
                if (id != android.R.id.summary
                        && id != android.R.id.widget_frame) {
                    // Is not the summary view or the widget frame, so we care
                    // about the height
                    height = Math.max(getHeight(child), height);
                }
            }
        }

        return height;
    }

    public final int getChildTop(View child, boolean onlyTitle) {
        return getChildTop(child, onlyTitle, 0);
    }

    /**
     * Centers the child vertically when it is alone in its row; otherwise aligns its bottom with the top row's height,
     * or puts it at the top padding when that height is 0.
     */
    public final int getChildTop(View child, boolean onlyTitle, int topPad) {
        if (onlyTitle) {
            // Example: height 100, padding 8 and 8, and a 30-high child give (100 - 16 - 30) / 2 =
            // 27, so the top is 8 + 27 = 35.
            float childVerticalMid = (getMeasuredHeight() - getPaddingTop() - getPaddingBottom() - child.getMeasuredHeight()) / 2.0f;
            return getPaddingTop() + Math.round(childVerticalMid);

        } else {
            return (topPad != 0) ? (topPad - child.getMeasuredHeight()) : getPaddingTop();
        }
    }

    public static void layoutChild(View child, int left, int top) {
        child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
    }

    public static void layoutChild(View child, int left, int top, int width) {
        child.layout(left, top, left + width, top + child.getMeasuredHeight());
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int childCount = getChildCount();

        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                // Each child is first measured against the parent's own specs, so the children
                // together may want more width than fits.
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
            }
        }

        // After all children have been initially measured, shrink the title and summary
        // when they overflow the available width.
        int[] sizes = calculateSizes();
        int width = sizes[0];
        int height = sizes[1];
        // resolveSize caps the wanted width under an AT_MOST or EXACTLY spec; when the result is
        // smaller, the title and summary rows are trimmed.
        int widthSize = resolveSize(width, widthMeasureSpec);

        if (widthSize < width) {
            int titleRowWidth = sizes[2];
            int summaryRowWidth = sizes[3];

            boolean didTitleShrink = false;
            // Example: a 420-wide title row with 360 allowed gives a trim of 60, so a 200-wide
            // title is remeasured exactly 140 wide.
            int titleGoalTrim = titleRowWidth - widthSize;
            View title;
            // Each row is trimmed only when that row itself overflows; the other row keeps its
            // width.
            if (titleGoalTrim > 0 && (title = getView(android.R.id.title)) != null) {
                int titleMeasureSpecWidth = title.getMeasuredWidth() - titleGoalTrim;
                measureChild(title, MeasureSpec.makeMeasureSpec(titleMeasureSpecWidth,
                                MeasureSpec.EXACTLY),
                        heightMeasureSpec);
                didTitleShrink = true;
            }
            int summaryGoalTrim = summaryRowWidth - widthSize;
            View summary;
            // The summary is trimmed the same way. Remeasuring either view can change its wrapped
            // height, so sizes are recalculated once after both trims.
            if (summaryGoalTrim > 0 && (summary = getView(android.R.id.summary)) != null) {
                int summaryMeasureSpecWidth = summary.getMeasuredWidth() - summaryGoalTrim;
                measureChild(summary, MeasureSpec.makeMeasureSpec(summaryMeasureSpecWidth,
                                MeasureSpec.EXACTLY),
                        heightMeasureSpec);
                sizes = calculateSizes();
                width = sizes[0];
                height = sizes[1];
            } else if (didTitleShrink) {
                // Shrunken title may affect sizing, recalculate.
                sizes = calculateSizes();
                width = sizes[0];
                height = sizes[1];
            }
        }

        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    /**
     * Returns {total width, total height, title row width, summary row width}; both row widths include the
     * horizontal padding and the widget frame.
     */
    public final int[] calculateSizes() {
        // For the top row, widths are summed and heights take the maximum over children other than
        // the summary and the widget; the summary and widget each contribute a single value.
        int topRowHeight = 0;
        int summaryHeight = 0;
        int widgetHeight = 0;
        int topRowWidth = 0;
        int widgetWidth = 0;
        int summaryWidth = 0;

        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                final int id = child.getId();
                if (id == android.R.id.widget_frame) {
                    widgetHeight = getHeight(child);
                    widgetWidth = getWidth(child);
                } else if (id != android.R.id.summary) {
                    topRowHeight = Math.max(getHeight(child), topRowHeight);
                    topRowWidth += getWidth(child);
                } else {
                    summaryHeight = getHeight(child);
                    summaryWidth = getWidth(child);
                }
            }
        }

        int[] sizes = new int[4];
        // Height stacks the top row and summary plus vertical padding, unless the widget frame,
        // taken without padding, is taller. Example: 40 + 20 + 8 + 8 = 76 beats a 48-high widget.
        int height = Math.max(topRowHeight + summaryHeight + getPaddingTop() + getPaddingBottom(), widgetHeight);
        // Both rows reserve the widget frame's width, since it sits beside both. Example: a
        // 250-wide top row, padding 16 + 16 and a 48-wide widget give 330.
        int titleRowWidth = topRowWidth + getPaddingLeft() + getPaddingRight() + widgetWidth;
        int summaryRowWidth = summaryWidth + getPaddingLeft() + getPaddingRight() + widgetWidth;
        sizes[0] = Math.max(titleRowWidth, summaryRowWidth);
        sizes[1] = height;
        sizes[2] = titleRowWidth;
        sizes[3] = summaryRowWidth;
        return sizes;
    }

    public final int getHeight(View view) {
        return view.getMeasuredHeight();
    }

    public final int getWidth(View view) {
        return view.getMeasuredWidth();
    }
}
