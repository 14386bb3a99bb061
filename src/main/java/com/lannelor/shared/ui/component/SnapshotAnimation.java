/*
 * Runs a countdown on the snapshot progress bar over the snapshot refresh timeout. At the same
 * time it fades the bid and ask panels and their texts from highlight colours back to the normal
 * theme colours. The constructor looks up every view and theme colour once, and
 * applyTransformation maps each frame's time from 0 to 1 onto progress 0 to 1000 and onto colour
 * blends. restartAnimation decides whether to keep, restart or skip the countdown, while the
 * listener hides the refresh text and icon during a run and posts any stored finish callback when
 * it ends. startSnapshotIconAnimationIfNeeded chooses between running the countdown and jumping
 * straight to the end state.
 */
package com.lannelor.shared.ui.component;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import com.lannelor.shared.R;
import com.lannelor.shared.activity.orders.OrderSubscriptionLogic;
import com.lannelor.shared.ui.AnimationEndListener;
import com.lannelor.shared.util.BaseUIUtil;

import control.Control;
import control.Record;

public class SnapshotAnimation extends Animation
{
    /**
     * The refresh text and icon are hidden while the countdown runs and shown again when it ends.
     */
    public final View m_snapshotRefreshText;
    public final View m_snapshotRefreshIcon;
    public final ProgressBar m_snapshotProgressBar;

    /**
     * Colour blends run from these highlight colours at time 0 to the primary, secondary and old
     * background colours at time 1.
     */
    public final int m_bidForegroundColor;
    public final int m_askForegroundColor;
    public final int m_primaryTextColor;
    public final int m_secondaryTextColor;
    public final int m_bidBackgroundColor;
    public final int m_askBackgroundColor;
    public final int m_oldBackgroundColor;

    /**
     * The panels and text views come from caller-supplied ids; applyTransformation and
     * setTextColor skip any that findViewById returned as null.
     */
    public final View m_bidPanel;
    public final View m_askPanel;
    public final TextView m_bidPrice;
    public final TextView m_bidVolume;
    public final TextView m_bidX;
    public final TextView m_bidLabel;
    public final TextView m_bidPrice2;
    public final TextView m_askPrice;
    public final TextView m_askVolume;
    public final TextView m_askX;
    public final TextView m_askLabel;
    public final TextView m_askPrice2;

    /**
     * Set just before startAnimation and cleared in onAnimationEnd; restartAnimation reads it to
     * decide whether a run can be kept.
     */
    public boolean m_animationRunning;
    /**
     * Held until the current run ends, then posted once and cleared.
     */
    public Runnable m_animationFinishCallback;
    /**
     * Last frame's time, used by restartAnimation to estimate how far the running countdown has
     * got.
     */
    public float m_interpolatedTime;

    public SnapshotAnimation(View rootView, int bidPanelId, int askPanelId, int bidPrice, int bidVolume, int bidX, int bidLabel, int bidPrice2, int askPrice, int askVolume, int askX, int askLabel, int askPrice2)
    {
        m_snapshotProgressBar = rootView.findViewById(R.id.snapshot_progress);
        m_snapshotRefreshText = rootView.findViewById(R.id.snapshot_refresh_text);
        m_snapshotRefreshIcon = rootView.findViewById(R.id.snapshot_refresh_iconS);

        m_bidForegroundColor = BaseUIUtil.getColorFromTheme(rootView, R.attr.buy_blue_100);
        m_askForegroundColor = BaseUIUtil.getColorFromTheme(rootView, R.attr.common_red_100);
        m_primaryTextColor = BaseUIUtil.getColorFromTheme(rootView, R.attr.primary_text);
        m_secondaryTextColor = BaseUIUtil.getColorFromTheme(rootView, R.attr.secondary_text);
        m_bidBackgroundColor = BaseUIUtil.getColorFromTheme(rootView, R.attr.buy_blue_5);
        m_askBackgroundColor = BaseUIUtil.getColorFromTheme(rootView, R.attr.common_red_5);
        m_oldBackgroundColor = BaseUIUtil.getColorFromTheme(rootView, R.attr.request_snapshot_progress_bg);

        m_bidPanel = rootView.findViewById(bidPanelId);
        m_askPanel = rootView.findViewById(askPanelId);

        m_bidPrice = rootView.findViewById(bidPrice);
        m_bidVolume = rootView.findViewById(bidVolume);
        m_bidX = rootView.findViewById(bidX);
        m_bidLabel = rootView.findViewById(bidLabel);
        m_bidPrice2 = rootView.findViewById(bidPrice2);
        m_askPrice = rootView.findViewById(askPrice);
        m_askVolume = rootView.findViewById(askVolume);
        m_askX = rootView.findViewById(askX);
        m_askLabel = rootView.findViewById(askLabel);
        m_askPrice2 = rootView.findViewById(askPrice2);

        // The 0 to 1000 range matches the 1000 scaling in applyTransformation and
        // applyAnimationEnd.
        m_snapshotProgressBar.setMax(1000);

        // Uses the same timeout that restartAnimation compares the elapsed time against.
        setDuration(Control.instance().snapshotRefreshTimeout());
        setInterpolator(new LinearInterpolator());

        setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                m_snapshotRefreshText.setVisibility(View.INVISIBLE);
                m_snapshotRefreshIcon.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                m_snapshotRefreshText.setVisibility(View.VISIBLE);
                m_snapshotRefreshIcon.setVisibility(View.VISIBLE);
                m_animationRunning = false;
                // The field is cleared before posting, so a stored callback runs at most once per
                // run.
                if (m_animationFinishCallback != null) {
                    Runnable runnable = m_animationFinishCallback;
                    m_animationFinishCallback = null;
                    new Handler(Looper.getMainLooper()).post(runnable);
                }
            }
        });
    }

    /**
     * Only colours and progress change, so the framework is told the view's bounds and matrix stay
     * as they are.
     */
    @Override
    public boolean willChangeBounds()
    {
        return false;
    }

    @Override
    public boolean willChangeTransformationMatrix()
    {
        return false;
    }

    @Override
    public void applyTransformation(float interpolatedTime, Transformation t)
    {
        // For example, at time 0.25 the progress is 250 of 1000.
        m_snapshotProgressBar.setProgress((int)(interpolatedTime * 1000));
        m_interpolatedTime = interpolatedTime;

        if (m_bidPanel != null)
        {
            // A blend ratio of 0 gives the first colour and 1 gives the second, so the panel
            // starts at the highlight background and ends at the old background.
            int bgrdColor = ColorUtils.blendARGB(m_bidBackgroundColor, m_oldBackgroundColor, interpolatedTime);
            m_bidPanel.setBackgroundColor(bgrdColor);
        }

        if (m_askPanel != null)
        {
            int bgrdColor = ColorUtils.blendARGB(m_askBackgroundColor, m_oldBackgroundColor, interpolatedTime);
            m_askPanel.setBackgroundColor(bgrdColor);
        }

        // Labels fade to the secondary text colour; prices, volumes and the X fields fade to the
        // primary text colour.
        int bidColor = ColorUtils.blendARGB(m_bidForegroundColor, m_primaryTextColor, interpolatedTime);
        int askColor = ColorUtils.blendARGB(m_askForegroundColor, m_primaryTextColor, interpolatedTime);
        int bidLabelColor = ColorUtils.blendARGB(m_bidForegroundColor, m_secondaryTextColor, interpolatedTime);
        int askLabelColor = ColorUtils.blendARGB(m_askForegroundColor, m_secondaryTextColor, interpolatedTime);

        setTextColor(bidColor,
                m_bidPrice, m_bidVolume, m_bidX, m_bidPrice2);
        setTextColor(bidLabelColor,
                m_bidLabel);
        setTextColor(askColor,
                m_askPrice, m_askVolume, m_askX, m_askPrice2);
        setTextColor(askLabelColor,
                m_askLabel);
    }

    /**
     * Null views are skipped, so rows that lack some of these fields still work.
     */
    public final void setTextColor(int color, TextView ... views)
    {
        for (TextView view : views)
        {
            if (view != null)
                view.setTextColor(color);
        }
    }

    /**
     * delta is the time already passed since the snapshot. For example, with a 10000 ms timeout
     * and delta 3000, delay is 3000 and 7000 ms remain, so the countdown starts at 0.3 of its
     * length.
     */
    public void restartAnimation(long delta, Runnable onAnimationFinished)
    {
        long duration = Control.instance().snapshotRefreshTimeout();
        long delay = delta > duration ? 0 : delta;
        if (m_animationRunning)
        {
            // This is the gap between the caller's elapsed time and the running countdown's
            // elapsed time. For example, at time 0.5 of 10000 ms (5000 elapsed) with delta 5600,
            // the gap is 600, so the current run is kept and only the callback is replaced.
            long animationTimeLeft = Math.abs(delta - (long) (m_interpolatedTime * getDuration()));
            if (animationTimeLeft < 1000)
            {
                m_animationFinishCallback = onAnimationFinished;
                return;
            }

            // The old callback is dropped before cancel, so it is not posted if cancel reports an
            // end to the listener.
            m_interpolatedTime = 0;
            m_animationFinishCallback = null;
            m_snapshotProgressBar.clearAnimation();
            cancel();
        }
        m_animationFinishCallback = onAnimationFinished;

        // When less than 500 ms would remain, no countdown starts; the callback stays stored and
        // is posted only when some later run ends.
        if (duration - delay < 500)
            return;

        // negative start offset continues the progress from the time already passed
        setStartOffset(-delay);
        m_animationRunning = true;
        m_snapshotProgressBar.startAnimation(this);
    }

    /**
     * Returns false when the countdown was (re)started, and true when the snapshot can be
     * requested and the end state was applied at once.
     */
    public boolean startSnapshotIconAnimationIfNeeded(Record record, Runnable onAnimationFinished)
    {
        boolean animationNeeded = OrderSubscriptionLogic.canRequestSnapshot(record);
        long delta = record.getPassedFromSnapshot();
        if (!animationNeeded)
        {
            restartAnimation(delta, onAnimationFinished);
            return false;
        } else {
            applyAnimationEnd();
            return true;
        }
    }

    /**
     * Sets full progress and the final colours without touching the running flag or the refresh
     * views. The null Transformation works because applyTransformation never reads it.
     */
    public void applyAnimationEnd()
    {
        m_snapshotProgressBar.setProgress(1000);
        applyTransformation(1, null);
    }

    public boolean isAnimationRunning()
    {
        return m_animationRunning;
    }
}
