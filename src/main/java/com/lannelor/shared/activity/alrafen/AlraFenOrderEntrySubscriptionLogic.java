/*
 * Places new orders from a per-security-type config. onTrade checks price, quantity and account.
 * It then either opens a confirmation through ConfirmationMessageState or calls doTrade directly.
 * doTrade maps an operation code to a limit or stop order, optionally with attached child orders
 * on the opposite side whose prices are offset from the selected price. bind, subscribe,
 * unsubscribe and setSnapshotMode feed the record listener with either streaming or snapshot
 * market data. The listener must be set through recordListener before bind, subscribe or snapshot
 * requests take effect.
 */
package com.lannelor.shared.activity.alrafen;

import account.Account;

import android.app.Activity;
import android.app.Dialog;

import com.lannelor.shared.R;
import com.lannelor.shared.activity.base.StatefullSubscription;
import com.lannelor.shared.activity.orders.OrderSubscriptionLogic;
import com.lannelor.shared.app.AWorker;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.md.IRecordListenable;
import com.lannelor.shared.md.RecordListener;
import com.lannelor.shared.msg.ContractClarificationDialog;
import com.lannelor.shared.msg.DirectedExchangeOrderDialog;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import contract.SecType;

import control.Control;
import control.MktDataAvailability;
import control.PriceRule;
import control.Record;

import java.util.ArrayList;

import orders.CreateOrderRequest;
import orders.OrderRulesResponse;
import orders.OrderTypeToken;
import orders.TimeInForceToken;

import utils.S;

public class AlraFenOrderEntrySubscriptionLogic {

	public final IAlraFenOrderEntrySubscription m_myInterface;
	public final StatefullSubscription m_baseStateFullSubscription;
	public final ConfirmationMessageState m_confirmationState;
	/**
	 * The list comes from getAlraFenConfigData, and getConfig appends to that same list when a
	 * security type has no entry.
	 */
	public final ArrayList m_configs;
	public final OrderRulesResponse m_orderRules;
	public final AlraFenEntryConfig m_config;
	public final String m_conidExch;
	public final String m_toolId;
	public final char m_side;
	public boolean m_snapshotMode;
	public final Record m_record;
	public Account m_account;
	/**
	 * -1 means no price chosen; onTrade passes whatever is stored straight to validatePrice.
	 */
	public double m_selectedPrice = -1;
	public RecordListener m_recordListener;
	public IAlraFenSubscriptionProvider m_provider;

	public AlraFenOrderEntrySubscriptionLogic(final StatefullSubscription baseStateFullSubscription,
												 IAlraFenOrderEntrySubscription wrapperInterface,
												 SecType secType,	String conidExch, String toolId,
												 char side, boolean snapshotMode, Record record,
												 OrderRulesResponse rules) {
		m_myInterface = wrapperInterface;
		m_baseStateFullSubscription = baseStateFullSubscription;
		// The OK button is labelled with the order side, BUY for 'B' and SELL otherwise.
		m_confirmationState = new ConfirmationMessageState(side == 'B' ? R.string.BUY : R.string.SELL, R.string.CANCEL);
		m_configs = AlraFenEntryConfig.getAlraFenConfigData(); 
		m_orderRules = rules;
		// getConfig reads m_configs and m_orderRules, so both must be assigned before this call.
		m_config = getConfig(secType);
		m_conidExch = conidExch;
		m_toolId = toolId;
		m_side = side;
		m_snapshotMode = snapshotMode;
		m_record = record;
	}
	
	/**
	 * The first config whose secType equals the type key wins. On a miss, a config built from the
	 * order rules is appended so later lookups for the same type find it.
	 */
	public final AlraFenEntryConfig getConfig(SecType secType) {
		String type = secType.key();
		for (AlraFenEntryConfig config : (ArrayList<AlraFenEntryConfig>)m_configs) {
			if (config.secType().equals(type)) return config;
		}
		AlraFenEntryConfig result =  new AlraFenEntryConfig(secType, m_orderRules);
		m_configs.add(result);
		return result;
	}

	/**
	 * Validation stops at the first failure; the quantity and account checks report their error
	 * through the submit processor themselves.
	 */
	public void onTrade(int operation, boolean isClarOrFbn) {
		Double quantity = m_config.quantity();
		if (!m_myInterface.validatePrice(m_selectedPrice) ||
				!validateQuantity(quantity) ||
				!validateAccount()) {
			return;
		}
		

		String directedExchange = m_record.directedExchange();
		String contractClarificationType = m_record.contractClarificationType();
		boolean showDirectedExchangeConfirmation = BaseUtils.isNotNull(directedExchange);
		boolean showContractClarificationConfirmation = BaseUtils.isNotNull(contractClarificationType);
		// Any directed exchange, contract clarification or caller flag defers the trade until the
		// user confirms in onOk.
		if (showDirectedExchangeConfirmation || showContractClarificationConfirmation || isClarOrFbn) {
			String operationString = getOperationString(operation);
			PriceRule priceRule = m_orderRules.getPriceRule();
			// Example message: the side string, then "100.0 ABC@EXCH", the localized AT and the
			// formatted price, plus a newline and the operation name for codes 102–104. Quantity
			// is a Double, so it prints with a decimal point.
			StringBuilder msgBuilder = new StringBuilder(BaseUIUtil.getSideString(m_side))
					.append(" ").append(quantity).append(" ").append(m_record.getShortSymbol())
					.append("@").append(m_record.getExchangeOrListingExchange())
					.append(" ").append(L.getString(R.string.AT))
					.append(" ").append(priceRule.getPrice(m_selectedPrice).toString())
					.append(BaseUtils.isNotNull(operationString) ? "\n" + operationString : "");

			m_confirmationState.showConfirmation(msgBuilder.toString(), operation, contractClarificationType, BaseUIUtil.getDirectedExchangeForDetailedWarning(directedExchange, m_record.usOvernightTrading()));
		} else {
			doTrade(operation);
		}
	}
	
	public boolean validateQuantity(Double quantity) {
		boolean res = true;
		OrderRulesResponse orderRules = m_myInterface.orderRules();
		// A true result from verifyRequiredMultiple is treated as a failure, and the message shows
		// the quantity and the required multiple.
		if (orderRules.verifyRequiredMultiple(quantity)) {
			String msg = L.getString(R.string.ORDER_SIZE_NOT_MULTIPLE_LOT_SIZE_ERR, Double.toString(quantity), orderRules.requiredMultiple().toString());
			m_myInterface.orderSubmitProcessor().fail(msg);
			res = false;
		}
		return res;
	}
	
	public boolean validateAccount() {
		// Blocks the trade whenever Account.isSelectHint accepts the current account.
		if (Account.isSelectHint(m_account)) {
			m_myInterface.orderSubmitProcessor().fail(L.getString(R.string.YOU_MUST_SPECIFY_ACCOUNT));
			return false;
		} else return true;
	}

	// operation codes: 100 limit, 101 stop, 102 with target, 103 bracket, 104 with stop loss
	public final void doTrade(int operation) {
		// Transmit state is set before dispatch; the default branch sends nothing.
		m_myInterface.setInTransmitState();
		switch (operation) {
			case 102:
				onTradeWithTarget();
				break;
			case 103:
				onTradeWithBracket();
				break;
			case 104:
				onTradeWithStop();
				break;
			case 100:
				onTradeLimit();
				break;
			case 101:
				onTradeStop();
				break;
			default:
				break;
		}
	}
	
	public void onTradeWithTarget() {
		// The millisecond timestamp serves as the parent's local id, and each child carries it as
		// parentLocalOrderId to link them.
		String localOrderId = Long.toString(System.currentTimeMillis());
		CreateOrderRequest mainRequest = createBasicOrderRequest(OrderTypeToken.LIMIT, localOrderId);
		CreateOrderRequest targetRequest = createTargetOrderRequest(localOrderId);
		mainRequest.addAttachedOrder(targetRequest);
		Control.instance().submitOrder(mainRequest, m_myInterface.orderSubmitProcessor());
	}
	
	public void onTradeWithBracket() {
		String localOrderId = Long.toString(System.currentTimeMillis());
		CreateOrderRequest mainRequest = createBasicOrderRequest(OrderTypeToken.LIMIT, localOrderId);
		// The stop-loss is attached before the target, so attached orders keep that order.
		CreateOrderRequest stopLossRequest = createStopLossOrder(localOrderId);
		mainRequest.addAttachedOrder(stopLossRequest);
		CreateOrderRequest targetRequest = createTargetOrderRequest(localOrderId);
		mainRequest.addAttachedOrder(targetRequest);
		Control.instance().submitOrder(mainRequest, m_myInterface.orderSubmitProcessor());
	}

	public void onTradeWithStop() {
		String clientID = Long.toString(System.currentTimeMillis());
		CreateOrderRequest mainRequest = createBasicOrderRequest(OrderTypeToken.LIMIT, clientID);
		CreateOrderRequest stopLossRequest = createStopLossOrder(clientID);
		mainRequest.addAttachedOrder(stopLossRequest);
		Control.instance().submitOrder(mainRequest, m_myInterface.orderSubmitProcessor());
	}

	public void onTradeLimit() {
		// Single orders get no local id because nothing references them.
		CreateOrderRequest request = createBasicOrderRequest(OrderTypeToken.LIMIT, null);
		Control.instance().submitOrder(request, m_myInterface.orderSubmitProcessor());
	}

	public void onTradeStop() {
		CreateOrderRequest request = createBasicOrderRequest(OrderTypeToken.STOP, null);
		Control.instance().submitOrder(request, m_myInterface.orderSubmitProcessor());
	}

	public final CreateOrderRequest createStopLossOrder(String parentLocalOrderId) {
		// Buy at 100 with stopOffset 2 gives a stop of 98; a STOP_LIMIT with stopLimitOffset 0.5
		// then gives a limit of 97.5. A sell gives 102 and 102.5.
		double stoploss = correctPrice(m_side, m_selectedPrice, m_config.stopOffset());
		OrderTypeToken stopType = OrderTypeToken.getByKey(m_config.stopType());
		// Other stop types send 0.0 as the limit price.
		double stopLimit = stopType == OrderTypeToken.STOP_LIMIT ? correctPrice(m_side, stoploss, m_config.stopLimitOffset()) : 0.0;
		return createBasicOrderRequest(stopType, getChildSide(), stopLimit, stoploss, null, parentLocalOrderId);
	}
	
	public final CreateOrderRequest createTargetOrderRequest(String parentLocalOrderId) {
		// The offset is negated, so the target lands on the profitable side: buy at 100 with
		// targetOffset 3 gives 103, and a sell gives 97.
		double targetOrder = correctPrice(m_side, m_selectedPrice, -1.0 * m_config.targetOffset());
		return createBasicOrderRequest(OrderTypeToken.LIMIT, getChildSide(), targetOrder, 0.0, null, parentLocalOrderId);
	}

	public CreateOrderRequest createBasicOrderRequest(OrderTypeToken orderType, String localOrderId) {
		// The main order uses the selected price as both price and aux price, and it has no
		// parent.
		return createBasicOrderRequest(orderType, m_side, m_selectedPrice, m_selectedPrice, localOrderId, null);
	}

	public final CreateOrderRequest createBasicOrderRequest(OrderTypeToken orderType, char side, double price, double auxPrice, String localOrderId, String parentLocalOrderId) {
		// A null account is passed through as a null account id.
		CreateOrderRequest basicOrderRequest = CreateOrderRequest.createBasicOrderRequest(
				m_account != null ? m_account.accountOrAllocId() : null, 
				m_conidExch, 
				m_config.quantity(), 
				null, 
				null, 
				m_toolId,  
				orderType, 
				side, 
				price, 
				auxPrice, 
				localOrderId, 
				parentLocalOrderId, 
				TimeInForceToken.DAY.key(),
				Boolean.FALSE,
				null,
				null,
				Boolean.FALSE,
				false);
		basicOrderRequest.orderOrigin("mBook");
		return basicOrderRequest;
	}

	/**
	 * Codes 100, 101 and unknown codes return "", so onTrade adds no second line.
	 */
	public static String getOperationString(int operation) {
		switch (operation) {
			case 102:
				return L.getString(R.string.TARGET);
			case 103:
				return L.getString(R.string.BRACKET);
			case 104:
				return L.getString(R.string.STOP);
			default:
				return "";
		}
	}

	/**
	 * Both the provider and the listener are required; otherwise it logs and returns, leaving any
	 * earlier binding in place. The current record is pushed at once so the screen fills without
	 * waiting for the next update.
	 */
	public void bind(IAlraFenSubscriptionProvider provider) {
		if (provider == null) {
			S.err("AlraFenOrderEntrySubscriptionLogic.bind: provider is null");
			return;
		}
		if (m_recordListener == null)  {
			S.err("AlraFenOrderEntrySubscriptionLogic.bind: recordListener is null");
			return;
		}
		m_provider = provider;
		m_recordListener.listenable(provider);

		if (m_snapshotMode)
			m_recordListener.onRecordChanged(Control.instance().getSnapshotRecord(m_conidExch));
		else
			m_recordListener.onRecordChanged(Control.instance().getRecord(m_conidExch));
	}

	/**
	 * Clears the provider and detaches the listener; a later bind can re-attach it.
	 */
	public void unbind(Activity contentView) {
		m_provider = null;
		if (m_recordListener != null)
			m_recordListener.listenable(null);
	}

	/**
	 * In streaming mode, nothing is subscribed until a record listener exists; snapshot mode goes
	 * through requestSnapshotMktData and its checks.
	 */
	public void subscribe() {
		Control.instance().sendOrderScreenEntryInfo(m_conidExch);
		if (m_snapshotMode)
			requestSnapshotMktData();
		else if (m_recordListener != null)
			Control.instance().getRecord(m_conidExch).subscribe(m_recordListener);

		S.log("AlraFenOrderEntrySubscription subscribed", true);
	}

	public void unsubscribe() {
		Control.instance().sendOrderScreenExitInfo(m_conidExch);
		if (m_snapshotMode)
			Control.instance().unsubscribeFromSnapshotMktData(m_conidExch);
		else if (m_recordListener != null)
			Control.instance().getRecord(m_conidExch).unsubscribe(m_recordListener);

		S.log("AlraFenOrderEntrySubscription unsubscribed", true);
	}

	/**
	 * Requests only when the snapshot record allows it and both the listener and provider are set.
	 * The button refresh runs on the UI thread, and the result tells whether a request was sent.
	 */
	public boolean requestSnapshotMktData() {
		if (OrderSubscriptionLogic.canRequestSnapshot(Control.instance().getSnapshotRecord(record().conidExch())) && m_recordListener != null && m_provider != null) {
			Control.instance().subscribeForSnapshotMktData(m_conidExch, m_recordListener, MktDataAvailability.SNAPSHOT);
			BaseUIUtil.invokeInUiThreadIfNeeded(() -> {
				m_provider.updateSnapshotButton();
			});
			return true;
		}
		return false;
	}

	/**
	 * 'B' subtracts the offset and any other side adds it; the third argument is used for stop,
	 * stop-limit and negated target offsets alike.
	 */
	public static double correctPrice(char side, double price, double stoploss) {
		return side == 'B' ? price - stoploss : price + stoploss;
	}

	public class ConfirmationMessageState extends StatefullSubscription.ConfirmationState {
		public String m_message;
		public int m_operation;
		public String m_contractClarificationType;
		public String m_directedExchange;

		public ConfirmationMessageState(int okButtonText, int cancelButtonText) {
			// The super call is qualified with the outer instance's StatefullSubscription, because
			// ConfirmationState is an inner class of it.
			m_baseStateFullSubscription.super(okButtonText, cancelButtonText, Integer.MAX_VALUE);
		}

		public void showConfirmation(final String msg, final int operation, String contractClarificationType, String directedExchange) {
			// State is written on an AWorker task and the UI is notified only after
			// setupCurrentState, so the dialog reads the new message and operation.
			Runnable task = new Runnable() {
				@Override
				public void run() {
					m_message = msg;
					m_operation = operation;
					m_contractClarificationType = contractClarificationType;
					m_directedExchange = directedExchange;
					setupCurrentState();
					m_baseStateFullSubscription.notifyUI();
				}
			};

			AWorker.instance().addTask(task);
		}

		@Override
		public void onOk() {
			// Runs the stored operation without repeating onTrade's validation.
			doTrade(m_operation);
		}

		@Override
		public void onCancel() {
			// Releases the transmit lock so the user can trade again.
			m_myInterface.clearTransmitLock();
		}

		@Override
		public Dialog createOKCancelDiscardDialog(Activity context, String msg, int okButtonText, int yesButtonText, int noButtonText,
												  Runnable okAction, Runnable yesAction, Runnable noAction) {
			// Contract clarification takes precedence over a directed exchange; with neither, the
			// standard dialog is used.
			if (BaseUtils.isNotNull(m_contractClarificationType))
				return new ContractClarificationDialog(context,
						msg,
						okButtonText,
						yesButtonText,
						noButtonText,
						okAction,
						yesAction,
						noAction,
						m_contractClarificationType);
			else if (BaseUtils.isNotNull(m_directedExchange))
				return new DirectedExchangeOrderDialog(context,
						msg,
						okButtonText,
						yesButtonText,
						noButtonText,
						okAction,
						yesAction,
						noAction,
						m_directedExchange);
			else
				return super.createOKCancelDiscardDialog(context,
						msg,
						okButtonText,
						yesButtonText,
						noButtonText,
						okAction,
						yesAction,
						noAction);

		}

		@Override
		public String message() {
			return m_message;
		}
	}

	public Account account() {
		return m_account;
	}

	public void account(Account newAccount) {
		m_account = newAccount;
	}

	public AlraFenEntryConfig config() {
		return m_config;
	}

	public ArrayList configs() {
		return m_configs;
	}

	/**
	 * Child orders always take the opposite side to the main order.
	 */
	public final char getChildSide() { return m_side == 'B' ? 'S' : 'B'; }

	public OrderRulesResponse orderRules() { return m_orderRules; }

	public Record record() {
		return m_record;
	}

	public RecordListener recordListener() {
		return m_recordListener;
	}

	public void recordListener(RecordListener recordListener) {
		m_recordListener = recordListener;
	}

	public double selectedPrice() {
		return m_selectedPrice;
	}

	public void selectedPrice(double selectedPrice) {
		m_selectedPrice = selectedPrice;
	}

	/**
	 * Does nothing when already in snapshot mode or when not bound. Otherwise it stops streaming,
	 * flips the flag, pushes the snapshot record and requests snapshot data.
	 */
	public void setSnapshotMode() {
		if (m_snapshotMode || m_recordListener == null || m_provider == null)
			return;

		Control.instance().getRecord(m_conidExch).unsubscribe(m_recordListener);
		m_snapshotMode = true;
		m_recordListener.onRecordChanged(Control.instance().getSnapshotRecord(m_conidExch));
		requestSnapshotMktData();
	}

	public interface IAlraFenSubscriptionProvider extends IRecordListenable { void updateSnapshotButton(); }
}
