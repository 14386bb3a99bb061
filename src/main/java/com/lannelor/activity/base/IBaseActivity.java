/*
 * Gives access to an activity's shared base logic and tells whether its header shows the FYI
 * button.
 */
package com.lannelor.activity.base;

public interface IBaseActivity
{
    BaseActivityLogic baseLogic();

    boolean showHeaderFyiButton();
}
