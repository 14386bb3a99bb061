/*
 * Gives implementers a default feedback permission taken from the global AllowedFeatures switch,
 * which a class can override.
 */
package com.lannelor.activity.base;

import control.AllowedFeatures;

public interface IFeedbackProvider {
    default boolean allowFeedback() {
        return AllowedFeatures.allowFeedback();
    }
}
