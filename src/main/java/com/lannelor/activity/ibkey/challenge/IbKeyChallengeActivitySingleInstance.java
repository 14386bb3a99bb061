/*
 * Challenge screen variant that is transparent, runs in its own task, and reports resume to the
 * platform only while Control is connected.
 */
package com.lannelor.activity.ibkey.challenge;

import control.Control;

public class IbKeyChallengeActivitySingleInstance extends IbKeyChallengeActivity {

    @Override
    public boolean reportResumeToPlatform() {
        return Control.instance().isConnected();
    }

    @Override
    public boolean isTransparent() {
        return true;
    }

    @Override
    public boolean runInSeparateTask() {
        return true;
    }
}
