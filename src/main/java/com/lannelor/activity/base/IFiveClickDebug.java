/*
 * Three-method contract: whether to install the fifth-click hook, which View it is attached to,
 * and the callback to run.
 */
package com.lannelor.activity.base;

import android.view.View;

public interface IFiveClickDebug {

    boolean installFifthClick();

    View fifthClickView();

    void onFifthClick();
}
