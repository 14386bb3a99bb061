/*
 * Drives in-app feedback for one activity. It wires click handlers onto the activity's feedback
 * views, and each click takes a screenshot and opens the feedback form. It also shows a tooltip
 * prompt: setupFeedbackTooltip arms a one-shot layout listener on the fifth login if the user has
 * not yet given feedback, and that listener shows the tooltip on impact builds. Listener setup and
 * the saving and restoring of tooltip state do nothing when the activity hides its feedback
 * button.
 */
package com.lannelor.impact.feedback;

import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.base.BaseSingleFragmentActivity;
import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.activity.feedback.FeedbackBottomSheet;
import com.lannelor.shared.app.CounterMgr;
import com.lannelor.shared.log.Uploader;
import com.lannelor.shared.persistent.IUserPersistentStorage;
import com.lannelor.shared.persistent.UserPersistentStorage;

import control.AllowedFeatures;

import java.util.List;

@SuppressWarnings({"WeakerAccess", "unused"})
public class FeedbackLogic {
    // Runs after the next layout pass. If the button is shown and feedback views exist, it marks
    // feedback as given, which stops setupFeedbackTooltip from arming it again, and shows the
    // tooltip on impact builds.
    public final ViewTreeObserver.OnGlobalLayoutListener m_feedBackTooltipGlobalLayoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (m_activity.showFeedbackButton()) {
                        if (!m_activity.getFeedbackViews().isEmpty()) {
                            UserPersistentStorage.instance().userGaveFeedback(true);

                            if (AllowedFeatures.impactBuild()) {
                                showFeedbackToolTip();
                            }
                        }
                    }

                    // The listener removes itself in every case, so it fires at most once per
                    // arming, even when no tooltip is shown.
                    m_activity.contentView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            };

    public ImpactFeedbackTooltip m_feedbackTooltip;
    public final BaseActivity m_activity;

    public FeedbackLogic(BaseActivity activity) {
        m_activity = activity;
    }

    public final boolean activated() {
        return m_activity.showFeedbackButton();
    }

    // Each login bumps the LOGIN counter that setupFeedbackTooltip compares with 5.
    public static void onLogin() {
        CounterMgr.increase(CounterMgr.CounterType.LOGIN);
    }

    public void startFeedbackForm(String screenName) {
        // Captures the window's decor view before the feedback sheet is shown.
        Uploader.makeScreenshotAndSave(m_activity.getWindow().getDecorView());
        FeedbackBottomSheet.showFeedback(m_activity.getSupportFragmentManager(), screenName);
    }

    public final String screenNameForFeedback() {
        // Defaults to the activity's class name. A single-fragment activity reports its fragment's
        // class instead.
        String screenName = m_activity.getClass().getSimpleName();

        if (m_activity instanceof BaseSingleFragmentActivity) {
            final IBaseFragment fragment = ((BaseSingleFragmentActivity) m_activity).fragment();
            if(fragment != null) {
                screenName = fragment.getClass().getSimpleName();
            }
        }

        return screenName;
    }

    public final void showFeedbackToolTip() {
        // Replaces any earlier tooltip reference; the new tooltip is anchored to the activity's
        // content view.
        m_feedbackTooltip = new ImpactFeedbackTooltip(
                m_activity,
                m_activity.contentView());

        m_feedbackTooltip.show();
    }

    public void setupFeedbackListeners() {
        if (!activated()) {
            return;
        }

        for(Object view : feedbackViews()) {
            ((View) view).setOnClickListener(v -> {
                IUserPersistentStorage userPersistentStorage = UserPersistentStorage.instance();
                if (userPersistentStorage != null) {
                    userPersistentStorage.userGaveFeedback(true);
                    startFeedbackForm(screenNameForFeedback());
                }
            });
        }
    }

    public void setupFeedbackTooltip() {
        IUserPersistentStorage userPersistentStorage = UserPersistentStorage.instance();
        if (userPersistentStorage != null) {
            int loginCount = CounterMgr.count(CounterMgr.CounterType.LOGIN);
            // The check is for exactly 5, so the tooltip can be armed only on the fifth login, not
            // before or after it.
            if (loginCount == 5) {
                if (!userPersistentStorage.userGaveFeedback()) {
                    m_activity.contentView().getViewTreeObserver().addOnGlobalLayoutListener(m_feedBackTooltipGlobalLayoutListener);
                }
            }
        }
    }

    public List feedbackViews() {
        return m_activity.getFeedbackViews();
    }

    public void onSaveInstanceState(Bundle outState) {
        if (!activated()) {
            return;
        }

        if (AllowedFeatures.impactBuild()) {
            // State is saved only for a tooltip created in this activity instance.
            if (m_feedbackTooltip != null) {
                m_feedbackTooltip.onSaveInstanceState(outState);
            }
        }
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (!activated()) {
            return;
        }

        final View view = m_activity.contentView();

        if (AllowedFeatures.impactBuild()) {
            // A new tooltip is built only when the saved state says one was showing; it then
            // restores itself against the content view.
            if (ImpactFeedbackTooltip.isShowing(savedInstanceState)) {
                m_feedbackTooltip = new ImpactFeedbackTooltip(m_activity, view);
                m_feedbackTooltip.onRestoreFromInstanceState(savedInstanceState, view);
            }
        }
    }
}
