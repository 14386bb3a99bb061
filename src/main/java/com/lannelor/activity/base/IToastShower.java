package com.lannelor.activity.base;

import android.util.Pair;

import notify.AsyncToastMessage;

public interface IToastShower {
    void showBottomSheet(AsyncToastMessage msg);

    // SnackBar indication
    void showSnackBar(String msg, String title, Pair actionMsgId);

    /**
     * Every message may go to a bottom sheet unless an implementer overrides this.
     */
    default boolean allowToShowBottomSheet(AsyncToastMessage msg) {
        return true;
    }
}
