/*
 * Fetches the details and the front and back images of a check scan by request id. When a PIN is
 * present, run calls checkScanDetailsById; when the PIN is null, it calls
 * checkScanDetailsByIdCached. Either outcome is wrapped in a GetCheckDetailsResult and handed to
 * finishWithResult, which stores it on m_callback and then calls notifyListener. notifyTask wraps
 * m_callback.notifyResult. The PIN goes to reportToServer only after a success on the PIN path.
 */
package com.lannelor.ibkey.model.depositcheck;

import AlvoVik.CheckScanDetails;
import AlvoVik.CheckScanDetailsCallback;
import AlvoVik.IBKey;
import AlvoVik.KeyCallbackError;

import com.lannelor.ibkey.model.directdebit.IbKeyDdModel;
import com.connection.util.BaseLog;
import com.ib.factory.EncryptedStringParam;
import com.ib.factory.NamedLogger;
import com.ib.ibkey.model.IbKeyBaseTransactionModel;
import com.ib.utils.NamedRunnable;

public class IbKeyCheckDetailsByIdGetterAction extends IbKeyBaseTransactionModel.BaseIbKeyAction2 {
	public final NamedLogger LOG;
	public final ICallback m_callback;
	public final long m_requestId;
	/**
	 * May be null. A null PIN selects the cached lookup and skips reporting to the server.
	 */
	public final EncryptedStringParam m_pin;

	public IbKeyCheckDetailsByIdGetterAction(IBKey key, long requestId, EncryptedStringParam pin, IbKeyBaseTransactionModel model, ICallback callback) {
		super("IbKeyCheckDetailsByIdGetterAction", key, model); //$NON-NLS-1$
		LOG = new NamedLogger(callback.getLogPrefix()+" IBK:"); //$NON-NLS-1$
		m_callback = callback;
		m_requestId = requestId;
		m_pin = pin;
	}
	
	@Override
	public NamedRunnable notifyTask() {
		return new NamedRunnable("IbKeyCheckDetailsByIdGetterAction notify") { //$NON-NLS-1$
			@Override
			public void run() {
				m_callback.notifyResult();
			}
		};
	}	

	@Override
	public void run(IBKey key) {
		LOG.log("***IbKeyCheckDetailsByIdGetterAction is started "+(m_pin == null ? "without" : "with"), true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		CheckScanDetailsCallback callback = new CheckScanDetailsCallback() {
			@Override
			public void success(CheckScanDetails details, byte[] frontImage, byte[] backImage) {
				// The result is stored and listeners are notified before logging and before any
				// report to the server.
				finishWithResult(new GetCheckDetailsResult(details, frontImage, backImage));
				LOG.log("***IbKeyCheckDetailsByIdGetterAction is succeeded "+(m_pin == null ? "without" : "with"), true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				// The cached path has no PIN, so there is nothing to report.
				if (m_pin != null)
					m_callback.reportToServer(m_pin.get());
			}
			
			@Override
			public void fail(KeyCallbackError error) {
				// On failure the error is stored and nothing is reported.
				finishWithResult(new GetCheckDetailsResult(error));
				LOG.log("***IbKeyCheckDetailsByIdGetterAction is failed "+(m_pin == null ? "without" : "with"), true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		};
		// The PIN decides which key call is made; both pass the same request id and callback.
		if (m_pin == null)
		    key.checkScanDetailsByIdCached(BaseLog.extLogEnabled(), m_requestId, callback);
		else
		    key.checkScanDetailsById(BaseLog.extLogEnabled(), m_pin.get(), m_requestId, callback);
	}

	/**
	 * The result is set on the callback before notifyListener, so the stored value is in place by
	 * the time listeners are told.
	 */
	public final void finishWithResult(GetCheckDetailsResult result) {
		m_callback.setResult(result);
		notifyListener();		
	}
	
	/**
	 * On success it carries the scan details and both images. The error constructor sets all three
	 * to null and passes the error to the base result.
	 */
	public static class GetCheckDetailsResult extends IbKeyDdModel.DdActionResult {
        public final CheckScanDetails m_checkDetails;
        public final byte[] m_checkFront;
		public final byte[] m_checkBack;

		/**
		 * This constructor passes no error to the base, which runs its no-argument constructor.
		 */
		public GetCheckDetailsResult(CheckScanDetails checkDetails, byte[] checkFront, byte[] checkBack) {
			m_checkDetails = checkDetails;
			m_checkFront = checkFront;
			m_checkBack = checkBack;
		}
		
		public GetCheckDetailsResult(KeyCallbackError error) {
			super(error);
			m_checkDetails = null;
			m_checkFront = null;
			m_checkBack = null;
		}

		public byte[] getCheckBack() {
			return m_checkBack;
		}

		public byte[] getCheckFront() {
			return m_checkFront;
		}

		public CheckScanDetails getRawCheckDetails() {
			return m_checkDetails;
		}
	}

	public interface ICallback extends IbKeyBaseTransactionModel.IReportToServerOnSuccessCallback {
		void setResult(GetCheckDetailsResult result);
		void notifyResult();
		String getLogPrefix();
	}
}
