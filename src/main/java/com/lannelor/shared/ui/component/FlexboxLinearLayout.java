package com.lannelor.shared.ui.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannelor.shared.R;

/**
 * This is a LinearLayout class that is able to be adjusted
 * depending on the screen size by changing its orientation.
 * Since the children size can be wrap_content, it is overridden
 * onMeasure method. It should be called to accurately determine
 * if the children width or height is greater than parent.
 * In order to use this class, set the orientation parameter
 * in xml to one of the following values:
 * horizontal, vertical
 *
 * There are few limitations:
 * 1) If the children have set weight and exactly fill the parent, the orientation isn't changed
 * 2) If child is gone, it isn't calculated in total children size
 */
public class FlexboxLinearLayout extends LinearLayout {

    /**
     * m_changed is true while the orientation is flipped from the XML one. m_measureSpecSize holds
     * the largest parent size seen while flipped, and is used to detect when there is room to flip
     * back.
     */
    public boolean m_changed = false;

    public int m_overflowGravity;
    public int m_measureSpecSize = 0;

    public FlexboxLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    public final void initialize(Context context, AttributeSet attrs) {
        final TypedArray VIEW = context.obtainStyledAttributes(attrs, R.styleable.FlexboxLinearLayout, 0, 0);
        try {
            // -1 when the attribute is absent, which maps to the END | CENTER_VERTICAL default.
            m_overflowGravity = mapOverflowGravityAttribute(VIEW.getInt(R.styleable.FlexboxLinearLayout_overflowGravity, -1));
        } catch (Exception e) {
            // Ignore
        } finally {
            VIEW.recycle();
        }
    }


    /**
     * There are no exact way to tell if layout takes whole screen or not.
     * If it does, we shouldn't modify layout and perform calculations. If
     * we do so, it looks weird and unaesthetic
     */
    public final boolean hasWeightedChildren() {
        for (int i = 0; i < getChildCount(); i++) {
            View VIEW = getChildAt(i);
            if (VIEW.getVisibility() == GONE)
                continue;

            LayoutParams layoutParams = (LayoutParams) VIEW.getLayoutParams();
            if (layoutParams.weight != 0)
                return true;
        }
        return false;
    }

    private int getChildrenMeasuredWidth() {
        int size = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View VIEW = getChildAt(i);
            if (VIEW.getVisibility() == GONE)
                continue;

            LayoutParams layoutParams = (LayoutParams) VIEW.getLayoutParams();
            size += VIEW.getMeasuredWidth() + layoutParams.leftMargin + layoutParams.rightMargin;
        }
        return size;
    }

    private int getChildrenMeasuredHeight() {
        int size = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View VIEW = getChildAt(i);
            if (VIEW.getVisibility() == GONE)
                continue;

            LayoutParams layoutParams = (LayoutParams) VIEW.getLayoutParams();
            size += VIEW.getMeasuredHeight() + layoutParams.topMargin + layoutParams.bottomMargin;
        }
        return size;
    }

    /**
     * put constraints to the parent using onMeasure method.
     * Compare the measured children size with the parent size
     */
    public final void checkSizeOriginal(int widthMeasureSpec, int heightMeasureSpec) {
        if (getOrientation() == HORIZONTAL) {

            int parentRealSize = MeasureSpec.getSize(widthMeasureSpec) - (getPaddingStart() + getPaddingEnd());
            int childrenMeasuredSize = getChildrenMeasuredWidth();

            // An exact fit still flips unless weighted children are what fill the space, since
            // weights always make children sum to the parent size.
            if ((childrenMeasuredSize > parentRealSize) || (childrenMeasuredSize == parentRealSize && !hasWeightedChildren())) {
                // Keeps the largest parent size seen, so the flip is undone only when the parent
                // grows beyond it.
                m_measureSpecSize = Math.max(m_measureSpecSize, parentRealSize);
                m_changed = true;
                setOrientation(VERTICAL);
                // Re-measures because the children were measured for the old orientation.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                m_measureSpecSize = 0;
            }
        } else {
            int parentRealSize = MeasureSpec.getSize(heightMeasureSpec) - (getPaddingTop() + getPaddingBottom());
            int childrenMeasuredSize = getChildrenMeasuredHeight();

            if ((childrenMeasuredSize > parentRealSize) || (childrenMeasuredSize == parentRealSize && !hasWeightedChildren())) {
                m_measureSpecSize = Math.max(m_measureSpecSize, parentRealSize);
                m_changed = true;
                setOrientation(HORIZONTAL);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                m_measureSpecSize = 0;
            }
        }
    }

    // Only one parameter matters, which is parent size
    public final void checkSizeChanged(int widthMeasureSpec, int heightMeasureSpec) {
        int measureSpecOfParent;
        int orientationForReturn;
        if (getOrientation() == HORIZONTAL) {
            // Reads the cross axis of the current (flipped) orientation, which is the original
            // main axis.
            measureSpecOfParent = MeasureSpec.getSize(heightMeasureSpec);
            orientationForReturn = VERTICAL;
        } else {
            measureSpecOfParent = MeasureSpec.getSize(widthMeasureSpec);
            orientationForReturn = HORIZONTAL;
        }

        // With more space than when the layout flipped, it restores the original orientation,
        // re-measures, and then re-checks whether it still overflows.
        if (measureSpecOfParent > m_measureSpecSize) {
            m_measureSpecSize = measureSpecOfParent;
            m_changed = false;
            setOrientation(orientationForReturn);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            checkSizeOriginal(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // A child requesting layout may now have a different size, so the stored threshold is
        // cleared to allow a flip back on the next comparison.
        resetMeasureSpecIfChildChanged();

        if (m_changed) {
            checkSizeChanged(widthMeasureSpec, heightMeasureSpec);
        } else {
            checkSizeOriginal(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public final void resetMeasureSpecIfChildChanged() {
        for (int i = 0, childCount = getChildCount(); i < childCount; i++) {
            if(getChildAt(i).isLayoutRequested()) {
                m_measureSpecSize = 0;
                break;
            }
        }
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);


        boolean isVertical = getOrientation() == VERTICAL;

        // Text children follow the overflow gravity only while stacked vertically; side by side
        // they are always centered.
        int gravity = isVertical
                ? m_overflowGravity
                : Gravity.CENTER;

        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);

            // Overrides any gravity set in XML on every layout pass.
            if (view instanceof TextView) {
                ((TextView) view).setGravity(gravity);
            }
        }
    }

    public final int mapOverflowGravityAttribute(int gravity) {
        switch (gravity) {
            case 0:
                return Gravity.CENTER;
            case 1:
                return Gravity.START;
            case 2:
                return Gravity.END;
            default:
                return Gravity.END | Gravity.CENTER_VERTICAL;
        }
    }
}
