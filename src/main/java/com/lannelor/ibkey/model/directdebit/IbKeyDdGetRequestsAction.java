/*
 * Fetches the list of direct-debit accounts through the IBKey object and passes the outcome to its
 * owner through ICallback. run takes the cached call when no PIN is held and the PIN-based call
 * otherwise, passing the type mask and count either way. The shared callback turns success into a
 * GetRequestsResult, which wraps each raw account in IbKeyDdAccount and logs per-account sizes. It
 * turns failure into an error result. Either way the result goes to setResult and then to
 * notifyListener. A success with a PIN also sends the PIN to reportToServer.
 */
package com.lannelor.ibkey.model.directdebit;

import AlvoVik.DirectDebitsAccount;
import AlvoVik.DirectDebitsAccountCallback;
import AlvoVik.IBKey;
import AlvoVik.KeyCallbackError;

import com.connection.util.BaseLog;
import com.ib.factory.EncryptedStringParam;
import com.ib.factory.NamedLogger;
import com.ib.ibkey.model.IbKeyBaseTransactionModel;
import com.ib.utils.NamedRunnable;

public class IbKeyDdGetRequestsAction extends IbKeyBaseTransactionModel.BaseIbKeyAction2
{	public final NamedLogger LOG;
	public final ICallback m_callback;
	public final int m_types;
	public final int m_count;
	/**
	 * A null PIN selects the cached call and skips reporting to the server.
	 */
	public final EncryptedStringParam m_pin;

/*
 * public
 */
	public IbKeyDdGetRequestsAction(IBKey ibKey, int types, int count, EncryptedStringParam pin, IbKeyBaseTransactionModel model, ICallback callback)
	{	super("IbKeyDdGetRequestsAction", ibKey, model);
		
		LOG = new NamedLogger(callback.getLogPrefix() + " IBK:");
		m_callback = callback;
		m_types = types;
		m_count = count;
		m_pin = pin;
	}
	
/*
 * notify
 */
	@Override
	public NamedRunnable notifyTask()
	{	return new NamedRunnable("IbKeyDdGetRequestsAction notify")
		{	public void run()
			{	m_callback.notifyResult();
		    }
		};
	}
	

/*
 * implement BaseIbKeyAction2
 */
	@Override
	public void run(IBKey ibKey) 
	{  	LOG.log("***directDebitsGetTransactions() started " + (m_pin == null ? "without" : "with") + " pin count = " + m_count, true);
  	
	  	final DirectDebitsAccountCallback callback = new DirectDebitsAccountCallback() 
	  	{	@Override public void success(DirectDebitsAccount[] result) 
    	    {	finishWithResult(new GetRequestsResult(result, LOG));
				LOG.log("***directDebitsGetTransactions() success " + (m_pin == null ? "without" : "with") + " pin", true);
    		
				// Reporting happens only on the PIN-based path after a success.
				if(m_pin != null)
					m_callback.reportToServer(m_pin.get());
    	    }

    	    @Override public void fail(KeyCallbackError error) 
    	    {	finishWithResult(new GetRequestsResult(error));
  	  			LOG.err("***directDebitsGetTransactions() fail" + (m_pin == null ? "without" : "with") + " pin; error = " + error);
    	    }
    	};
    
    	// Both variants receive m_types, a fixed -1 and m_count in the same order. Only the PIN
    	// argument differs.
    	if(m_pin == null)
    		ibKey.directDebitsGetTransactionsCached(BaseLog.extLogEnabled(), m_types, -1, m_count, callback);
		else
			ibKey.directDebitsGetTransactions(BaseLog.extLogEnabled(), m_pin.get(), m_types, -1, m_count, callback);
    		
  	}

/*
 * result
 */
	public final void finishWithResult(GetRequestsResult result)
	{	m_callback.setResult(result);
		notifyListener();
	}
	

/*
 * interface
 */
	public interface ICallback extends IbKeyBaseTransactionModel.IReportToServerOnSuccessCallback
	{	public String getLogPrefix();
		public void setResult(GetRequestsResult result);
		public void notifyResult();
	}
	
/*
 * class
 */
    public static class GetRequestsResult extends IbKeyDdModel.DdActionResult
    {	public final IbKeyDdAccount[] m_accounts;
    	public GetRequestsResult(DirectDebitsAccount[] accounts, NamedLogger LOG)
    	{	m_accounts = new IbKeyDdAccount[accounts.length];
			StringBuilder sb = new StringBuilder();
			sb.append("accounts.length = ").append(accounts.length).append("; (requests,checks)/account = ");
    		for(int i = 0; i < m_accounts.length; i++)
    		{	final IbKeyDdAccount a = new IbKeyDdAccount(accounts[i]);
				m_accounts[i] = a;
    			// A null requests or checks array is logged as -1, so a missing array can be told
    			// apart from an empty one. For example, two accounts with 3 requests and null
    			// checks, then 0 requests and 1 check, log "3,-1; 0,1; " after the header.
    			sb.append(a.getRequests() != null ? a.getRequests().length : -1).append(',');
    			sb.append(a.getChecks() != null ? a.getChecks().length : -1).append("; ");
    		}

			LOG.log(sb.toString(), true);
    	}
    	
    	/**
    	 * On failure only the error is kept and m_accounts is null, so getRequests returns null.
    	 */
    	public GetRequestsResult(KeyCallbackError error) { super(error); m_accounts = null; }
    	public IbKeyDdAccount[] getRequests() { return m_accounts; }
    }
}
