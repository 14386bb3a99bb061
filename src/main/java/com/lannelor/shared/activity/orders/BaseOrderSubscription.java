/*
 * Runs the order-submission states of a subscription: the transmit hourglass, server confirmation
 * prompts, post-submit warnings, failure messages with optional CQE resolution, and a background
 * order preview that fetches a cost report and turns it into a PDF. Each state is an inner class
 * tied to the outer subscription. Incoming events are queued on AWorker, where fields are set and
 * then setupCurrentState and notifyUI let the UI build or rebuild the matching dialog.
 * Confirmation answers go back through Control with the shared OrderSubmitProcessor. Warnings are
 * shown one at a time until none remain, and then the order is marked done or its failed state is
 * cleared. Subclasses supply the account, record, cost-impact request and the abstract lock and
 * status hooks.
 */
package com.lannelor.shared.activity.orders;

import account.Account;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;

import com.lannelor.shared.R;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.base.ChildSubscription;
import com.lannelor.shared.activity.base.ParentSubscription;
import com.lannelor.shared.activity.base.StatefullSubscription;
import com.lannelor.shared.app.AWorker;
import com.lannelor.shared.app.BaseTwsPlatform;
import com.lannelor.shared.app.LogoutManager;
import com.lannelor.shared.cqe.CqeCallback;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.msg.ButtonMessage;
import com.lannelor.shared.msg.CqeDialog;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import control.AbstractRecord;
import control.AllowedFeatures;
import control.Control;
import control.LogoutState;
import control.Record;

import cqe.CQEManager;
import cqe.CqeServiceResponse;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import messages.InvalidDataException;
import messages.tags.FixTags;

import orders.AbstractOrderData;
import orders.ConfirmOrderRequest;
import orders.CreateOrderRequest;
import orders.OrderRulesType;
import orders.OrderStatus;
import orders.OrderSubmitMessage;
import orders.preview.IOrderPreviewDataProcessor;
import orders.preview.OrderPreviewCommand;
import orders.preview.OrderPreviewMessage;

import org.json.JSONException;
import org.json.JSONObject;

import utils.ArString;
import utils.ICallback;
import utils.S;
import utils.StringUtils;

//##############################################################################
public abstract class BaseOrderSubscription extends ParentSubscription 
//##############################################################################
{
	/**
	 * Holds the report from the last cost-report preview. It is set to null when a real response
	 * fails, and it is read back through lastIbkrCostReport().
	 */
	public JSONObject m_lastIbkrCostReport;
	/**
	 * This class only stores and returns this flag; it is never read here to decide anything.
	 */
	public boolean m_shouldRequestIbkrEuCostReportAfterPermissionsChange;
	public final WarningState                  m_warningState                    = new WarningState();
	public final SyncMessageState              m_messageState                    = new SyncMessageState();
	/**
	 * Used for failure messages that may carry a CQE resolution panel; plain messages use
	 * m_messageState instead.
	 */
	public final OrderCqeMessageState          m_orderCqeMessageState            = new OrderCqeMessageState();
	public final TransmitConfirmationState     m_transmitConfirmation            = new TransmitConfirmationState();
	public final HourglassState                m_transmitState                   = new HourglassState(false);
	/**
	 * Given this subscription so its callbacks can reach it. The same instance is handed to every
	 * confirmation dialog, so answers and submits share one response path.
	 */
	public final OrderSubmitProcessor          m_orderSubmitProcessor            = new OrderSubmitProcessor(this);
	/**
	 * The runnable given to this hourglass drops the current state and refreshes the UI. Once the
	 * state has changed, the preview callback's currentState() check makes any late response be
	 * ignored.
	 */
	public final HourglassState                m_ibkrEuCostReportState           = new HourglassState(true, new Runnable() {
		@Override
		public void run() {
			m_ibkrEuCostReportState.clearCurrentState();
			notifyUI();
		}
	});

	//==========================================================================
	public class TransmitConfirmationState extends ButtonMessageState 
	//==========================================================================
	{
		/**
		 * Rebuilt for every confirmation request. createDialog dereferences it, so
		 * onShowConfirmation must have run before a dialog is created.
		 */
		public ConfirmationDialogData     m_confirmationDialogData;
		/**
		 * Set when a new request arrives so the UI builds a fresh dialog from the new data instead
		 * of reusing an open one. recreate() clears it.
		 */
		public boolean                    m_needRecreate;
		//----------------------------------------------------------------------
		@Override public void recreate()
		//----------------------------------------------------------------------
		{
			// Cleared before the rebuild so later UI passes do not rebuild again unless another
			// request comes in.
			m_needRecreate = false;
			super.recreate();
		}

		//----------------------------------------------------------------------
		@Override public Dialog createDialog()
		//----------------------------------------------------------------------
		{
			// Without an activity no dialog is built and null is returned.
			Activity activity = BaseOrderSubscription.this.activity(); if (activity == null) return null;
			// Passes the subscription and processor so the dialog's selection listener can start
			// the hourglass and send the answer.
			return m_confirmationDialogData.createDialog(BaseOrderSubscription.this, activity, m_orderSubmitProcessor, suppressed());
		}

		//----------------------------------------------------------------------
		@Override public int  getDialogId() { return 13; }
		//----------------------------------------------------------------------

		@Override public boolean needRecreate()
		{
			return m_needRecreate;
		}

		//----------------------------------------------------------------------
		public final void onShowConfirmation(final ConfirmOrderRequest req)
		//----------------------------------------------------------------------
		{
			// The dialog data, the state switch, the recreate flag and the UI refresh all happen
			// inside one AWorker task, not on the calling thread.
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					if (S.debugEnabled()) S.debug(StringUtils.concatAll("  msgId=", req.ids(), ", text: ", req.texts()));
					// Whether the server allows this prompt to be suppressed; it is passed on to
					// decide if the dialog offers a suppress button.
					boolean               addSuppressButton = req.hasSuppress();
					ArString options           = req.getOptions();
					if (S.debugEnabled()) S.debug(StringUtils.concatAll("   options: ", options));

					// Each new prompt starts unsuppressed, so a suppress choice made on an earlier
					// prompt does not carry over.
					suppressed(false);
					// The request id and order id are kept so the chosen option can be sent back
					// tied to the same request and order.
					m_confirmationDialogData = new ConfirmationDialogData(options.toStrArray(), req.ids(), req.texts(), req.headers(), req.requestID(), addSuppressButton, req.orderID(), req.advancedPrompt(), req.urls());

					// The state is switched first, then the recreate flag is set, then the UI is
					// notified, so the refresh already sees the new state and the rebuild request.
					setupCurrentState();
					m_needRecreate = true;
					notifyUI();
				}
			};

			AWorker.instance().addTask(runnable);
		}
	}

	//==========================================================================
	public static class ConfirmationDialogData extends BaseConfirmationDialogData
	//==========================================================================
	{
		/**
		 * Sent back in the ConfirmOrderRequest when the user picks an option.
		 */
		public final Long m_orderId;

		/**
		 * These stay null until createDialog fills them in; the selection listener dereferences
		 * them.
		 */
		public BaseOrderSubscription m_subscription;
		public OrderSubmitProcessor  m_orderSubmitProcessor;

		public ConfirmationDialogData(String[] options, List ids, List texts, List headers, String reqId, boolean addSuppress, Long orderId, boolean adv, List urls)
		{
			super(options, null, ids, texts, headers, reqId, addSuppress, adv, urls, true);
			m_orderId = orderId;
		}

		//----------------------------------------------------------------------
		public Dialog createDialog(BaseOrderSubscription s, Activity activity, OrderSubmitProcessor submitProc, boolean suppressed)
		//----------------------------------------------------------------------
		{
			// Stored before super.createDialog because the selection listener it creates reads
			// these fields when an option is chosen.
			m_subscription       = s;
			m_orderSubmitProcessor = submitProc;

			// The id 13 here matches TransmitConfirmationState.getDialogId().
			return super.createDialog(activity, 13, suppressed);
		}

		@Override
		public ButtonMessage.ISelectionListener createSelectionListener(final ButtonMessage dialog) 
		{
			return new ButtonMessage.ISelectionListener() {
				@Override public void optionSelected(String option) {
					// The transmit hourglass starts before the answer is sent, so the UI shows
					// progress while the server handles it.
					m_subscription.setInTransmitState();
					
					// Combines this prompt's request id and order id with the chosen option text
					// and a status computed from the dialog.
					ConfirmOrderRequest req = new ConfirmOrderRequest(requestId(), m_orderId, option, calculateDisplayStatus(dialog));
					// The shared processor receives the server's reply to the answer, just as it
					// does for the first submit.
					Control.instance().submitOrderQuestionConfirm(req, m_orderSubmitProcessor);
				}
			};
		}

	}

	//==========================================================================
	public class OrderCqeMessageState extends SyncMessageState
	//==========================================================================
	{
		/**
		 * The latest CQE response. It is kept so a dialog created later shows it too.
		 */
		public CqeServiceResponse m_response;
		public OrderFailResponse  m_failResponse;
		/**
		 * Set when the CQE request fails. A dialog built afterwards removes its loading indicator
		 * because of this flag.
		 */
		public boolean            m_cqeFailed;

		public void updateDialog(CqeServiceResponse response) {
			// The response is stored and also pushed to the open dialog, if one exists, so both
			// current and recreated dialogs show it.
			m_response = response;
			CqeDialog dialog = (CqeDialog) dialog();
			if (dialog != null) dialog.updateUi(response);
		}

		//----------------------------------------------------------------------
		public void showMessage(String msg, OrderFailResponse failResponse) {
			// Stored before showMessage because createMessageDialog reads it when the dialog is
			// built.
			m_failResponse = failResponse;
			showMessage(msg);
		}

		//----------------------------------------------------------------------
		@Override public void showMessage(String msg, Runnable action)
		//----------------------------------------------------------------------
		{
			// A new message starts with no CQE response and no failure, so results from a previous
			// message do not leak into the new dialog.
			m_response = null;
			m_cqeFailed = false;
			super.showMessage(msg, action);
		}

		public void onCqeFailed() {
			// Same pattern as updateDialog: the flag is kept for later dialogs and the open dialog
			// is updated now.
			m_cqeFailed = true;
			CqeDialog dialog = (CqeDialog) dialog();
			if (dialog != null) dialog.removeLoading();
		}

		//----------------------------------------------------------------------
		@Override public Dialog createMessageDialog(Activity activity, String msg, Runnable action)
		//----------------------------------------------------------------------
		{
			// Built from the stored fields, so a dialog recreated after the CQE result arrived
			// still shows that result.
			CqeDialog dialog = CqeDialog.createOrderFailCqeDialog(activity, msg, m_response, action, m_failResponse);
			if (m_cqeFailed) dialog.removeLoading();
			return dialog;
		}
	}

	//==========================================================================
	public class WarningState extends ButtonMessageState
	//==========================================================================
	{
		/**
		 * Keyed by warning id. Because this is a HashMap, warnings are shown in the map's
		 * iteration order, not the order they arrived in.
		 */
		public final   Map<String, OrderSubmitMessage.OrderWarning> m_warnings           = new HashMap<>();
		public         Long                                         m_orderId;
		public         Long                                         m_parentOrderId;
		public         String                                       m_orderStatus;
		/** map from warningId to related CQE callback */
		public final   Map                                   m_warningRelatedCqe = new HashMap();
		public         boolean                              m_needRecreate;

		//----------------------------------------------------------------------
		public final void onShowWarning(final Map warnings, final Long orderId, final Long parentOrderId, final String orderStatus)
		//----------------------------------------------------------------------
		{
			Runnable runnable = () -> {
				// Order ids and status are kept for onShowWarning(), which uses them once the last
				// warning is dismissed.
				m_orderStatus   = orderStatus;
				m_orderId       = orderId;
				m_parentOrderId = parentOrderId;

				// A new batch replaces the old one. CQE callbacks cached for earlier warnings are
				// dropped as well, so their results no longer reach a dialog.
				m_warnings.clear();
				m_warnings.putAll(warnings);
				m_warningRelatedCqe.clear();
				// A new batch starts unsuppressed.
				suppressed(false);
				setupCurrentState();
				notifyUI();
			};
			AWorker.instance().addTask(runnable);
		}

		//----------------------------------------------------------------------
		public final void onShowWarning()
		//----------------------------------------------------------------------
		{
			// Called after each warning is dismissed. Once the map is empty, the order's final
			// state is decided from m_orderStatus.
			if(m_warnings.isEmpty()) {
				// Example: with status not failed, setOrderDoneState receives the saved ids; with
				// a failed status, the subclass clears its failed-order state.
				if(!OrderStatus.isFailed(m_orderStatus)) {
					setOrderDoneState(m_orderId, m_parentOrderId);
				}
				else {
					clearFailedOrderState();
				}
			}
			else {
				// Warnings remain, so the dialog is rebuilt, and createDialog picks the next
				// warning.
				m_needRecreate = true;
				notifyUI(); // Need recreate, so we can pass the first warning directly to the createDialog method
			}
		}
		//----------------------------------------------------------------------
		@Override public void recreate()
		//----------------------------------------------------------------------
		{
			m_needRecreate = false;
			super.recreate();
		}

		@Override
		public     boolean needRecreate()
		{
			return m_needRecreate;
		}

		//----------------------------------------------------------------------
		@Override public Dialog createDialog()
		//----------------------------------------------------------------------
		{
			// With no warning left there is nothing to show.
			if(m_warnings.isEmpty()) { return null; }
			// Shows the first remaining key. Example: with warnings A and B, dismissing the shown
			// one removes it, and the next rebuild picks the other.
			String                   warningId = m_warnings.keySet().iterator().next();
			OrderSubmitMessage.OrderWarning warning   = m_warnings.get(warningId);
			String                   warningText = warning.warningText();
			if (S.debugEnabled()) S.debug(StringUtils.concatAll("  Warning[", warningId, "]: ", warningText));
			Activity activity = BaseOrderSubscription.this.activity(); if (activity == null) return null;

			CqeCallback callback = null;

			// For CQE warnings the callback is cached per warning id. Rebuilding the dialog for
			// the same warning reuses the pending or finished request instead of sending a second
			// one.
			if (warning.cqeWarning()) {
				callback = (CqeCallback) m_warningRelatedCqe.get(warningId);
				if (callback == null) {
					callback = new CqeCallback(this::cqeResponseArrived);
					m_warningRelatedCqe.put(warningId, callback);
					// When the result comes, cqeResponseArrived runs. It finds this callback
					// through the dialog's message id, which is the warning id given to the dialog
					// below.
					CQEManager.getInstance().requestService(activity, warning.cqeRejectReason(), null, null, warning.cqeAdditionalData(), callback);
				}
			}
			// The id 16 matches getDialogId(). The warning id becomes the dialog's message id, and
			// the last argument turns on the CQE area only for CQE warnings.
			ButtonMessage dialog  = new ButtonMessage(activity, 16, warningId, true, suppressed(), R.layout.message_suppressible_buttons, null, warning.cqeWarning());
			dialog.setMessage(BaseUIUtil.convertToStyledText(warningText));
            dialog.setTitle(L.getString(R.string.MESSAGE));
			dialog.addButtons(ButtonMessage.OK_OPTIONS, null, null, new ButtonMessage.ISelectionListener() {
				@Override
				public void optionSelected(final String button) {
					// Dismissing removes the warning and its callback and resets suppression
					// before moving on to the next warning or finishing.
					m_warnings.remove(warningId);
					m_warningRelatedCqe.remove(warningId);
					suppressed(false);
					onShowWarning();
				}
			}
			);
			// The CQE request may have finished before this dialog existed, so its current result
			// or failure is applied right away.
			if (warning.cqeWarning()) {
				if (callback.isRequestFailed()) dialog.removeCqeLoading();
				else dialog.updateCqeUi(callback.cqeResponse());
			}
			return dialog;
		}

		/**
		 * Every cached callback calls this method. Looking the callback up by the shown dialog's
		 * message id applies only the result for the warning on screen.
		 */
		public void cqeResponseArrived() {
			ButtonMessage dialog = (ButtonMessage) dialog();
			if (dialog != null) {
				CqeCallback callback = (CqeCallback) m_warningRelatedCqe.get(dialog.messageId());
				if (callback != null) {
					if (callback.isRequestFailed()) dialog.removeCqeLoading();
					else dialog.updateCqeUi(callback.cqeResponse());
				}
			}
		}

		//----------------------------------------------------------------------
		@Override public int  getDialogId() { return 16; }
		//----------------------------------------------------------------------
	}

	//----------------------------------------------------------------------
	public BaseOrderSubscription(BaseSubscription.SubscriptionKey k)
	//----------------------------------------------------------------------
	{
		super(k);
	}

	//----------------------------------------------------------------------
	public void subscribeSecondaryOrderRules(OrderRulesType type, JSONObject rules) {}
	//----------------------------------------------------------------------

	//----------------------------------------------------------------------
	public abstract void initSubmitStatusSubscription(Long orderId, Long parentOrderId, boolean subscribeCompletedOrder);
	//----------------------------------------------------------------------
	public abstract void clearFailedOrderState();
	//----------------------------------------------------------------------
	public abstract void setOrderDoneState(Long orderId, Long parentOrderId);
	//----------------------------------------------------------------------
	public abstract void clearTransmitLock();
	//----------------------------------------------------------------------

	//----------------------------------------------------------------------
	public Dialog warningDialog()            { return m_warningState          .dialog(); }
	/**
	 * Like warningDialog(), returns the dialog currently held by the matching state.
	 */
	public Dialog confirmationDialog()       { return m_transmitConfirmation  .dialog(); }
	//----------------------------------------------------------------------
	public boolean isCancellableSecondaryRulesState()      { return true; }

	//----------------------------------------------------------------------
	public void submitWarningsState(Map warnings, Long orderId, Long parentOrderId, String orderStatus)
	//----------------------------------------------------------------------
	{
		// Unless the order already failed, subscribe to its submit status as well
		if (!OrderStatus.isFailed(orderStatus))
		{
			// Only orders that have not failed get a submit-status subscription; the flag passed
			// is always true.
			boolean subscribeCompletedOrder = true;
			initSubmitStatusSubscription(orderId, parentOrderId, subscribeCompletedOrder);
		}

		// The status subscription is started before the warnings are queued for display.
		m_warningState.onShowWarning(warnings, orderId, parentOrderId, orderStatus);
	}

	//----------------------------------------------------------------------
	public void setCqeMessageState(List cqeReject, OrderFailResponse response) {
	//----------------------------------------------------------------------
		StringBuilder rejects = new StringBuilder();
		// Each element must be a String, or the cast fails. Example: ["A","B"] joins to "A\nB",
		// and an empty list gives "".
		for (String reject: (List<String>)cqeReject) {
			if (rejects.length() > 0) rejects.append("\n");
			rejects.append(reject);
		}
		setCqeMessageState(rejects.toString(),response);
	}

	//----------------------------------------------------------------------
	public void setCqeMessageState(String cqeReject, OrderFailResponse response) {
	//----------------------------------------------------------------------
		Account account = this.account();
		// The default account() and record() return null. Unless a subclass overrides them, CQE
		// resolution is ruled out and the plain message path is used.
		Record  record  = this.record();

		if (cqeResolutionPossible(account, record, response)) {
			// The message dialog appears at once, with the CQE part loading; the request result
			// fills it in later.
			m_orderCqeMessageState.showMessage(cqeReject, response);
			requestCqeMessage(response, account, record, new ICallback() {
				@Override
				public void done(Object resultObj)
				{
					// The callback may arrive off the UI thread, so the dialog update is posted to
					// the UI thread.
					final CqeServiceResponse result = (CqeServiceResponse) resultObj;
					Runnable runnable = () -> m_orderCqeMessageState.updateDialog(result);
					BaseTwsPlatform.invokeInUIThread(runnable);
				}

				@Override
				public void fail(final String s) {
					// A failure is logged and the dialog's loading indicator is removed, also on
					// the UI thread.
					Runnable runnable = () -> {
						S.err("CQE request fail: " + s);
						m_orderCqeMessageState.onCqeFailed();
					};
					BaseTwsPlatform.invokeInUIThread(runnable);
				}
			});
		} else {
			// Used when there is no response, account or record, no reject reason, or a reason CQE
			// cannot resolve.
			setMessageState(cqeReject);
		}
	}

	//----------------------------------------------------------------------
	public boolean cqeResolutionPossible(Account account, Record record, OrderFailResponse response) {
	//----------------------------------------------------------------------
		return response != null &&
			account               != null &&
			record                != null &&
			BaseUtils.isNotNull(response.orderRejectReason()) &&
			CQEManager.getInstance().isPossibleToResolve(response.orderRejectReason());
	}

	//----------------------------------------------------------------------
	public void setMessageState(String msg) {
	//----------------------------------------------------------------------
		m_messageState.showMessage(msg);
	}

	//----------------------------------------------------------------------
	public void requestCqeMessage(OrderFailResponse response, Account account, Record record, ICallback callback) {
	//----------------------------------------------------------------------
		Activity activity = activity(); if (activity == null) {
			// Returns without sending a request or calling the callback.
			logger().err(".requestCqeMessage request failed due activity is null"); return;
		}
		String serviceId = response.orderRejectReason();
		// Checked again here because requestCqeMessage is public and can be called without
		// cqeResolutionPossible.
		if (BaseUtils.isNull(serviceId)) {
			logger().err(".requestCqeMessage request failed due serviceId is null"); return;
		}

		// The reject reason serves as the service id, and the parameters come from the response's
		// order id, the account code and the record.
		CQEManager.getInstance().requestService(activity, serviceId, createCqeParams(response.orderId(), account.accountCode(), record), null, response.cqeAdditionalData(), callback);
	}

	//----------------------------------------------------------------------
	public final Map createCqeParams(String orderId, String accountId, Record record) {
	//----------------------------------------------------------------------
		Map params = new HashMap();
		// account_id is always added; order_id, sec_type and exchange are added only when present.
		params.put("account_id", accountId);
		if (orderId != null) {
			params.put("order_id", orderId);
		}
		String secType = record.secType();
		// Example: with order id null, sec type "STK" and no exchange, the map holds only
		// account_id, sec_type and conid.
		if (BaseUtils.isNotNull(secType)) {
			params.put("sec_type", secType);
		}
		String exchange = record.getExchangeOrListingExchange();
		if (BaseUtils.isNotNull(exchange)) {
			params.put("exchange", exchange);
		}
		// record and its conidExchObj() are dereferenced without checks, so both must be non-null.
		params.put("conid", String.valueOf(record.conidExchObj().conid()));
		return params;
	}

	//----------------------------------------------------------------------
	public void setMessageStateAndLogout(final String msg)
	//----------------------------------------------------------------------
	{ m_messageState.showMessage(msg, new Runnable() { @Override public void run() {
		// The message state is cleared before logout is triggered.
		clearStateSync(m_messageState);
		LogoutManager.applicationLogOut(LogoutState.MESSAGE_TIMEOUT);
	}
	} ); }

	//----------------------------------------------------------------------
	public void setMessageStateAndClose(final String msg)
	//----------------------------------------------------------------------
	{
		// FINISH_ACTIVITY_TASK is the action handed to the message state, in the same way the
		// logout variant hands over its runnable.
		m_messageState.showMessage(msg, FINISH_ACTIVITY_TASK);
	}

	//----------------------------------------------------------------------
	public void setTransmitConfirmationState(ConfirmOrderRequest req)
	//----------------------------------------------------------------------
	{
		m_transmitConfirmation.onShowConfirmation(req);
	}

	//----------------------------------------------------------------------
	public void setInTransmitState()
	//----------------------------------------------------------------------
	{
		// Used both for the first submit and when a confirmation answer is sent.
		m_transmitState.startAction();
	}

	//----------------------------------------------------------------------
	public void clearTransmitState()
	//----------------------------------------------------------------------
	{
		// The hourglass state is cleared first, then the subclass releases its transmit lock.
		clearStateSync(m_transmitState);
		clearTransmitLock();
	}


	//----------------------------------------------------------------------
	public void checkInTransmitState()
	//----------------------------------------------------------------------
	{
		// Runs as a queued AWorker task. The lock is released only when the current state is not
		// the transmit hourglass.
		AWorker.instance().addTask(new Runnable() { @Override public void run() {
			if (currentState() != m_transmitState) {
				clearTransmitLock();
			}
		}
		} );
	}

	//----------------------------------------------------------------------
	public boolean isOrderProcessState()
	//----------------------------------------------------------------------
	{
		StatefullSubscription.AbstractState currentState = currentState();
		// Only these three states count as processing an order; the cost-report hourglass and the
		// message states do not.
		return currentState == m_transmitState || currentState == m_transmitConfirmation || currentState == m_warningState;
	}

	//----------------------------------------------------------------------
	public OrderSubmitProcessor orderSubmitProcessor()
	//----------------------------------------------------------------------
	{
		return m_orderSubmitProcessor;
	}

	//----------------------------------------------------------------------
	public JSONObject lastIbkrCostReport()
	//----------------------------------------------------------------------
	{
		return m_lastIbkrCostReport;
	}

	//----------------------------------------------------------------------
	public void shouldRequestIbkrEuCostReportAfterPermissionsChange(boolean b)
	//----------------------------------------------------------------------
	{
		m_shouldRequestIbkrEuCostReportAfterPermissionsChange = b;
	}

	//----------------------------------------------------------------------
	public boolean shouldRequestIbkrEuCostReportAfterPermissionsChange()
	//----------------------------------------------------------------------
	{
		return m_shouldRequestIbkrEuCostReportAfterPermissionsChange;
	}

	//----------------------------------------------------------------------
	public Account account()
	//----------------------------------------------------------------------
	{
		// Default with no account. It disables CQE resolution unless overridden.
		return null;
	}

	public Record record()
	//----------------------------------------------------------------------
	{
		// Default with no record. Besides disabling CQE, the PDF file name then has no contract
		// prefix.
		return null;
	}

  	public boolean saveLastSubmittedAccount()
  	//----------------------------------------------------------------------
  	{
  		// Default answer is false; subclasses override it.
  		return false;
  	}

	public void requestOrderPreviewWithIbkrEuCostReport(AbstractOrderData abstractOrderData)
	{
		/*
		 * Requests the IBKR EU Cost Report through a background order preview
		 */
		Object orderStatus = abstractOrderData != null && abstractOrderData.dataAvailable() ? abstractOrderData.getOrderStatus() : null;
		// Skips the preview only when order data exists, its target conidEx is empty, and the
		// status is missing or done. A null abstractOrderData never skips here.
		if (abstractOrderData != null && !BaseUtils.isNotNull(abstractOrderData.getTargetConidEx()) && (orderStatus == null || OrderStatus.orderDone(orderStatus.toString())))
		{
			S.log(String.format("OrderSubscriptionLogic ignored to request Cost Report Order preview since order status is '%s'", orderStatus), true);
			return;
		}

		CreateOrderRequest request = null;
		try {
			// A thrown InvalidDataException and a null result both end the method before the
			// hourglass starts. The default createOrderRequestForCostImpact returns null, so
			// subclasses must override it.
			request = createOrderRequestForCostImpact();
		} catch (InvalidDataException e) {
			S.err(String.format("requestOrderPreviewWithIbkrEuCostReport: OrderPreview request failed due '%s'", e.getMessage()), e);
			return;
		}

		if (request == null) {
			S.err("requestOrderPreviewWithIbkrEuCostReport: Could not create order request.");
			return;
		}

		// The hourglass starts only once a request exists, so a failed build never leaves it
		// showing.
		m_ibkrEuCostReportState.startAction();
		/*
		 * Prepare order preview request
		 */
		OrderPreviewMessage previewMessage = new OrderPreviewMessage();
		// The order request is copied into a preview message, which is flagged with a tag asking
		// for a what-if response with PDF.
		request.toMessage(previewMessage);
		previewMessage.add(FixTags.WHATIF_WITH_PDF.mkTag(true));
		/*
		 * Send preview request to Control
		 */
		Control.instance().sendMessage(previewMessage, new OrderPreviewCommand(new IOrderPreviewDataProcessor() {

			@Override
			public void onOrderPreviewData(OrderPreviewMessage.OrderPreviewMessageResponse message)
			{
				// A response that arrives after the hourglass was cleared or replaced is dropped.
				if (currentState() != m_ibkrEuCostReportState)
				{
					S.err("requestOrderPreviewWithIbkrEuCostReport: hourglass canceled, skip order preview response");
					return;
				}

				if (Control.logAll())
					S.log("requestOrderPreviewWithIbkrEuCostReport OrderPreview data:" + message, true);

				// With the simulation feature on, a fixed sample report is used even when the
				// preview did not succeed.
				if (message.isSucceeded() || AllowedFeatures.s_simulateIbkrEuCostReport.get())
				{
					if (AllowedFeatures.s_simulateIbkrEuCostReport.get()) {
						try {
							// Sample report used only while the simulation feature is on.
							m_lastIbkrCostReport = new JSONObject("{\"lang\":\"en\",\"template\":\"EU_COST_OPENING\",\"xmlData\":\"<EUCostReport>\\n  <clientName>ABC Enterprices</clientName>\\n  <accountNumber>U987655</accountNumber>\\n  <accountCurrency>EUR</accountCurrency>\\n  <contractIsin>JE00B1VS3333</contractIsin>\\n  <contractName>PHAG</contractName>\\n  <tradingCurrency>EUR</tradingCurrency>\\n  <direction>LONG</direction>\\n  <orderValueInTrdCcy>32,258</orderValueInTrdCcy>\\n  <investmentInBaseCcy>10,000</investmentInBaseCcy>\\n  <holdingPeriod>5</holdingPeriod>\\n  <totalInvestmentServicesCost value=\\\"38.72\\\" percent=\\\"0.39%\\\"/>\\n  <totalFinancialInstrumentCost value=\\\"2.2\\\" percent=\\\"0.02%\\\"/>\\n  <totalThirdPartyPaymentsReceived value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <totalAggregatedCost value=\\\"40.91\\\" percent=\\\"0.41%\\\"/>\\n  <ccInvestmentServices>\\n  <oneOff value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <onGoing value=\\\"6.46\\\" percent=\\\"0.06%\\\"/>\\n  <transactional value=\\\"32.26\\\" percent=\\\"0.32%\\\"/>\\n  <incidental value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <total value=\\\"38.72\\\" percent=\\\"0.39%\\\"/>\\n  </ccInvestmentServices>\\n  <ccCommissions>\\n  <transactional value=\\\"32.26\\\" percent=\\\"0.32%\\\"/>\\n  <total value=\\\"32.26\\\" percent=\\\"0.32%\\\"/>\\n  </ccCommissions>\\n  <ccExchangeFees>\\n  <transactional value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <total value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  </ccExchangeFees>\\n  <ccStampTaxes>\\n  <transactional value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <total value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  </ccStampTaxes>\\n  <ccFinancingCosts>\\n  <onGoing value=\\\"6.46\\\" percent=\\\"0.06%\\\"/>\\n  <total value=\\\"6.46\\\" percent=\\\"0.06%\\\"/>\\n  </ccFinancingCosts>\\n  <ccBorrowFees>\\n  <onGoing value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <total value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  </ccBorrowFees>\\n  <ccInvstSrvcOther>\\n  <onGoing value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <total value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  </ccInvstSrvcOther>\\n  <ccFinInstrumentCost>\\n  <oneOff value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <onGoing value=\\\"2.20\\\" percent=\\\"0.02%\\\"/>\\n  <transactional value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <incidental value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <total value=\\\"2.20\\\" percent=\\\"0.02%\\\"/>\\n  </ccFinInstrumentCost>\\n  <ccSpreadCost>\\n  <oneOff value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <total value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  </ccSpreadCost>\\n  <ccMgmtFees>\\n  <onGoing value=\\\"2.20\\\" percent=\\\"0.02%\\\"/>\\n  <total value=\\\"2.20\\\" percent=\\\"0.02%\\\"/>\\n  </ccMgmtFees>\\n  <ccFinInstrOther>\\n  <transactional value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <incidental value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <total value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  </ccFinInstrOther>\\n  <ccAncillaryServices>\\n  <onGoing value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <total value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  </ccAncillaryServices>\\n  <ccAncServOther>\\n  <onGoing value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <total value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  </ccAncServOther>\\n  <ccTpartyPayements>\\n  <transactional value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <total value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  </ccTpartyPayements>\\n  <ccInducements>\\n  <transactional value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <total value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  </ccInducements>\\n  <ccGrandTotal>\\n  <oneOff value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <onGoing value=\\\"8.66\\\" percent=\\\"0.09%\\\"/>\\n  <transactional value=\\\"32.26\\\" percent=\\\"0.32%\\\"/>\\n  <incidental value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <total value=\\\"40.91\\\" percent=\\\"0.41%\\\"/>\\n  </ccGrandTotal>\\n  </EUCostReport>\"}");
						} catch (JSONException e) {
							S.err("AllowedFeatures.s_ibkrUuCostReportSimulation simulation fail");
						}
					} else
						m_lastIbkrCostReport = message.euCostReport();
				}
				else
					m_lastIbkrCostReport = null;

				// This is null when the response failed or carried no report, so a report from an
				// earlier request cannot reach the PDF step.
				if (m_lastIbkrCostReport == null)
				{
					// The hourglass is cleared and an error toast is shown, and no PDF step runs.
					S.err("requestOrderPreviewWithIbkrEuCostReport: cannot request pdf because message.euCostReport() is missing");
					clearStateSync(m_ibkrEuCostReportState);
					showToast(L.getString(R.string.LYNX_COST_REPORT_ERROR2));

					return;
				}

				// Final copies of the report and the hourglass for the callback below.
				final JSONObject lang_xmlData_json = m_lastIbkrCostReport;
				final HourglassState state = m_ibkrEuCostReportState;

				// The report and a callback tied to this subscription and its hourglass are handed
				// to OrderUtils, which asks the callback for the target file.
				OrderUtils.prepareIBKRCostReportJsonToPublish(lang_xmlData_json,
						new IBKRCostReportCallback(BaseOrderSubscription.this, state)
						{

							@Override
							public File createFile()
							{
								AbstractRecord rec = record();
								// Example: underlying "XYZ" at epoch second 1700000000 gives
								// "XYZ_cost_impact_1700000000.pdf" in public Downloads; with no
								// record or underlying the name is "cost_impact_1700000000.pdf".
								String contractName = rec != null && BaseUtils.isNotNull(rec.underlying()) ? (rec.underlying() + "_") : null;
								return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
										(contractName != null ? contractName : "") + "cost_impact_" + (System.currentTimeMillis() / 1000) + ".pdf");
							}
						});
			}

			@Override
			public void fail(String reason, OrderFailResponse response)
			{
				S.err(String.format("IBKR Cost Report OrderPreview request failed due '%s'", reason));
				// Cleared only while still in the cost-report state, so a state entered since then
				// is not wiped.
				if (currentState() == m_ibkrEuCostReportState)
					clearStateSync(m_ibkrEuCostReportState);
			}

			@Override
			public void failOnTimeout(String reason)
			{
				// A timeout goes through the same failure logging, then logs the timeout itself.
				// The failure path also clears the cost report hourglass.
				fail(reason, null);
				S.err(String.format("IBKR Cost Report OrderPreview request timed out. '%s'", reason));
			}
		}));
	}

	//----------------------------------------------------------------------
	public CreateOrderRequest createOrderRequestForCostImpact() throws InvalidDataException
	//----------------------------------------------------------------------
	{
		// Default with no request; requestOrderPreviewWithIbkrEuCostReport then logs and stops.
		return null;
	}

	//----------------------------------------------------------------------
	@Override public ChildSubscription   createChildSubscription() { return null; }
	//----------------------------------------------------------------------

}
