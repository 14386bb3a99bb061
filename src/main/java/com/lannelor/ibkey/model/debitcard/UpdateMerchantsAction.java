/*
 * Asks the key to refresh its merchant list and turns the outcome into an
 * UpdateMerchantsActionResult carrying a changed flag or an error. The key's callback stores the
 * result in an atomic reference and triggers notifyListener. The notify task later takes the
 * result out of the reference and passes it to the caller's IUpdateMerchantsCallback.
 */
package com.lannelor.ibkey.model.debitcard;

import AlvoVik.BasicBinaryCallback;
import AlvoVik.IBKey;
import AlvoVik.KeyCallbackError;

import com.ib.ibkey.model.IbKeyBaseTransactionModel;
import com.ib.ibkey.model.IbKeyMainModel;
import com.ib.utils.NamedRunnable;

import java.util.concurrent.atomic.AtomicReference;

import utils.NamedLogger;

public class   UpdateMerchantsAction  extends IbKeyBaseTransactionModel.BaseIbKeyAction {
    public static class UpdateMerchantsActionResult extends IbKeyBaseTransactionModel.ActionResult {
        /**
         * Taken from the key's success flag; false for error results.
         */
        public final boolean m_changed;

        public UpdateMerchantsActionResult(boolean changed) {
            m_changed = changed;
        }

        public UpdateMerchantsActionResult(KeyCallbackError error) {
            super(error);
            m_changed = false;
        }

        public boolean isChanged() {
            return m_changed;
        }
    }

    public interface IUpdateMerchantsCallback {
        void notifyUpdateMerchantsResult(UpdateMerchantsActionResult actionResult);
    }

    /**
     * Hands the result from the key callback to the notify task; holds at most one pending result.
     */
    public final AtomicReference m_result = new AtomicReference();
    public final IUpdateMerchantsCallback m_callback;
    public final NamedLogger LOG;

    //=========== constructor ============//

    public UpdateMerchantsAction(IBKey ibKey, String logPrefix, IUpdateMerchantsCallback callback) {
        super("UpdateMerchantsAction", ibKey);
        m_callback = callback;
        LOG = new NamedLogger(logPrefix + " IBK:");
    }

    //=========== override ============//

    @Override
    public NamedRunnable notifyTask() {
        return new NamedRunnable("UpdateMerchantsAction notify") {
            @Override
            public void run() {
                // getAndSet(null) clears the slot as it reads, so a second run of this task would
                // pass null.
                m_callback.notifyUpdateMerchantsResult((UpdateMerchantsActionResult) m_result.getAndSet(null));
            }
        };
    }

    @Override
    public void run(IBKey ibKey) {
        ibKey.updateMerchantList(IbKeyMainModel.moreLogs(), new BasicBinaryCallback() {
            @Override
            public void fail(KeyCallbackError error) {
                LOG.err("***updateMerchants() fail: " + error);
                notifyResult(new UpdateMerchantsActionResult(error));
            }

            @Override
            public void success(boolean result) {
                LOG.log("***updateMerchants() success!", true);
                // The boolean from the key is stored as the changed flag, which decides whether
                // the card model drops its cached merchants.
                notifyResult(new UpdateMerchantsActionResult(result));
            }

            private void notifyResult(UpdateMerchantsActionResult result){
                // Set before notifyListener so the notify task finds the result.
                m_result.set(result);
                notifyListener();
            }
        });
    }
}
