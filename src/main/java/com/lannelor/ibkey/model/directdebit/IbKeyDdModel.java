/*
 * Holds the direct-debit state for one model instance: registered listeners, plus the latest
 * result of each of four actions in AtomicReferences. Each request method builds an action whose
 * ICallback stores that action's result in its reference, then fans it out through the matching
 * notify method to every listener. addCallback immediately replays all four stored values, which
 * may be null, to a new listener. The authorize/deny result is cleared as it is fanned out, while
 * the others stay and are replayed. destroy defers to the base class only when no listeners
 * remain.
 */
package com.lannelor.ibkey.model.directdebit;

import AlvoVik.KeyCallbackError;

import android.util.ArraySet;

import com.lannelor.ibkey.model.depositcheck.IbKeyCheckDetailsByIdGetterAction;
import com.lannelor.ibkey.model.depositcheck.IbKeyCheckDetailsByIdGetterAction.GetCheckDetailsResult;
import com.lannelor.ibkey.model.directdebit.IbKeyDdAuthorizeDenyRequestAction.AuthDenyRequestResult;
import com.lannelor.ibkey.model.directdebit.IbKeyDdGetRequestByIdAction.GetRequestResult;
import com.lannelor.ibkey.model.directdebit.IbKeyDdGetRequestsAction.GetRequestsResult;
import com.connection.util.BaseLog;
import com.ib.factory.EncryptedStringParam;
import com.ib.ibkey.BaseIbKeyError;
import com.ib.ibkey.model.IbKeyBaseTransactionModel;
import com.ib.ibkey.model.IbKeyMainModel;

import java.util.concurrent.atomic.AtomicReference;

public class IbKeyDdModel extends IbKeyBaseTransactionModel
{	public static String TYPE = registerType("DD");
	
  	/**
  	 * Listeners are kept in a set, so adding the same one twice keeps a single entry.
  	 */
  	public final ArraySet<IIbKeyDirectDebitCallback> m_callbacks = new ArraySet<>(2);
  	/**
  	 * These references are untyped. Readers cast to the matching result class in addCallback and
  	 * the notify methods.
  	 */
  	public AtomicReference m_getRequestsResult = new AtomicReference<>();
  	public AtomicReference m_getRequestByIdResult = new AtomicReference<>();
  	public AtomicReference m_getCheckByIdResult = new AtomicReference<>();
  	public AtomicReference m_authDenyRequest = new AtomicReference<>();
	

/*
 *	public
 */
	public IbKeyDdModel(IbKeyMainModel master, String instanceID)
  	{	super(master, instanceID);
  	}

	/**
	 * The loop walks a copy of the other model's listeners, so unBind and bind can change that set
	 * without disturbing the iteration.
	 */
	public void takeOverCallbacks(IbKeyDdModel them)
	{	ArraySet<IIbKeyDirectDebitCallback> theirCallbacks = new ArraySet<>(them.m_callbacks);
		for(IIbKeyDirectDebitCallback callback : theirCallbacks)
		{	callback.unBind();
			callback.bind();
		}
	}

	/**
	 * While any listener is still registered, destroy does nothing.
	 */
	@Override
	public void destroy()
	{	if(m_callbacks.isEmpty())
			super.destroy();
	}

	public void addCallback(IIbKeyDirectDebitCallback cb)
	{	m_callbacks.add(cb);
		// Values are replayed as stored, so a new listener gets null for any action that has no
		// result yet or whose result was cleared.
		cb.onGetRequestsResult((GetRequestsResult) m_getRequestsResult.get());
		cb.onGetRequestByIdResult((GetRequestResult) m_getRequestByIdResult.get());
		cb.onGetCheckByIdResult((GetCheckDetailsResult) m_getCheckByIdResult.get());
		// This is normally null, because notifyAuthDenyRequestResult clears it as it delivers.
		cb.onAuthorizeDenyRequestResult((AuthDenyRequestResult) m_authDenyRequest.get());
	}
	
  	public void removeCallback(IIbKeyDirectDebitCallback cb)
  	{	m_callbacks.remove(cb);
    }
  	
	/**
	 * start is called only when a password is given, so a cached fetch without one skips it. The
	 * previous list result is not cleared here and stays available to new listeners until
	 * replaced.
	 */
	public boolean getRequests(final int dDSearchFilter, final int count, EncryptedStringParam password)
	{	if(password != null)
			start();

		return startAction(new IbKeyDdGetRequestsAction(ibKey(), dDSearchFilter, count, password, this, new IbKeyDdGetRequestsAction.ICallback()
		{	@Override public String getLogPrefix() { return IbKeyDdModel.this.logPrefix(); }
			@Override public void setResult(GetRequestsResult result) { m_getRequestsResult.set(result); }
			@Override public void notifyResult() { notifyGetRequestsResult(); }
			// Every action's callback reports through reportToServerOnModelDestroy with false.
			@Override public void reportToServer(String pw) { reportToServerOnModelDestroy(pw, false); }
		}));
	}
  	
	public boolean getRequestById(long requestID, EncryptedStringParam password)
	{	if(password != null)
			start();

		IbKeyDdGetRequestByIdAction action = new IbKeyDdGetRequestByIdAction(ibKey(), requestID, password, this, new IbKeyDdGetRequestByIdAction.ICallback()
		{	@Override public String getLogPrefix() { return IbKeyDdModel.this.logPrefix(); }
			@Override public void setResult(GetRequestResult result) { m_getRequestByIdResult.set(result); }
			@Override public void notifyResult() { notifyGetRequestByIdResult(); }
			@Override public void reportToServer(String pw) { reportToServerOnModelDestroy(pw, false); }
		});
        
		// The old by-id result is cleared after the action is built but before it starts.
		// Listeners added in between then get null rather than a stale request.
		m_getRequestByIdResult.set(null);
		return startAction(action);
	}
	
	/**
	 * Unlike the other request methods, this one calls start whether or not a password is given.
	 */
	public boolean authorizeDenyRequest(boolean authorize, IbKeyDdRequest request, EncryptedStringParam password)
	{	start();
		
		return startAction(new IbKeyDdAuthorizeDenyRequestAction(ibKey(), authorize, request, password, this, new IbKeyDdAuthorizeDenyRequestAction.ICallback()
		{	@Override public String getLogPrefix() { return IbKeyDdModel.this.logPrefix(); }
			@Override public void setResult(AuthDenyRequestResult result) { m_authDenyRequest.set(result); }
			@Override public void notifyResult() { notifyAuthDenyRequestResult(); }
			@Override public void reportToServer(String pw) { reportToServerOnModelDestroy(pw, false); }
		}));
	}
	
	public boolean getCheckById(long checkID, EncryptedStringParam password)
	{	if(password != null)
			start();

        IbKeyCheckDetailsByIdGetterAction action = new IbKeyCheckDetailsByIdGetterAction(ibKey(), checkID, password, this, new IbKeyCheckDetailsByIdGetterAction.ICallback()
		{	@Override public String getLogPrefix() { return IbKeyDdModel.this.logPrefix(); }
			@Override public void setResult(IbKeyCheckDetailsByIdGetterAction.GetCheckDetailsResult result) { m_getCheckByIdResult.set(result); }
			@Override public void notifyResult() { notifyGetCheckByIdResult(); }
			@Override public void reportToServer(String pw) { reportToServerOnModelDestroy(pw, false); }
		});
        
		// Cleared for the same reason as the by-id request result: no stale check details reach
		// listeners added while the lookup runs.
		m_getCheckByIdResult.set(null);
		return startAction(action);
	}
	
    /**
     * Reads the URL straight from IBKey, passing the extended-logging flag. No action or stored
     * result is involved.
     */
    public String getAccountManagementUrl()
    {   return ibKey().getAccountManagementURL(BaseLog.extLogEnabled());
    }


	  	
 /*
  * notify
  */	
 	public final void notifyGetRequestsResult()
   {	final GetRequestsResult result = (GetRequestsResult)m_getRequestsResult.get();
    	for(IIbKeyDirectDebitCallback cb : m_callbacks)
			cb.onGetRequestsResult(result);
    }
 	
 	public final void notifyGetRequestByIdResult()
   {	final GetRequestResult result = (GetRequestResult)m_getRequestByIdResult.get();
    	for(IIbKeyDirectDebitCallback cb : m_callbacks)
			cb.onGetRequestByIdResult(result);
    }
 	
 	public final void notifyGetCheckByIdResult()
    {	final IbKeyCheckDetailsByIdGetterAction.GetCheckDetailsResult result = (IbKeyCheckDetailsByIdGetterAction.GetCheckDetailsResult)m_getCheckByIdResult.get();
    	for(IIbKeyDirectDebitCallback cb : m_callbacks)
			cb.onGetCheckByIdResult(result);
    }
 	
 	public final void notifyAuthDenyRequestResult()
   {	final AuthDenyRequestResult result = (AuthDenyRequestResult)m_authDenyRequest.getAndSet(null);
    	for(IIbKeyDirectDebitCallback cb : m_callbacks)
			cb.onAuthorizeDenyRequestResult(result);
    }

/*
 * IbKeyBaseTransactionModel
 */
   @Override
   public String logPrefix() { return TYPE;	}
	
/*
 * interface
 */
	public interface IIbKeyDirectDebitCallback
	{	public void onGetRequestsResult(GetRequestsResult result);
		public void onGetRequestByIdResult(GetRequestResult result);
		public void onGetCheckByIdResult(GetCheckDetailsResult result);
		public void onAuthorizeDenyRequestResult(AuthDenyRequestResult result);
		public void bind();
		public void unBind();
	}
	   
/*
 * class
 */   
	public abstract static class DdActionResult extends ActionResult 
	{	public DdActionResult() { }
		public DdActionResult(KeyCallbackError ibKeyError) { super(ibKeyError); }
		/**
		 * True only when an error exists and its code is DIRECT_DEBIT_NO_EXISTING_SESSION. A
		 * successful result, with no error, gives false.
		 */
		public boolean isSessionError()
		{	BaseIbKeyError error = error();
    		
			return error != null && error.getKeyCallbackError() == KeyCallbackError.DIRECT_DEBIT_NO_EXISTING_SESSION;
		}
	}
}
