/*
 * Submits a scanned check for deposit by passing the PIN, target account, amount and the front and
 * back images to the key's checkScanSend. run builds a BasicCallback. Both its success and failure
 * branches go through finishWithResult, which stores an ActionResult on m_callback and then calls
 * notifyListener. notifyTask wraps m_callback.notifyResult in a named runnable. Only the success
 * branch passes the PIN on to reportToServer, after the result has been stored.
 */
package com.lannelor.ibkey.model.depositcheck;

import AlvoVik.BasicCallback;
import AlvoVik.IBKey;
import AlvoVik.KeyCallbackError;

import com.ib.factory.EncryptedStringParam;
import com.ib.factory.IbKeyModuleBridge;
import com.ib.factory.NamedLogger;
import com.ib.ibkey.model.IbKeyBaseTransactionModel;
import com.ib.utils.NamedRunnable;

public class IbKeyCheckDepositAction extends IbKeyBaseTransactionModel.BaseIbKeyAction2 {
	public final NamedLogger LOG;
	public final ICallback m_callback;
	public final EncryptedStringParam m_pin;
	public final String m_accountId;
	public final double m_amount;
	
	public final byte[] m_front;
	public final byte[] m_back;

	public IbKeyCheckDepositAction(IBKey key, EncryptedStringParam pin, String accountId, double amount, byte[] front, byte[] back, IbKeyBaseTransactionModel model, ICallback callback) {
		super("IbKeyCheckDepositAction", key, model);
		// getLogPrefix is called on the callback here, so a null callback throws a
		// NullPointerException during construction.
		LOG = new NamedLogger(callback.getLogPrefix()+" IBK:"); //$NON-NLS-1$
		m_callback = callback;
		m_pin = pin;
        m_accountId = accountId;
        m_amount = amount;
        m_front = front;
        m_back = back;
	}

	@Override
	public final NamedRunnable notifyTask() {
		return new NamedRunnable("IbKeyCheckDepositAction notify") { //$NON-NLS-1$
			@Override
			public void run() {
				m_callback.notifyResult();
			}
		};
	}	

	@Override
	public void run(IBKey key) {
		LOG.log("***"+"IbKeyCheckDepositAction"+" started***", true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// The extended-logging flag is read once, when run starts, and passed as the first
		// argument to checkScanSend.
		boolean extLog =IbKeyModuleBridge.factoryImpl().extLogEnabled();
		
		BasicCallback callback = new BasicCallback() {
			@Override
			public void success() {
				LOG.log("***"+"IbKeyCheckDepositAction"+" success***", true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				// The result is stored and listeners notified before the PIN is reported, so
				// reporting happens only after a successful send.
				finishWithResult(new IbKeyBaseTransactionModel.ActionResult());
				m_callback.reportToServer(m_pin.get());
			}

	        @Override
			public void fail(KeyCallbackError error) {
				LOG.err("***IbKeyCheckDepositAction failed*** error: "+error); //$NON-NLS-1$
				// A failure carries the key error inside the ActionResult, and nothing is reported
				// to the server.
				finishWithResult(new IbKeyBaseTransactionModel.ActionResult(error));
			}
		};
        key.checkScanSend(extLog, m_pin.get(), m_accountId, m_amount, m_front, m_back, callback);	
	}

	/**
	 * Both callback branches use this. The result is stored on the callback before notifyListener
	 * is called, so the stored value is already in place when listeners are told.
	 */
	public final void finishWithResult(IbKeyBaseTransactionModel.ActionResult result) {
		m_callback.setResult(result);
		notifyListener();		
	}

	public interface ICallback extends IbKeyBaseTransactionModel.IReportToServerOnSuccessCallback {
		void setResult(IbKeyBaseTransactionModel.ActionResult result);
		void notifyResult();
		String getLogPrefix();
	}	
}
