/*
 * Prompt dialog with id 60 that shows one pending future-roll message from FutureRollMgr at a
 * time. Clicking a link in its text or extra link acts like choosing the option: it pops the
 * current prompt, removes the dialog and, if more prompts remain, posts
 * RolloverProcessor.showIfMore to show the next.
 */
package com.lannelor.shared.activity.quotes;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.lannelor.shared.ui.PromptDialog;
import com.lannelor.shared.ui.component.LinkTextView;

import contract.PromptMessage;

import mktdata.FutureRollMgr;

import utils.S;

public class FutureRollDialog extends PromptDialog {

    public FutureRollDialog(final Activity activity, PromptMessage message) {
        super(activity, 60, message, false);

        Runnable perform = new Runnable() {
            @Override
            public void run() {
                onOptionSelected(getOwnerActivity());
            }
        };

        // A callback is attached only when the view is a LinkTextView; otherwise clicks on that
        // view are not wired here.
        if (m_extraLink instanceof LinkTextView) {
            m_extraLink.linkClickCallback(perform, false);
        }

        if (m_text instanceof LinkTextView) {
            ((LinkTextView)m_text).linkClickCallback(perform, false);
        }
    }

    /**
     * Returns null after logging an error when FutureRollMgr has no prompt, so callers must handle
     * a missing dialog.
     */
    public static Dialog create(final Activity activity) {
        S.log("FutureRollDialog.create() activity=" + activity);
        PromptMessage prompt = FutureRollMgr.instance().getPrompt();
        if (prompt == null) {
            S.err("Prompt Message is null");
            return null;
        }

        return new FutureRollDialog(activity, prompt);
    }

    @Override
    public void onOptionSelected(final Activity activity) {
        // pop reports whether more prompts remain, and dialog 60 is removed before the next prompt
        // is queued.
        boolean haveMore = FutureRollMgr.instance().pop();
        S.log("FutureRollDialog.onFutRollOk() haveMore=" + haveMore);
        activity.removeDialog(60);
        if (haveMore) {
            // Posting to the decor view defers the next prompt so that it runs from that view's
            // message queue after this callback returns.
            activity.getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    S.log("  show more FutRollDialog");
                    RolloverProcessor.showIfMore(activity);
                }
            });
        }
    }
}
