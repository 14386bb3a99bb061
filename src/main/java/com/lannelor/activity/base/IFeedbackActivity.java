/*
 * Contract for feedback-capable activities: they install feedback listeners and decide whether the
 * feedback button is shown.
 */
package com.lannelor.activity.base;

public interface IFeedbackActivity extends IFeedbackProvider {
    void setupFeedbackListeners();
    boolean showFeedbackButton();
}
