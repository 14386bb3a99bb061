/*
 * Lets an activity expose the platform service and show the paper-account disclaimer when needed.
 */
package com.lannelor.activity.base;

import com.lannelor.handydsa.TwsPlatform;

public interface IActivityServiceInterface
{
    TwsPlatform service();

    void showPaperAccountDisclaimerDialogIfNeeded();
}
