/*
 * Dialog base that does nothing on show or dismiss once its host activity reports being destroyed,
 * logging the stack trace. Around those calls it detaches or restores text views under the
 * window's decor view through BaseUIUtil.
 */
package com.lannelor.shared.app;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import com.lannelor.shared.activity.base.IActivityInstanceStateProvider;
import com.lannelor.shared.util.BaseUIUtil;

import java.util.Arrays;

import utils.S;

/**
 * Base implementation for dialog.
 */
public abstract class BaseDialog extends Dialog {

    public BaseDialog(Context context) {
        super(context);
    }

    @Override
    public void dismiss() {
        if (isDestroyed()) {
            return;
        }

        // Text view cleanup runs before super.dismiss, while on show the restore runs after
        // super.show.
        Window window = getWindow();
        if (null != window) {
            BaseUIUtil.destroyLeakedTextView(window.getDecorView());
        }

        super.dismiss();
    }

    @Override
    public void show() {
        if (isDestroyed()) {
            return;
        }

        super.show();

        Window window = getWindow();
        if (null != window) {
            BaseUIUtil.restoreLeakedTextView(window.getDecorView());
        }
    }

    public boolean isDestroyed() {
        return isDestroyed(getContext());
    }

    /**
     * Only contexts implementing IActivityInstanceStateProvider can report destruction; any other
     * context, null included, counts as alive.
     */
    public static boolean isDestroyed(Context ctx) {
        if (ctx instanceof IActivityInstanceStateProvider && ((IActivityInstanceStateProvider) ctx).states().destroyed()) {
            S.err("Attempt to dismiss dialog with already finished activity, stack trace:" + Arrays.asList(Thread.currentThread().getStackTrace()));
            return true;
        }

        return false;
    }
}
