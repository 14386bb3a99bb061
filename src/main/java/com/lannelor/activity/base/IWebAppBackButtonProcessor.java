/*
 * Back-press hooks for web-app activities; by default no custom action is offered and finishing
 * does nothing.
 */
package com.lannelor.activity.base;

import utils.Optional;

public interface IWebAppBackButtonProcessor {
    default Optional<BackPressAction> backPressAction() {
        return Optional.empty();
    }
    default void finishWebAppActivity(){ }
}
