/*
 * Shows a prompt as a confirm dialog with one button per option. Choosing an option calls the
 * subclass hook with the activity, then sends a new PromptMessage carrying the prompt's request ID
 * and the chosen option through Control.
 */
package com.lannelor.shared.ui;

import android.app.Activity;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.msg.ButtonMessage;
import com.lannelor.shared.util.BaseUIUtil;

import contract.PromptMessage;

import control.Control;

public abstract class PromptDialog extends ButtonMessage {
    public PromptDialog(final Activity activity, int dialogType, final PromptMessage prompt, boolean isTablet) {
        super(activity, dialogType, prompt.messageId(), prompt.hasSuppress(), isTablet);

        setMessage( BaseUIUtil.convertToStyledText(prompt.text()));

        setTitle( L.getString( R.string.CONFIRM));

        // The subclass hook runs before the reply is sent.
        addButtons( prompt.getOptionsList(), null, null, new ISelectionListener() {
            @Override
            public void optionSelected(String option) {
                onOptionSelected(activity);

                sendMessage( prompt, option);
            }
        });
    }

    /**
     * Reuses the prompt's request ID so the reply can be matched to its prompt; subclasses may
     * override how it is sent.
     */
    public void sendMessage(PromptMessage prompt, String option) {
        Control.instance().sendMessage( new PromptMessage(prompt.requestID(), option), null);
    }

    public abstract void onOptionSelected(Activity activity);
}
