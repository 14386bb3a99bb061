/*
 * Asks the key for the outcome of a submitted check scan through checkScanGetResult and turns each
 * reported outcome into a DepositResult. An inProgress report only calls notifyListener.
 * Completion with details, completion with scan errors, and failure each store a DepositResult
 * through finishWithResult before notifying. Unlike the other actions, this one takes no PIN, and
 * its ICallback has no server-report method.
 */
package com.lannelor.ibkey.model.depositcheck;

import AlvoVik.CheckScanDetails;
import AlvoVik.CheckScanError;
import AlvoVik.CheckScanResultCallback;
import AlvoVik.IBKey;
import AlvoVik.KeyCallbackError;

import com.ib.factory.IbKeyModuleBridge;
import com.ib.factory.NamedLogger;
import com.ib.ibkey.model.IbKeyBaseTransactionModel;
import com.ib.utils.NamedRunnable;

public class IbKeyCheckGetResultAction extends IbKeyBaseTransactionModel.BaseIbKeyAction2 {
	public final NamedLogger LOG;
	public final ICallback m_callback;

	public IbKeyCheckGetResultAction(IBKey key, IbKeyBaseTransactionModel model, ICallback callback) {
		super("IbKeyCheckGetResultAction", key, model);
		LOG = new NamedLogger(callback.getLogPrefix()+" IBK:"); //$NON-NLS-1$
		m_callback = callback;
	}

	@Override
	public final NamedRunnable notifyTask() {
		return new NamedRunnable("IbKeyCheckGetResultAction notify") { //$NON-NLS-1$
			@Override
			public void run() {
				m_callback.notifyResult();
			}
		};
	}	

	@Override
	public void run(IBKey key) {
		LOG.log("***"+"IbKeyCheckGetResultAction"+" started***", true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		
		key.checkScanGetResult(IbKeyModuleBridge.factoryImpl().extLogEnabled(), new CheckScanResultCallback() {

			@Override
			public void inProgress() {
				// An intermediate notification: no result is stored, so whatever result the
				// callback already holds stays unchanged.
				notifyListener();
			}

			@Override
			public void completed(CheckScanDetails details) {
				// The details are wrapped in an IbKeyCheckDetails with a null account.
				DepositResult checkDetails = new DepositResult(details);
				finishWithResult(checkDetails);
			}

			@Override
			public void completed(CheckScanError[] errors) {
				// The scan was rejected; the list of reasons is kept for
				// getLocalizedFailedReasons.
				finishWithResult(new DepositResult(errors));
			}

			@Override
			public void fail(KeyCallbackError error) {
				finishWithResult(new DepositResult(error));
			}
		});
			}

	public final void finishWithResult(DepositResult result) {
		m_callback.setResult(result);
		notifyListener();		
	}

	/**
	 * Each constructor fills at most one of m_details and m_failReasons. Only the key-error
	 * constructor passes an error to the base result.
	 */
	public static class DepositResult extends IbKeyBaseTransactionModel.ActionResult {
	    public final IbKeyCheckDetails m_details;
	    public final CheckScanError[] m_failReasons;

	    /**
	     * Maps each reason to its localizedDescription, keeping the order; two errors give a
	     * two-element array. It returns null when no fail reasons were stored, and an empty array
	     * stays empty.
	     */
	    public String[] getLocalizedFailedReasons() {
	    	if (m_failReasons != null) {
	    		String[] ret = new String[m_failReasons.length];
	    		for (int i = 0; i < ret.length; i++)
	    			ret[i] = m_failReasons[i].localizedDescription;
	    		return ret;
	    	}
	    	else
	    		return null;
	    }
	    
	    public DepositResult(CheckScanDetails details) {
	        this.m_details = new IbKeyCheckDetails(details, null);
	        this.m_failReasons = null;
	    }

	    public DepositResult(CheckScanError[] failReasons) {
	        this.m_details = null;
	        this.m_failReasons = failReasons;
	    }

	    public DepositResult(KeyCallbackError error) {
	        super(error);
	        this.m_details = null;
	        this.m_failReasons = null;
	    }
	    
	    public IbKeyCheckDetails getDetails() {
	    	return m_details;
	    }
	    
	}

	public interface ICallback {
		void setResult(DepositResult result);
		void notifyResult();
		String getLogPrefix();
	}	
}
