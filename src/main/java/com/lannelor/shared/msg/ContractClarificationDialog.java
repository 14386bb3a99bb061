/*
 * Icon dialog that requests a clarification for the given contract label, with origin ORDER, each
 * time it starts. It cleans up that clarification logic when it stops. Its body uses the inline
 * crypto icon layout.
 */
package com.lannelor.shared.msg;

import android.content.Context;

import com.lannelor.shared.R;
import com.lannelor.shared.crypto.ContractClarificationUILogic;

import crypto.ContractClarificationOrigin;

public class ContractClarificationDialog extends IconDialog {
    public ContractClarificationDialog(Context activity, String title, int iconID, int messageID, int contentID, Runnable positiveAction, Runnable negativeAction, Runnable defaultAction, String contractLabelID) {
        super(activity, title, null, iconID, messageID, contentID, positiveAction, negativeAction, defaultAction);
        m_contractClarificationType = contractLabelID;

        // Created after super so it binds to the container view that is already inflated.
        m_contractClarificationUILogic = new ContractClarificationUILogic(containerView(), -1, true, false);
    }

    @Override
    public void onStart( ) {
        super.onStart( );

        m_contractClarificationUILogic.requestClarification(m_contractClarificationType, ContractClarificationOrigin.ORDER);
    }

    @Override
    public void onStop( ) {
        // Cleanup runs before the base onStop.
        m_contractClarificationUILogic.cleanUp();

        super.onStop( );
    }

    @Override
    public int rootLayoutId() {
        return R.layout.crypto_inline_icon_dialog;
    }

    public final String m_contractClarificationType;
    public final ContractClarificationUILogic m_contractClarificationUILogic;
}
