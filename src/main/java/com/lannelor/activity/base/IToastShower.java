/*
 * Two ways to show an AsyncToastMessage: as a bottom sheet, or as a snackbar with a title and an
 * optional action pair. Implementers can veto bottom sheets through allowToShowBottomSheet, which
 * allows every message by default.
 */
package com.lannelor.activity.base;

import android.util.Pair;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

import java.util.function.BiConsumer;

import notify.AsyncToastMessage;

public interface IToastShower {
    void showBottomSheet(AsyncToastMessage msg);

    // SnackBar indication
    void showSnackBar(String msg, String title, Pair<String, BiConsumer<Snackbar, View>> actionMsgId);

    default boolean allowToShowBottomSheet(AsyncToastMessage msg) {
        return true;
    }
}
