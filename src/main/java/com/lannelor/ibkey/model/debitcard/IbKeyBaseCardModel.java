/*
 * Base for card transaction models; it runs three card actions (pre-authorizing a payment, locking
 * or unlocking a card, and querying the spendable amount) and delivers each outcome to one
 * registered listener. Each action stores its result in its own AtomicReference slot and then
 * calls the matching notify method, which hands the slot's value to the listener and clears it
 * with getAndSet(null). With no listener registered, the result stays in its slot and is delivered
 * when setCardPreAuthListener later registers one.
 */
package com.lannelor.ibkey.model.debitcard;

import com.ib.ibkey.model.IbKeyBaseTransactionModel;
import com.ib.ibkey.model.IbKeyMainModel;

import java.util.concurrent.atomic.AtomicReference;

public abstract class IbKeyBaseCardModel extends IbKeyBaseTransactionModel {
    public IIbKeyBaseCardModelCallback m_callback;
    /**
     * Raw references, each holding at most one pending result; the notify methods cast the value
     * back to its concrete result type.
     */
    public AtomicReference m_authorizeDebitCardResult = new AtomicReference<>();
    public AtomicReference m_disableResult = new AtomicReference<>();
    public AtomicReference m_howMuchCanISpendResult = new AtomicReference<>();

    public IbKeyBaseCardModel(IbKeyMainModel mainModel, String conversationID) {
        super(mainModel, conversationID);
    }

    public interface IIbKeyBaseCardModelCallback {
        void onAuthorizeDebitCardResult(PreauthorizeAction.PreAuthorizeResult res);
        void onDisableResult(DisableEnableCardAction.DisableEnableCardResult res);
        void onHowMuchCanISpendResult(HowMuchCanISpendAction.HowMuchCanISpendResult res);
    }

    /**
     * Registering a listener flushes all three slots at once, so the listener gets one call per
     * result kind, with null for kinds that have nothing pending. Passing null only detaches the
     * listener.
     */
    public void setCardPreAuthListener(final IIbKeyBaseCardModelCallback callback) {
        m_callback = callback;

        if (callback != null) {
            notifyAuthorizeDebitCardResult();
            notifyDisableResult();
            notifyHowMuchCanISpendResult();
        }
    }

    /**
     * m_callback is read once into a local so the check and the call use the same listener. With
     * no listener, the result is kept for later delivery and only a log line is written.
     */
    public final void notifyAuthorizeDebitCardResult() {
        IIbKeyBaseCardModelCallback cb = m_callback;
    
        if (cb != null) {
            cb.onAuthorizeDebitCardResult((PreauthorizeAction.PreAuthorizeResult)
                    m_authorizeDebitCardResult.getAndSet(null));
        } else if (m_authorizeDebitCardResult.get() != null) {
            LOG.log("notifyAuthorizeDebitCardResult skipped due to missing listener" + transactionId());
        }
    }
    
    /**
     * start() runs on the model before the action is created and started; the disable and amount
     * calls below follow the same order.
     */
    @SuppressWarnings("unused")
    public void authorizePayment(final String prn, final Payment payment, final String pin) {
        start();
    
        new PreauthorizeAction(ibKey(), prn, payment, pin, new PreauthorizeAction.ICallback() {
            
            @Override
            public String getLogPrefix() {
                return IbKeyBaseCardModel.this.logPrefix();
            }
            
            @Override
            public void reportToServer(String pin) {
                reportToServerIfNeeded(pin, LOG);
            }
            
            @Override
            public void setResult(PreauthorizeAction.PreAuthorizeResult res) {
                m_authorizeDebitCardResult.set(res);
            }
            
            @Override
            public void notifyResult() {
                notifyAuthorizeDebitCardResult();
            }
            
        }).start();
    }

    public final void notifyDisableResult() {
        IIbKeyBaseCardModelCallback cb = m_callback;
        if (cb != null) {
            cb.onDisableResult((DisableEnableCardAction.DisableEnableCardResult) m_disableResult.getAndSet(null));
        } else if (m_disableResult.get() != null) {
            LOG.log("notifyDisableResult skipped due to missing listener" + transactionId());
        }
    }

    /**
     * Empty hook for subclasses; disableCard's notifyResult calls it before notifyDisableResult
     * clears the slot.
     */
    public void onDisableResult(DisableEnableCardAction.DisableEnableCardResult disableEnableCardResult) {}

    @SuppressWarnings("unused")
    public void disableCard(final String prn, final String pin, final boolean disabled) {
        start();

        new DisableEnableCardAction(ibKey(), prn, pin, disabled, new DisableEnableCardAction.ICallback() {
            @Override
            public String getLogPrefix() {
                return IbKeyBaseCardModel.this.logPrefix();
            }

            @Override
            public void reportToServer(String pin) {
                reportToServerIfNeeded(pin, LOG);
            }

            @Override
            public void setResult(DisableEnableCardAction.DisableEnableCardResult res) {
                m_disableResult.set(res);
            }

            @Override
            public void notifyResult() {
                // Order matters here: get() leaves the result in place for the hook, and
                // notifyDisableResult then takes and clears it.
                onDisableResult((DisableEnableCardAction.DisableEnableCardResult) m_disableResult.get());
                notifyDisableResult();
            }
        }).start();
    }

    public final void notifyHowMuchCanISpendResult() {
        IIbKeyBaseCardModelCallback cb = m_callback;
        if (cb != null) {
            cb.onHowMuchCanISpendResult((HowMuchCanISpendAction.HowMuchCanISpendResult)
                    m_howMuchCanISpendResult.getAndSet(null));
        } else if (m_howMuchCanISpendResult.get() != null) {
            LOG.log("notifyHowMuchCanISpendResult skipped due to missing listener" + transactionId());
        }
    }

    @SuppressWarnings("unused")
    public void getHowMuchCanISpendAmount(final String prn, final String pin) {
        start();

        new HowMuchCanISpendAction(ibKey(), prn, pin, new HowMuchCanISpendAction.ICallback() {
            @Override
            public String getLogPrefix() {
                return IbKeyBaseCardModel.this.logPrefix();
            }

            @Override
            public void reportToServer(String pin) {
                // The other two actions report through reportToServerIfNeeded; this one uses
                // reportToServerOnModelDestroy with false.
                reportToServerOnModelDestroy(pin, false);
            }

            @Override
            public void setResult(HowMuchCanISpendAction.HowMuchCanISpendResult res) {
                m_howMuchCanISpendResult.set(res);
            }

            @Override
            public void notifyResult() {
                notifyHowMuchCanISpendResult();
            }
        }).start();
    }

    public IIbKeyBaseCardModelCallback getCardPreAuthListener() { return m_callback; }
}
