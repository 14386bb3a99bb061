/*
 * Subscription that sends one P&L computation request on subscribe and moves between a loading
 * state and a preview state. Starting the request enters loading, which turns on the fragment's
 * spinner. A response is stored in m_response and enters preview, which hands its data lines to
 * the fragment. preBind re-shows the preview when a fragment binds after the response has arrived.
 * A failure clears the state and asks the fragment to show the message and close.
 */
package com.lannelor.activity.contractdetails2;

import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.StatefullSubscription;
import com.lannelor.shared.i18n.L;

import contract.IPnlComputationProcessor;
import contract.PnlComputationCommand;
import contract.PnlComputationMessage;
import contract.PnlComputationResponse;

import control.Control;

import messages.BaseMessage;

import utils.S;

public class PnLComputationSubscription extends StatefullSubscription {

    public final AbstractState m_loadingState = new LoadingState();
    public final AbstractState m_previewState = new PnlComputingPreviewState();

    public PnlComputationResponse m_response;

    public String m_fieldId, m_conidExch, m_account;

    public PnLComputationSubscription(SubscriptionKey sk, String fieldId, String conidExch, String account) {
        super(sk);

        m_fieldId = fieldId;
        m_conidExch = conidExch;
        m_account = account;
    }

    @Override
    public void onSubscribe() {
        requestPnlExplanation(m_fieldId, m_conidExch, m_account);
    }

    @Override
    public PnLComputationBottomSheetFragment fragment() {
        return (PnLComputationBottomSheetFragment) super.fragment();
    }

    @Override
    public void preBind(IBaseFragment f) {
        // When a fragment binds after the response arrived but preview is not the current state,
        // preview is shown again so the new fragment gets the data.
        if (currentState() != m_previewState && m_response != null) {
            m_previewState.show();
        }
    }

    @Override
    public void onUnsubscribe() {}

    public final void requestPnlExplanation(String fieldId, String conidExch, String account) {
        // Loading starts before the message is sent, so the spinner is already up while the
        // request is pending.
        m_loadingState.startAction();

        BaseMessage request = PnlComputationMessage.createRequest(conidExch, fieldId, account);

        PnlComputationCommand cmd = new PnlComputationCommand(new IPnlComputationProcessor() {
            @Override
            public void onFail(String message) {
                S.err("Pnl computation request fail: " + message);

                // State is cleared before the fragment is told, so no loading state is left once
                // the sheet dismisses itself.
                clearStateSync(null);

                PnLComputationBottomSheetFragment f = fragment();
                // A null failure message is replaced with the localized "no items" text so the
                // toast never shows null.
                if (f != null) f.pnlComputationDisplayFailed(message == null ? L.getString(R.string.NO_ITEMS_TO_DISPLAY) : message);
            }

            @Override
            public void onComputationReceived(PnlComputationResponse pnlComputationResponse) {
                // Stored before preview starts because PnlComputingPreviewState.show() reads
                // m_response.
                m_response = pnlComputationResponse;
                m_previewState.startAction();
            }
        });
        Control.instance().sendMessage(request, cmd);
    }

    public class LoadingState extends AbstractState {

        public LoadingState() {
            super();
        }

        @Override
        public void doAction() {
        }

        @Override
        public void show() {
            loading(true);
        }

        @Override
        public void hide() {
            loading(false);
        }

        @Override
        public boolean needRecreate() {
            return true;
        }

        public final void loading(boolean on) {
            PnLComputationBottomSheetFragment f = fragment();
            if (f != null) f.loading(on);
        }
    }

    public class PnlComputingPreviewState extends AbstractState {

        public PnlComputingPreviewState() {
            super();
        }

        @Override
        public void doAction() {
        }

        @Override
        public void show() {
            PnLComputationBottomSheetFragment f = fragment();
            // Reached from onComputationReceived or preBind, both of which run only after
            // m_response has been set.
            if (f != null) f.displayPnlComputation(m_response.pnlComputationDataLines());
        }

        @Override
        public void hide() {
        }

        @Override
        public boolean needRecreate() {
            return true;
        }
    }
}
