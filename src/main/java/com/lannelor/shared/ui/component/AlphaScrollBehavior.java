/*
 * Fades the background of the app bar's first child in step with how far the scrolling content has
 * moved, while the app bar itself never moves. onLayoutChild grabs and mutates that background and
 * sets the fade distance to half the bar height. onStartNestedScroll recomputes that distance, and
 * onNestedScroll reads the target's scroll offset and applies the new alpha. Touches, flings and
 * pre-scrolls are all declined. The offset is saved with the view state and is applied again on
 * the next layout.
 */
package com.lannelor.shared.ui.component;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.customview.view.AbsSavedState;

import com.google.android.material.appbar.AppBarLayout;

public class AlphaScrollBehavior extends AppBarLayout.Behavior
{

    /**
     * Fraction of the app bar height that has to be scrolled to reach full opacity.
     */
    private static final double HEIGHT_FACTOR = 0.5;

    /**
     * Current scroll state.
     */
    private int m_dyScroll = 0;

    /**
     * Scroll amount that is needed to reach full opacity.
     */
    private int m_ratioNum;

    /**
     * Toolbar background.
     */
    private Drawable m_background = null;

    public AlphaScrollBehavior()
    {
    }

    public AlphaScrollBehavior(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target,
        int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed,
        int type, int[] consumed)
    {
        // The target's absolute offset is used rather than summing dyConsumed, so the alpha always
        // matches the content position, even after jumps that send no scroll deltas.
        m_dyScroll = target.getScrollY();
        setBgAlpha();
    }

    /**
     * Maps the offset linearly onto 0 to 255 and clamps it. With a 200 px bar the threshold is
     * 100, so an offset of 50 gives 0.5 * 255 = 127, and 300 clamps to 255. If the threshold is 0,
     * float division gives infinity, so the alpha is 255, or NaN, which casts to 0.
     */
    private void setBgAlpha()
    {
        if (m_background != null)
        {
            int alpha = (int) (Math.min(1.f, Math.max(0.f, m_dyScroll / (float) m_ratioNum)) * 255.f);
            m_background.setAlpha(alpha);
        }
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout parent, AppBarLayout child,
        View directTargetChild, View target, int nestedScrollAxes, int type)
    {
        // Returning true accepts every nested scroll on any axis, which is what makes
        // onNestedScroll get called. The threshold is refreshed here because the bar height may
        // have changed since the last layout.
        m_ratioNum = (int) (child.getHeight() * HEIGHT_FACTOR);
        return true;
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, AppBarLayout abl, int layoutDirection)
    {
        // Only the first child's background is faded, and this call expects the bar to have at
        // least one child.
        m_background = abl.getChildAt(0).getBackground();
        m_ratioNum = (int) (abl.getHeight() * HEIGHT_FACTOR);
        if (m_background != null)
        {
            // mutate() gives this drawable its own state, so setAlpha does not also fade other
            // views built from the same resource.
            m_background.mutate();
            setBgAlpha();
        }
        // The superclass still lays out the bar. The fields above are set first, so the restored
        // offset is already visible.
        return super.onLayoutChild(parent, abl, layoutDirection);
    }

    @Override
    public void onAttachedToLayoutParams(CoordinatorLayout.LayoutParams params)
    {
        if (m_background != null)
        {
            setBgAlpha();
        }
    }

    @Override
    public void onDetachedFromLayoutParams()
    {
        if (m_background != null)
        {
            // Leaves the background fully opaque once this behavior is detached, so the toolbar
            // does not stay half faded.
            m_background.setAlpha(0xFF);
        }
    }

    @Override
    public Parcelable onSaveInstanceState(CoordinatorLayout parent, AppBarLayout child)
    {
        Parcelable superState = super.onSaveInstanceState(parent, child);
        // The offset is wrapped around the superclass state, so both are saved in one Parcelable.
        AlphaSavedState alphaSaveState = new AlphaSavedState(superState);
        alphaSaveState.m_dyScroll = m_dyScroll;
        return alphaSaveState;
    }

    @Override
    public void onRestoreInstanceState(CoordinatorLayout parent, AppBarLayout child,
        Parcelable state)
    {
        // A state that this class did not create is passed through unchanged, and the current
        // offset is kept.
        if (state instanceof AlphaSavedState)
        {
            AlphaSavedState alphaSavedState = (AlphaSavedState) state;
            super.onRestoreInstanceState(parent, child, alphaSavedState.getSuperState());
            // Only the field is restored here. The alpha follows on the next onLayoutChild or
            // onNestedScroll.
            m_dyScroll = alphaSavedState.m_dyScroll;
        }
        else
        {
            super.onRestoreInstanceState(parent, child, state);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, AppBarLayout child, MotionEvent ev)
    {
        // prevent consuming event since we do not want to scroll
        return false;
    }

    @Override
    public boolean onNestedFling(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target,
        float velocityX, float velocityY, boolean consumed)
    {
        // prevent flinging
        return false;
    }

    @Override
    public boolean onNestedPreFling(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target,
        float velocityX, float velocityY)
    {
        // prevent flinging action
        return false;
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target,
        int dx, int dy, int[] consumed, int type)
    {
        // do not react on scrolling
    }

    @Override
    public void onNestedScrollAccepted(CoordinatorLayout parent, AppBarLayout child,
        View directTargetChild, View target, int nestedScrollAxes, int type)
    {
        // we do not scroll on nested scrolls
    }

    @Override
    public void onStopNestedScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target,
        int type)
    {
        // do not react on stopping nested scrolls
    }

    @Override
    public boolean onTouchEvent(CoordinatorLayout parent, AppBarLayout child, MotionEvent ev)
    {
        // do not consume any touches
        return false;
    }

    /**
     * Save and restore local state bean instances.
     */
    public static class AlphaSavedState extends AbsSavedState
    {

        /**
         * Parcel creator for this class.
         */
        public static final Parcelable.Creator<AlphaSavedState> CREATOR = new ClassLoaderCreator<AlphaSavedState>()
        {
            @Override
            public AlphaSavedState createFromParcel(Parcel in, ClassLoader classLoader)
            {
                AlphaSavedState savedState = new AlphaSavedState(in, classLoader);
                // The int is read after the superclass fields, matching the order used in
                // writeToParcel.
                savedState.m_dyScroll = in.readInt();
                return savedState;
            }

            @Override
            public AlphaSavedState createFromParcel(Parcel in)
            {
                return new AlphaSavedState(in, null);
            }

            @Override
            public AlphaSavedState[] newArray(int size)
            {
                return new AlphaSavedState[size];
            }
        };

        /**
         * Current scroll state.
         */
        public int m_dyScroll;

        public AlphaSavedState(Parcel source, ClassLoader loader)
        {
            super(source, loader);
        }

        public AlphaSavedState(Parcelable superState)
        {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel out, int flags)
        {
            super.writeToParcel(out, flags);
            // Written last, so createFromParcel has to read it after the superclass state.
            out.writeInt(m_dyScroll);
        }

    }

}
