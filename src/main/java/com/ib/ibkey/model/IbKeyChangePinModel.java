/*
 * Changes the key PIN. submitPinChange starts the transaction and a ChangePinAction thread, whose
 * callback stores an ActionResult and posts its delivery to the UI thread. The result waits in
 * m_pinChangeResult until a listener is set and is handed over once, so a listener set after
 * completion still receives it. A successful change also forces a server report with the new PIN.
 */
package com.ib.ibkey.model;

import AlvoVik.BasicBinaryCallback;
import AlvoVik.IBKey;
import AlvoVik.KeyCallbackError;

import com.ib.factory.EncryptedStringParam;
import com.ib.ibkey.model.changepin.IIbKeyPinChangeCallback;
import com.ib.utils.NamedRunnable;

import java.util.concurrent.atomic.AtomicReference;

public class IbKeyChangePinModel extends IbKeyBaseTransactionModel {

    public IIbKeyPinChangeCallback m_pinChangeListener;
    public AtomicReference<ActionResult> m_pinChangeResult = new AtomicReference<>();
    /**
     * Registered once at class load. Being static, it is ready when the base constructor calls
     * logPrefix().
     */
    public static String TYPE = registerType("CHP");

    @Override
    public String logPrefix() {
        return TYPE;
    }

    public IbKeyChangePinModel(IbKeyMainModel mainModel, String transactionId) {
        super(mainModel, transactionId);
    }

    public void submitPinChange(String userName, String password, String currentPin, String newPin)
    {
	    start();
	    // The action is started directly, not through startAction, so the running-action slot does
	    // not track it, and repeated submits can run concurrently.
	    new ChangePinAction(ibKey(), userName, password, currentPin, newPin).start();
    }

	/**
	 * A non-null listener is notified at once and receives whatever result is pending, or null
	 * when none is, so listeners must accept a null result.
	 */
	public void setPinChangeCallback(IIbKeyPinChangeCallback pinChangeListener)
	{
		m_pinChangeListener = pinChangeListener;
		if (m_pinChangeListener != null) {
			notifyChangePinResultResult();
		}
	}
	
	/**
	 * Without a listener the result stays stored, for the next setPinChangeCallback to deliver;
	 * the skip is logged only when a result is waiting.
	 */
	public final void notifyChangePinResultResult()
	{
		IIbKeyPinChangeCallback listener = m_pinChangeListener;
		if (listener != null) {
			// set it back to null to avoid calling listener twice
			listener.onPinChangeResult(m_pinChangeResult.getAndSet(null));
		}
		else if(m_pinChangeResult.get() != null) {
            LOG.log("notifyChangePinResultResult skipped due to missing listener" + transactionId());
        }
	}

    public class ChangePinAction extends BaseIbKeyAction
	{
		/**
		 * The user name, password and both PINs are held in these holders from construction and
		 * read back with get() only when changePIN is called.
		 */
		public final EncryptedStringParam m_userName = new EncryptedStringParam();
		public final EncryptedStringParam m_password = new EncryptedStringParam();
		public final EncryptedStringParam m_currentPin = new EncryptedStringParam();
		public final EncryptedStringParam m_newPin = new EncryptedStringParam();
        public ChangePinAction(IBKey activator, String userName, String password, String currentPin, String newPin)
        {
            super("ChangePinAction", activator);
            m_userName.set(userName);
            m_password.set(password);
            m_currentPin.set(currentPin);
            m_newPin.set(newPin);
        }

        @Override
        public void onSuccess() {
        }

        @Override
        public final NamedRunnable notifyTask() {
            return new NamedRunnable("ChangePinAction notify") {
                @Override
                public void run() {
                    notifyChangePinResultResult();
                }
            };
        }

        @Override
		public void run(IBKey activator)
		{
			LOG.log("ChangePinAction started", true);
			activator.changePIN(moreLogs(), m_userName.get(), m_password.get(),
                    m_currentPin.get(), m_newPin.get(), new BasicBinaryCallback() {
                        @Override
                        public void success(boolean result) {
                            LOG.log("ChangePinAction success() result=" + result, true);
                            finishWithResult(new ActionResult());
                            // The forced report runs after the result is posted, on this
                            // callback's thread, or on a new thread when that is the UI thread.
                            reportToServerImmediately(m_newPin.get(), LOG);
                        }

                        @Override
                        public void fail(KeyCallbackError error) {
                            LOG.log("ChangePinAction fail() error=" + error, true);
                            finishWithResult(new ActionResult(error));
                        }

                        private void finishWithResult(ActionResult result) {
                            m_pinChangeResult.set(result);
                            notifyListener();
                        }
                    });
		}		
	}
}
