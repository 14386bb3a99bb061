/*
 * Fetches one direct-debit request by id through the IBKey object and passes the outcome to its
 * owner through ICallback. run uses the cached lookup when no PIN is held and the PIN-based lookup
 * otherwise. Both lookups report to one callback. Its success and fail branches wrap the outcome
 * in GetRequestResult and store it through setResult, then call the base class's notifyListener.
 * notifyTask supplies a runnable that calls ICallback.notifyResult, and a successful PIN-based
 * lookup also passes the PIN to reportToServer.
 */
package com.lannelor.ibkey.model.directdebit;

import AlvoVik.DirectDebitsGetRequestCallback;
import AlvoVik.DirectDebitsRequest;
import AlvoVik.IBKey;
import AlvoVik.KeyCallbackError;

import com.connection.util.BaseLog;
import com.ib.factory.EncryptedStringParam;
import com.ib.factory.NamedLogger;
import com.ib.ibkey.model.IbKeyBaseTransactionModel;
import com.ib.utils.NamedRunnable;

public class IbKeyDdGetRequestByIdAction extends IbKeyBaseTransactionModel.BaseIbKeyAction2
{	public final NamedLogger LOG;
	public final ICallback m_callback;
	public final long m_requestId;
	/**
	 * Null means the cached lookup is used and nothing is reported to the server.
	 */
	public final EncryptedStringParam m_pin;

/*
 * public
 */
	public IbKeyDdGetRequestByIdAction(IBKey ibKey, long requestId, EncryptedStringParam pin, IbKeyBaseTransactionModel model, ICallback callback)
	{	super("IbKeyDdGetRequestByIdAction", ibKey, model);
		
		// The log prefix comes from the owner's callback, so the callback must be non-null when
		// the action is built.
		LOG = new NamedLogger(callback.getLogPrefix() + " IBK:");
		m_callback = callback;
		m_requestId = requestId;
		m_pin = pin;
	}
	
/*
 * notify
 */
	@Override
	public NamedRunnable notifyTask()
	{	return new NamedRunnable("IbKeyDdGetRequestByIdAction notify")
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
	{  	LOG.log("***directDebitsGetRequestById() started " + (m_pin == null ? "without pin" : "with pin"), true);
  	
	  	// Both branches store the result before logging, so the owner is notified even if logging
	  	// fails afterwards.
	  	final DirectDebitsGetRequestCallback callback = new DirectDebitsGetRequestCallback() 
	  	{	@Override public void success(DirectDebitsRequest dDReq) 
    	    {	finishWithResult(new GetRequestResult(dDReq));
				LOG.log("***directDebitsGetRequestById() success " + (m_pin == null ? "without" : "with") + " pin", true);
    		
				// Only the PIN-based path reports to the server, and only after a success.
				if(m_pin != null)
					m_callback.reportToServer(m_pin.get());
    	    }

    	    @Override public void fail(KeyCallbackError error) 
    	    {	finishWithResult(new GetRequestResult(error));
  	  			LOG.err("***directDebitsGetRequestById() fail" + (m_pin == null ? "without" : "with") + " pin; error = " + error);
    	    }
    	};
    
    	// With no PIN, the cached variant is called without a PIN argument. Otherwise the PIN's
    	// string value is passed along with the request id.
    	if(m_pin == null)
    		ibKey.directDebitsGetRequestByIdCached(BaseLog.extLogEnabled(), m_requestId, callback);
		else
			ibKey.directDebitsGetRequestById(BaseLog.extLogEnabled(), m_pin.get(), m_requestId, callback);    		
  	}

/*
 * result
 */
	public final void finishWithResult(GetRequestResult result)
	{	m_callback.setResult(result);
		// The result is handed to the owner before notifyListener runs, so anything notified can
		// already read it.
		notifyListener();
	}
	

/*
 * interface
 */
	public interface ICallback extends IbKeyBaseTransactionModel.IReportToServerOnSuccessCallback
	{	public String getLogPrefix();
		public void setResult(GetRequestResult result);
		public void notifyResult();
	}
	
	
/*
 * class
 */
    public static class GetRequestResult extends IbKeyDdModel.DdActionResult
    {	public final DirectDebitsRequest m_request;
    	public GetRequestResult(DirectDebitsRequest request) { m_request = request; }
    	/**
    	 * A failed lookup keeps the error and leaves the request null, so getRawRequest returns
    	 * null on failure.
    	 */
    	public GetRequestResult(KeyCallbackError error) { super(error); m_request = null; }
    	public DirectDebitsRequest getRawRequest() { return m_request; }
    }
}
