/*
 * Drives the close-currency flow for a bottom sheet fragment: it picks a start mode, loads base
 * currency data or sends a preview request, handles replies through one command and pushes results
 * to the fragment. onSubscribe calls initScreenDisplayMode and then starts the preview request
 * state or the base currency loading state. Replies reach CloseCurrencyCommand.ok, which either
 * stores a CloseCurrencyPreviewResponse, starts flag downloads and refreshes the sheet, or stores
 * a prompt and shows a confirmation dialog. The user's answer goes back as a
 * CloseCashPromptMessage, either from sendSubmit or sendCancel or from the dialog listener.
 * onUnsubscribe drops the pending command and resets the cached state, so the next subscribe
 * computes the mode again.
 */
package com.lannelor.activity.beltevia;

import android.app.Activity;
import android.app.Dialog;

import melrelia.ICloseCurrencyCommand;

import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.activity.beltevia.BaseCloseCurrencyBottomSheetFragment.ScreenDisplayMode;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.base.StatefullSubscription;
import com.lannelor.shared.activity.orders.BaseConfirmationDialogData;
import com.lannelor.shared.app.AWorker;
import com.lannelor.shared.beltevia.FlagImageLoader;
import com.lannelor.shared.msg.ButtonMessage;
import com.lannelor.shared.msg.Suppressible;
import com.connection.util.BaseUtils;

import command.BaseOkFailCommand;

import contract.PromptMessage;

import control.Control;

import beltevia.AvailableCurrenciesDataManager;

import java.util.List;

import messages.BaseMessage;
import messages.MessageProxy;
import messages.tags.FixTags;

import ixrivik.BaseRemoteFileDownloader;

import utils.S;

public class CloseCurrencySubscription extends StatefullSubscription{

    /**
     * This one instance receives every reply to the preview request sent in
     * transmitCloseCurrencyPreviewMessage and is unset on unsubscribe.
     */
    public CloseCurrencyCommand m_command = new CloseCurrencyCommand();

    public CloseCashPromptMessage m_promptMessage;
    /**
     * Id of the last preview request sent, kept so onUnsubscribe can remove its pending command.
     */
    public String m_requestId;
    public CloseCurrencyPreviewResponse m_response;
    public List m_symbols;
    public String m_orderOrigin;
    public long m_manualOrderTime;
    public long m_manualOrderCancelTime;

    public ScreenDisplayMode m_screenDisplayMode = ScreenDisplayMode.NULL;

    /**
     * Builds the preview from the values given to init; the command clears this state when the
     * 'R'/'B' preview reply arrives.
     */
    public BaseState m_previewRequestState = new BaseState(false) {
        @Override
        public void actionImpl() {
            transmitCloseCurrencyPreviewMessage(CloseCurrencyPreviewMessage.createMessage(
                    m_symbols, m_orderOrigin, m_manualOrderTime, m_manualOrderCancelTime));
        }
    };

    /**
     * Returns no dialog when there is no activity or no stored prompt, for example after the
     * listener has cleared m_promptMessage.
     */
    public DialogState m_dialogState = new DialogState() {
        @Override
        public Dialog createDialog() {
            Activity activity = activity();
            CloseCashPromptMessage promptMessage = m_promptMessage;
            return activity == null || promptMessage == null
                    ? null
                    : new CloseCashPromptDialogData(promptMessage).createDialog(activity, 146, false);
        }
    };

    /**
     * The callback clears this state on both done and fail, so a failed lookup still moves on to
     * the warning.
     */
    public BaseState m_baseCurrencyLoadingState = new BaseState(false) {
        @Override
        public void actionImpl() { getOrRequestBaseCurrency(); }
    };

    /**
     * Each finished flag download redraws the sheet from the stored response with isFullyLoaded
     * false.
     */
    public final BaseRemoteFileDownloader.IRemoteFileDownloadCallback m_imageCallback = new BaseRemoteFileDownloader.IRemoteFileDownloadCallback() {
        @Override
        public void onNewFile(String s, String s2) {updateBottomSheetFromPreviewResponse(false);}
    };

    public CloseCurrencySubscription(BaseSubscription.SubscriptionKey key, List symbols, String origin, long manualOrderTime, long manualOrderCancelTime){
        super(key);
        init(symbols, origin, manualOrderTime, manualOrderCancelTime);
    }

    @Override
    public BaseCloseCurrencyBottomSheetFragment fragment() {
        return (BaseCloseCurrencyBottomSheetFragment) super.fragment();
    }

    /**
     * The mode is left as it is here unless it is NULL, so calling init again changes the request
     * inputs but not a mode already chosen.
     */
    public void init(List symbols, String origin, long manualOrderTime, long manualOrderCancelTime){
        m_symbols = symbols;
        m_orderOrigin = origin;
        m_manualOrderTime = manualOrderTime;
        m_manualOrderCancelTime = manualOrderCancelTime;
        initScreenDisplayMode();
    }

    /**
     * Runs only while the mode is NULL. If dialog 144 is hidden and always-warn is not allowed, it
     * goes straight to the preview; otherwise it shows the warning when the base currency is
     * known, or loads the base currency first.
     */
    public final void initScreenDisplayMode(){
        if (ScreenDisplayMode.isNull(m_screenDisplayMode)){
            if (Suppressible.getDialogHidden(144) && !Control.instance().allowedFeatures().allowAlwaysWarn())
                m_screenDisplayMode = ScreenDisplayMode.LOAD_PREVIEW;
            else if (AvailableCurrenciesDataManager.INSTANCE.hasBaseCurrency())
                m_screenDisplayMode = ScreenDisplayMode.SHOW_WARNING;
            else m_screenDisplayMode = ScreenDisplayMode.LOAD_BASE_CURRENCY;
        }
    }

    @Override
    public void onSubscribe() {
        initScreenDisplayMode();
        // SHOW_WARNING starts no request here.
        if (m_screenDisplayMode == ScreenDisplayMode.LOAD_PREVIEW)
            m_previewRequestState.startAction();
        else if (m_screenDisplayMode == ScreenDisplayMode.LOAD_BASE_CURRENCY)
            m_baseCurrencyLoadingState.startAction();
    }

    @Override
    public void onUnsubscribe() {
        // The command is removed by request id before that id is cleared; in the reverse order,
        // the removal would get null.
        Control.instance().removeCommand(m_requestId);
        m_requestId = null;
        Control.instance().unsetCommand(m_command);
        m_response = null;
        m_promptMessage = null;
        m_screenDisplayMode = ScreenDisplayMode.NULL;
    }

    @Override
    public void preBind(IBaseFragment fragment) {
        // The callback is registered before the refresh so that downloads finishing after bind
        // redraw the sheet; the refresh may pass a null response when none has arrived yet.
        FlagImageLoader.instance().registerCallback(m_imageCallback);
        updateBottomSheetFromPreviewResponse(false);
    }

    @Override
    public void postUnbind(IBaseFragment fragment) {
        FlagImageLoader.instance().unregisterCallback(m_imageCallback);
    }

    public void getOrRequestBaseCurrency() {
        AvailableCurrenciesDataManager.INSTANCE.getOrRequestAvailableCurrenciesForBaseCurrency(new AvailableCurrenciesDataManager.AvailableCurrencyCallback() {
            @Override
            public void done(Object symbols) {
                clearStateSync(m_baseCurrencyLoadingState);
                showInitialWarningInBottomSheet();
            }

            @Override
            public void fail(String reason) {
                clearStateSync(m_baseCurrencyLoadingState);
                showInitialWarningInBottomSheet();
                // On failure the warning is still shown so the sheet does not stay in its loading
                // mode, and the reason is logged.
                S.err("Could not get base currency: " + reason);
            }
        });
    }

    public void requestPreview(){
        m_previewRequestState.startAction();
    }

    public void transmitCloseCurrencyPreviewMessage(BaseMessage message){
        // The id is stored before sending so that onUnsubscribe can cancel the request even if no
        // reply comes.
        m_requestId = message.requestId();
        Control.instance().sendMessage(message, m_command);
    }

    public void sendSubmit(){
        sendPromptResponse(true);
    }

    public void sendCancel(){
        sendPromptResponse(false);
    }

    /**
     * Does nothing until a preview reply is stored; otherwise it answers with that reply's request
     * id and its submit or cancel option string, passing no command, so no reply is routed back
     * here.
     */
    public final void sendPromptResponse(boolean sunmit){
        if (m_response != null){
            CloseCashPromptMessage promptMessage = new CloseCashPromptMessage(
                    m_response.requestId(),
                    sunmit ? m_response.submitOption() : m_response.cancelOption()
            );
            Control.instance().sendMessage(promptMessage, null);
        }
    }

    public class CloseCashPromptDialogData extends BaseConfirmationDialogData{

        public CloseCashPromptDialogData(CloseCashPromptMessage promptMessage){
            super(promptMessage);
        }

        @Override
        public ButtonMessage.ISelectionListener createSelectionListener(final ButtonMessage dialog) {
            return new ButtonMessage.ISelectionListener() {
                @Override
                public void optionSelected(final String selection) {
                    // The dialog state and prompt are cleared first so the dialog is not rebuilt;
                    // the answer, including the selection and display status, is then sent from an
                    // AWorker task.
                    clearStateSync(m_dialogState);
                    m_promptMessage = null;
                    AWorker.instance().addTask(new Runnable() {
                        @Override
                        public void run() {
                            Control.instance().sendMessage(new CloseCashPromptMessage(
                                            requestId(), selection, calculateDisplayStatus(
                                            dialog)), null);
                        }
                    });
                }
            };
        }
    }

    public class CloseCurrencyCommand extends BaseOkFailCommand implements ICloseCurrencyCommand {
        @Override
        public void ok(MessageProxy proxy) {
            String msgType = proxy.tagValue(35);
            String subMsgType = FixTags.SUBMSG_TYPE.fromStream(proxy.idMap());

            // A 'CL'/'C' reply is reported to the fragment with a null reason, while fail passes
            // its reason through the same call.
            if (BaseUtils.equals("CL", msgType) && BaseUtils.equals("C", subMsgType)) {
                if (fragment() != null)
                    fragment().onOrderSubmittedResponse(null);
            } else if ("R".equals(msgType)){
                if ("B".equals(subMsgType)){
                    // The response is stored even if isValid would be false; the fragment gets the
                    // full refresh only after the flag downloads have been requested.
                    m_response = new CloseCurrencyPreviewResponse(proxy);
                    clearStateSync(m_previewRequestState);

                    for (CloseCurrencyPreviewResponse.CloseCurrencyPreviewRow row : (List<CloseCurrencyPreviewResponse.CloseCurrencyPreviewRow>) m_response.rows()) {
                        FlagImageLoader.instance().downloadImage(row.imgFrom());
                        FlagImageLoader.instance().downloadImage(row.imgTo());
                    }

                    updateBottomSheetFromPreviewResponse(true);
                } else if ("T".equals(subMsgType)) {
                    // The prompt is stored before the dialog state starts, because createDialog
                    // reads m_promptMessage; the start runs through tryToRunInUI.
                    m_promptMessage = new CloseCashPromptMessage(proxy);
                    tryToRunInUI(new Runnable() {
                        @Override
                        public void run() {
                            m_dialogState.startAction();
                        }
                    });
                }
            }
        }

        @Override
        public void fail(String reason) {
            if (fragment() != null)
                fragment().onOrderSubmittedResponse(reason);
        }
    }

    /**
     * Does nothing when no fragment is bound; preBind calls it again on the next bind, so the
     * stored response is shown then.
     */
    public final void updateBottomSheetFromPreviewResponse(boolean isFullyLoaded){
        if (fragment() != null)
            fragment().updateFromPreviewResponse(m_response, isFullyLoaded);
    }

    public final void showInitialWarningInBottomSheet(){
        if (fragment() != null)
            fragment().showInitialWarning();
    }

    public ScreenDisplayMode screenState() {
        return m_screenDisplayMode;
    }

    /**
     * A mode set here stays in place, because initScreenDisplayMode skips non-NULL modes until
     * onUnsubscribe resets it.
     */
    public void screenState(ScreenDisplayMode screenDisplayMode) {
        m_screenDisplayMode = screenDisplayMode;
    }

    /**
     * Used both for incoming prompts parsed from a message and for outgoing answers built from a
     * request id and the chosen option, optionally with a display status; every instance requires
     * encryption.
     */
    public static class CloseCashPromptMessage extends PromptMessage {
        public CloseCashPromptMessage(String requestIndex, String inReplyTo) {
            super(requestIndex, inReplyTo);}
        public CloseCashPromptMessage(MessageProxy messageProxy) {
            super(messageProxy);}
        public CloseCashPromptMessage(String requestIndex, String inReplyTo, int displayStatus) {
            super(requestIndex, inReplyTo, displayStatus);}
        @Override
        public boolean isEncryptRequired() {return true;}
    }

}
