/*
 * Gives an order screen one read-only view of an order's fields, whether the order already exists
 * or is about to be created. StatusRecordOrderData reads each value from an existing order's
 * status record. Nearly all of its getters first check dataAvailable() and return null when there
 * is no usable record. Its price getters go through the rules' price rule only while rules are
 * attached, and rules can be swapped later with rules(). OrderRulesData works out the defaults for
 * a new order once, in its constructor, from the rules and any presets, then returns those fixed
 * values. Both classes decide simplified-view support through the same static checks in
 * OrderRulesData.
 */
package orders;

import account.Account;
import account.AllocationDataHolder;
import account.AllocationMethods;
import account.AllocationProperties;

import com.connection.util.BaseUtils;

import control.Control;
import control.Price;
import control.Side;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import utils.S;

/**
 * Most getters return Object, so the runtime type of a value can differ between the two
 * implementations and, for prices, even within one of them.
 */
public interface AbstractOrderData {
	public Object getAccount();
	public Object getAction();
	public Object getAlgoAttributes();
	public Object getForcedEditableFields();
	public Object getOptAccount();
	public Object getDecisionMaker();
	public Object getDisplaySize();
	public Object getLmtPrice();
	public Object getManualOrderTime();
	public Object getOutsideRTH();
	public Object getQuantity();
	public Object getRelOffset();
	public Object getParentOrderId();
	public Object getPriceCap();
	public Object getOutsideRTHProfitTaker();
	public Object getOutsideRTHStopLoss();
	public Object getProfitTaker();
	public Object getStopLoss();
	public Object getProfitTakerLmtPrice();
	public Object getStopLossStpPrice();
	public Object getStopLossType();
	public Object getStopLossLmtPrice();
	public Object getLimitPriceOffset();
	public Object getOrderType();
	public Object getRelOffsetPct();
	public Object getStatusSizeFills();
	public Object getStatusCumFill();
	public Object getOrderStatus();
	public Object getOrderStatusDescription();
	public Object getStopPrice();
	public Object getTIF();
	public Object getTIFProfitTaker();
	public Object getTIFStopLoss();
	public Object getTrailingAmount();
	public Object getTrailingAmountUnit();
	public Object getTriggerPrice();
	public Object getUsePriceManagementAlgo();
	public Object getUsePriceManagementAlgoProfitTaker();
	public Object getUsePriceManagementAlgoStopLoss();
	public boolean isSimplifiedViewCompatible();
	public Object getStatusBGColor();
	public Object getStatusFGColor();
	public Object getPresetAppliedHidden();
	public Object isPresetsLoaded();
	public Object orderJson();
	public Double getOrderSize(Double orderSize);
	public Long orderId();
	public Integer getAttachOrderTypes();
	public Object allocationMethod();
	public Object allocationPctChange();
	public String algoStrategy();
	public String algoStrategyParams();
	public Boolean getAllowDuplicateOpposite();
	public Boolean getExitStrategyAvailability();
	public String getEndTime();
	public String orderDescription();
	public String orderDescriptionWithContract();
	public String getOrderSubtype();
	public String symbol();
	public String getTargetConidEx();
	public String getTifDuration();
	public Double totalCashSize();	
	public Double totalSize();
	public Boolean isInCash();
	public boolean cannotCancel();
	public boolean dataAvailable();
	public boolean isEventTrading();
	public boolean isOrderTriggered();
	public boolean isActive();
	public boolean isEditable();

	public static class StatusRecordOrderData implements AbstractOrderData {
		/**
		 * Value of the record's working indicator that makes isOrderTriggered() return true.
		 */
		public static char WORKING_INDICATOR_TRIGGERED = 'Y';
		/**
		 * May be null; dataAvailable() also treats a record whose message is null as having no
		 * data.
		 */
		final public OrderStatusRecord m_orderStatusRecord;
		/**
		 * When null, the price getters return the raw price strings and getOrderType() builds a
		 * bare OrderType from the key.
		 */
		public OrderRulesResponse m_rules;

		/**
		 * Gate used by nearly every getter below, so all of them return null or false until a
		 * record with a message is present.
		 */
		@Override public boolean dataAvailable() {
			return m_orderStatusRecord != null && m_orderStatusRecord.messageNotNull();
		}

		/**
		 * A null not-editable flag counts as editable, while event-trading orders are never
		 * editable.
		 */
		@Override public boolean isEditable() {
			return dataAvailable() && 
					(m_orderStatusRecord.isNotEditable() == null || !m_orderStatusRecord.isNotEditable()) && 
					!m_orderStatusRecord.isEventTrading();
		}

		/**
		 * A missing cannot-cancel flag is unboxed to false, so the order counts as cancellable.
		 */
		@Override public boolean cannotCancel() {
			return dataAvailable() && S.safeUnbox(m_orderStatusRecord.cannotCancel(), false);
		}

		/**
		 * Without an allocation id this falls back to the globally current account; with one it
		 * looks up the matching account or creates it.
		 */
		@Override public Object getAccount() {
			final String allocId = dataAvailable() ? m_orderStatusRecord.account() : null;
			return BaseUtils.isNull( allocId ) ? Control.instance().account() : AllocationDataHolder.findAccountByAllocIdOrCreate( allocId );
		}

		@Override public Character getAction() {
			return dataAvailable() ? m_orderStatusRecord.side() : null;
		}

		@Override public Object getDisplaySize() {
			return dataAvailable() ? m_orderStatusRecord.displaySize() : null;
		}

		@Override public Object getOptAccount() {
			return dataAvailable() ? m_orderStatusRecord.optionAcct() : null;
		}

		@Override public Object getOutsideRTH() {
			return dataAvailable() ? m_orderStatusRecord.isOutsideRth() : null;
		}

		@Override public Object orderJson() {
			return dataAvailable() ? m_orderStatusRecord.orderJson() : null;
		}

		@Override public Object getUsePriceManagementAlgo() {
			return dataAvailable() ? m_orderStatusRecord.isUsePriceManagementAlgo() : null;
		}

		/**
		 * Normalises whatever Number type the record holds to a Double so callers get one type.
		 */
		@Override public Object getQuantity() {
			final Number size = dataAvailable() ? m_orderStatusRecord.size() : null;
			return size != null ? Double.valueOf( size.doubleValue() ) : null;
		}

		@Override public Boolean isInCash() {
			return dataAvailable() ? m_orderStatusRecord.isInCash() : null;
		}

		@Override public Object getRelOffset() {
			return dataAvailable() ? m_orderStatusRecord.offset() : null;
		}

		@Override public Object getTIF() {
			return dataAvailable() ? m_orderStatusRecord.tif() : null;
		}

		@Override public Object getTrailingAmount() {
			return dataAvailable() ? m_orderStatusRecord.trailing() : null;
		}

		@Override public Object getTrailingAmountUnit() {
			return dataAvailable() ? m_orderStatusRecord.trailingUnit() : null;
		}

		/**
		 * The record holds a fraction, which is scaled to a percentage, e.g. 0.5 becomes 50.0.
		 */
		@Override public Object getRelOffsetPct() {
			final Double pct = dataAvailable() ? m_orderStatusRecord.offsetPct() : null;
			return pct != null ? pct.doubleValue() * 100 : null;
		}

		/**
		 * With rules attached the string is parsed into a Double through getPrice(), which can
		 * yield null if the rule gives no price; without rules the raw String is returned, so
		 * callers must handle both types. The limit price and the price cap follow the same
		 * pattern.
		 */
		@Override public Object getStopPrice() {
			final String stopPrice = dataAvailable() ? m_orderStatusRecord.stopPrice() : null;
			return stopPrice == null ? null : m_rules != null ? getPrice( stopPrice ) : stopPrice;
		}

		@Override public Object getLmtPrice() {
			final String lmtPrice = dataAvailable() ? m_orderStatusRecord.limitPrice() : null;
			return lmtPrice == null ? null : m_rules != null ? getPrice( lmtPrice ) : lmtPrice;
		}

		@Override public Object getPriceCap() {
			final String priceCap = dataAvailable() ? m_orderStatusRecord.priceCap() : null;
			return priceCap == null ? null : m_rules != null ? getPrice( priceCap ) : priceCap;
		}

		/**
		 * The key is looked up in the rules' order types (argument false). If there are no rules
		 * or the key is not found, a bare OrderType is built from the key, so any non-empty key
		 * gives a non-null result.
		 */
		@Override public OrderType getOrderType() {
			final String orderType = dataAvailable() ? m_orderStatusRecord.orderType() : null;
			if( BaseUtils.isNull( orderType ) ) {
				return null;
			}
			final OrderType result = m_rules == null 
					? new OrderType( orderType ) 
							: m_rules.getOrderTypes( false ).gett( orderType );
					return result == null ? new OrderType( orderType ) : result;
		}

		@Override public String getOrderSubtype() {
			return dataAvailable() ? m_orderStatusRecord.orderSubtype() : null;
		}

		@Override public Object getStatusBGColor() {
			return dataAvailable() ? m_orderStatusRecord.bgColor() : null;
		}

		@Override public Object getStatusCumFill() {
			return dataAvailable() ? m_orderStatusRecord.cumFill() : null;
		}

		@Override public Object getStatusSizeFills() {
			return dataAvailable() ? m_orderStatusRecord.sizeAndFills() : null;
		}

		@Override public Object getStatusFGColor() {
			return dataAvailable() ? m_orderStatusRecord.fgColor() : null;
		}

		@Override public Object getOrderStatus() {
			return dataAvailable() ? m_orderStatusRecord.orderStatus() : null;
		}

		@Override public Object getOrderStatusDescription() {
			return dataAvailable() ? m_orderStatusRecord.orderStatusDescription() : null;
		}

		@Override public boolean isOrderTriggered() {
			// Only an indicator equal to WORKING_INDICATOR_TRIGGERED counts; a missing indicator
			// means not triggered.
			final Character workingIndicator =  dataAvailable() ? m_orderStatusRecord.workingIndicator() : null;
			return workingIndicator != null && workingIndicator.charValue() == WORKING_INDICATOR_TRIGGERED;
		}

		@Override public Object getTriggerPrice() {
			// Not supported
			return null;
		}

		@Override public Object getLimitPriceOffset() {
			return dataAvailable() ? m_orderStatusRecord.limitPriceOffset() : null;
		}

		@Override public Object getParentOrderId() {
			return dataAvailable() ? m_orderStatusRecord.parentOrderId() : null;
		}

		@Override public Object getProfitTaker() {
			// Not supported
			return null;
		}

		@Override public Object getStopLoss() {
			// Not supported
			return null;
		}

		@Override public Object getOutsideRTHProfitTaker() {
			// Not supported
			return null;
		}

		@Override public Object getOutsideRTHStopLoss() {
			// Not supported
			return null;
		}

		@Override public Object getAlgoAttributes() {
			return dataAvailable() ? m_orderStatusRecord.algoAttributes() : null;
		}

		@Override public Object getUsePriceManagementAlgoProfitTaker() {
			// Not supported
			return null;
		}

		@Override public Object getUsePriceManagementAlgoStopLoss() {
			// Not supported
			return null;
		}

		@Override public Object getProfitTakerLmtPrice() {
			// Not supported
			return null;
		}

		@Override public Object getStopLossStpPrice() {
			// Not supported
			return null;
		}

		@Override public Object getStopLossType() {
			// Not supported
			return null;
		}

		@Override public Object getStopLossLmtPrice() {
			// Not supported
			return null;
		}

		@Override public Object getForcedEditableFields() {
			final String forcedEditableFields = dataAvailable() ? m_orderStatusRecord.forcedEditableFields() : null;
			if( BaseUtils.isNotNull( forcedEditableFields ) && 
					!BaseUtils.equals( forcedEditableFields, "\u001e" ) ) {
				final String[] values = forcedEditableFields.split( "\u001e" );
				if( values.length > 0 ) {
					final ArrayList<Integer> result = new ArrayList<Integer>();
					for( String v : values ) {
						result.add( Integer.parseInt( v ) );
					}
					return result;
				}
			}
			return null;
		}

		@Override public Object getManualOrderTime() {
			return dataAvailable() ? m_orderStatusRecord.manualOrderTime() : null;
		}

		/**
		 * A missing action is passed on as the NO_SIDE code, and attached orders are always
		 * reported as absent for an existing order.
		 */
		@Override public boolean isSimplifiedViewCompatible() {
			final Character action = getAction();
			final boolean result = OrderRulesData.isSimplifiedOrderModeCompatible(
					false,getOrderType(), action != null ? action.charValue() : Side.NO_SIDE.code(), algoStrategy());
			return result;
		}

		@Override public Object isPresetsLoaded() {
			// Not supported
			return null;
		}

		/**
		 * Only an explicit false makes the order inactive; an unknown state or a missing record
		 * counts as active.
		 */
		@Override public boolean isActive() {
			final Boolean orderActive = dataAvailable() ? m_orderStatusRecord.orderActive() : null;
			return orderActive == null || orderActive.booleanValue();
		}
		
		@Override public Long orderId() {
			return dataAvailable() ? m_orderStatusRecord.orderId() : null;
		}

		@Override public Object getPresetAppliedHidden() {
			// Not supported
			return null;
		}

		/**
		 * Adds what has already filled to the requested size, e.g. cumFill 30 with orderSize 70
		 * returns 100. A null size, a missing fill, or a fill of zero or less leaves the size
		 * unchanged.
		 */
		@Override public Double getOrderSize(final Double orderSize) {
			if ( orderSize != null ) {
				if ( dataAvailable() && m_orderStatusRecord.cumFill() != null ) {
					final double cumulFill = m_orderStatusRecord.cumFill().doubleValue();
					if (cumulFill > 0) {
						return cumulFill + orderSize;
					}
				}
			}
			return orderSize;
		}

		@Override public Integer getAttachOrderTypes() {
			// Event-trading orders report no attachable order types.
			return dataAvailable() && !isEventTrading() ? m_orderStatusRecord.attachOrderTypes() : null;
		}

		/**
		 * Returns null when no rules are attached or when the price rule yields no Price for the
		 * string.
		 */
		public final Double getPrice( final String priceToValidateStr ) {
			final Price priceToValidate = m_rules != null ? m_rules.getPriceRule().getPrice( priceToValidateStr ) : null;
			return priceToValidate != null ? priceToValidate.valueDouble() : null;
		}

		@Override public AllocationMethods allocationMethod() {
			final Character allocationMethod = dataAvailable() ? m_orderStatusRecord.allocationMethod() : null;
			// The record stores the method as a single key character, which is mapped through
			// AllocationMethods.findByKey.
			return allocationMethod != null ? AllocationMethods.findByKey( allocationMethod.charValue() ) : null;
		}

		@Override public Double allocationPctChange() {
			return dataAvailable() ? m_orderStatusRecord.allocationPctChange() : null;
		}

		@Override public Object getTIFProfitTaker() {
			// Not supported
			return null;
		}

		@Override public Object getTIFStopLoss() {
			// Not supported
			return null;
		}

		@Override public Object getDecisionMaker() {
			return dataAvailable() ? m_orderStatusRecord.decisionMaker() : null;
		}

		@Override public String algoStrategy() {
			return dataAvailable() ? m_orderStatusRecord.algoStrategy() : null;
		}

		@Override public String algoStrategyParams() {
			return dataAvailable() ? m_orderStatusRecord.algoStrategyParams() : null;
		}

		@Override public Boolean getAllowDuplicateOpposite() {
			// Unlike most getters, this checks only that the record is non-null, not that its
			// message is present, so it can return a value while dataAvailable() is false;
			// getExitStrategyAvailability() behaves the same way.
			return m_orderStatusRecord != null ? m_orderStatusRecord.allowDuplicateOpposite() : null;
		}

		@Override public String orderDescription() {
			return dataAvailable() ? m_orderStatusRecord.orderDescription() : null;
		}

		@Override public String orderDescriptionWithContract() {
			return dataAvailable() ? m_orderStatusRecord.orderDescriptionWithContract() : null;
		}

		@Override public String symbol() {
			return dataAvailable() ? m_orderStatusRecord.symbol() : null;
		}

		/**
		 * Public helper outside the interface, guarded in the same way as the interface getters.
		 */
		public String currency() {
			return dataAvailable() ? m_orderStatusRecord.currency() : null;
		}

		@Override public Double totalSize() {
			final Number totalSize = dataAvailable() ? m_orderStatusRecord.totalSize() : null;
			return totalSize != null ? Double.valueOf( totalSize.doubleValue() ) : null;
		}
		
		@Override public Double totalCashSize() {
			final Number totalCashSize = dataAvailable() ? m_orderStatusRecord.totalCashSize() : null;
			return totalCashSize != null ? Double.valueOf( totalCashSize.doubleValue() ) : null;
		}
		
		/**
		 * An existing order never reports a target conid here.
		 */
		@Override public String getTargetConidEx() {
			return null;
		}

		@Override public Boolean getExitStrategyAvailability() {
			return m_orderStatusRecord != null ? m_orderStatusRecord.exitStrategyToolAvailable() : null;
		}
		
		@Override public String getTifDuration() {
			return dataAvailable() ? m_orderStatusRecord.tifDuration() : null;
		}

		@Override public String getEndTime() {
			return dataAvailable() ? m_orderStatusRecord.endTime() : null;
		}

		@Override public boolean isEventTrading() {
			return dataAvailable() && m_orderStatusRecord.isEventTrading();
		}

		/**
		 * Either argument may be null; the record is fixed for the object's lifetime, while the
		 * rules can be replaced.
		 */
		public StatusRecordOrderData( OrderStatusRecord record, OrderRulesResponse rules ) {
			m_orderStatusRecord = record;
			m_rules = rules;
		}

		/**
		 * Later calls to the price getters, getPrice() and getOrderType() use the new rules, and
		 * null switches them back to raw values.
		 */
		public void rules(OrderRulesResponse rules) {
			m_rules = rules;
		}
	}

	/**
	 * Default values for a new order are all settled in the constructor; nothing here re-reads the
	 * rules afterwards.
	 */
	public static class OrderRulesData implements AbstractOrderData {
		/**
		 * Origins for which a size passed by the caller takes priority over the preset size;
		 * matching is by exact string through List.contains.
		 */
		public static final List ORDER_ORIGINS_THAT_USE_PREDEFINED_SIZE = Arrays.asList(
			"MobileOptionRoll",
			"BetterComboUS",
			"SingleSidedOptionsChain",
			"OptionsWizard",
			"SwapPositions");

		/**
		 * Set only when the presets supply a default order preset.
		 */
		public boolean m_presetsLoaded = false;
		public final boolean m_closePosition;
		public final ArOrderType m_orderTypes;
		/**
		 * True when the presets hold a cash size but no share size, in which case m_size holds the
		 * cash amount.
		 */
		public final Boolean m_isCashQty;
		public final Double m_size;
		public final Double m_displaySize;
		/**
		 * The constructor overwrites this in both branches, so the initialiser only applies while
		 * construction runs.
		 */
		public String m_tif = TimeInForceToken.DAY.key();
		public final Account m_account;
		public boolean m_usePriceManagementAlgo;
		/**
		 * Never null once constructed, because a bare OrderPreset is substituted; the profit-taker
		 * and stop-loss presets may stay null.
		 */
		public OrderPreset m_defaultPreset;
		public OrderPreset m_defaultProfitTaker;
		public OrderPreset m_defaultStopLoss; 
		public final boolean m_presetsInvalid;
		public final String m_algoStrategy;
		
		/**
		 * Uses the presets branch only when the order-presets feature is allowed and the rules
		 * carry presets; otherwise defaults come straight from the rules and the last side.
		 */
		public OrderRulesData(OrderRulesResponse rules, Double size, char lastSide, boolean closePosition, Account account, String orderOrigin) {
			m_orderTypes = rules.getOrderTypes( true );
			m_closePosition = closePosition;
			m_account = account;
			final OrderPresets presets = rules.orderPresets();
			if( Control.instance().allowedFeatures().allowOrderPresets() && presets != null ) {
				Double presetSize = presets.size();
				final Double presetCashSize = presets.cashSize();
				// the cash size is used when no share size is preset
				m_isCashQty = presetSize == null && presetCashSize != null;
				if( m_isCashQty ) {
					presetSize = presetCashSize;
				}
				final boolean supportsClosePosition = presets.supportsClosePosition();
				if( closePosition ) {
					// Because && binds before ||, the preset size wins when close-position presets
					// apply and a preset size exists, or when no size was passed. For example,
					// with size 100, preset 50 and close-position presets not supported, the
					// result is 100; if they are supported, it is 50.
					m_size = supportsClosePosition && presetSize != null || size == null ? presetSize : size;
				} else if( ORDER_ORIGINS_THAT_USE_PREDEFINED_SIZE.contains( orderOrigin ) ) {
					m_size = size == null ? presetSize : size;
				} else {
					// Outside closing and the listed origins, the size passed by the caller is
					// ignored and the preset size, possibly null, is used.
					m_size = presetSize;
				}
				// When closing a position without close-position preset support, the display size
				// comes from the rules instead of the presets.
				m_displaySize = closePosition 
						? ( supportsClosePosition ? presets.displaySize() : rules.displaySize() ) 
						: presets.displaySize();
				m_tif = presets.tif().key();
				m_usePriceManagementAlgo = S.safeUnbox( presets.usePriceManagementAlgo(), false );
				final OrderPreset preset = presets.defaultOrderPreset();
				if( preset != null ) {
					m_defaultPreset = preset;
					m_defaultProfitTaker = preset.profitTaker();
					m_defaultStopLoss = m_defaultPreset.stopLoss();
					m_presetsLoaded = true;
				} else {
					// An empty preset keeps every getter that delegates to m_defaultPreset from
					// dereferencing null.
					m_defaultPreset = new OrderPreset();
				}
				// Any non-empty preset error message blocks the simplified view, as checked in
				// isSimplifiedViewCompatible().
				m_presetsInvalid = BaseUtils.isNotNull( presets.errorMessage() );
				m_algoStrategy = presets.ibalgoStrategy();
			} else {
				m_defaultPreset = OrderPreset.createDefaultOrderPreset( rules, lastSide );
				// Without presets, a null caller size falls back to the rules' default order size.
				m_size = size == null ? rules.orderSize() : size;
				m_displaySize = rules.displaySize();
				m_tif = TimeInForceToken.DAY.key();
				m_usePriceManagementAlgo = false;
				m_isCashQty = Boolean.FALSE;
				m_presetsInvalid = false;
				m_algoStrategy = null;
			}
		}

		/**
		 * A new order can be edited only when the rules offer at least one order type.
		 */
		@Override public boolean isEditable() {
			return !m_orderTypes.isEmpty();
		}

		@Override public Object getAccount() {
			return m_account;
		}

		@Override public Object getAction() {
			return null;
		}

		@Override public Object getLmtPrice() {
			return m_defaultPreset.limitPrice();
		}

		@Override public Object getPriceCap() {
			return m_defaultPreset.priceCap();
		}

		@Override public Object getProfitTakerLmtPrice() {
			return m_defaultProfitTaker != null ? m_defaultProfitTaker.limitPrice() : null;
		}

		@Override public Object getStopLossStpPrice() {
			return m_defaultStopLoss != null ? m_defaultStopLoss.stopPrice() : null;
		}

		@Override public Object getStopLossType() {
			// With no stop-loss preset the STOP type's key is reported, so a default stop-loss
			// type is always offered.
			final OrderTypeToken token = m_defaultStopLoss != null ? m_defaultStopLoss.orderType() : AttachStopType.STOP.orderTypeToken();
			return token != null ? token.key() : null;
		}

		@Override public Object getStopLossLmtPrice() {
			return m_defaultStopLoss != null ? m_defaultStopLoss.limitPrice() : null;
		}

		@Override public Object getOutsideRTH() {
			return m_defaultPreset.outsideRTH();
		}

		@Override public Object getOutsideRTHProfitTaker() {
			// Returns Boolean false, not null, when there is no profit-taker preset;
			// getOutsideRTHStopLoss() does the same.
			return m_defaultProfitTaker != null && m_defaultProfitTaker.outsideRTH();
		}

		@Override public Object getOutsideRTHStopLoss() {
			return m_defaultStopLoss != null && m_defaultStopLoss.outsideRTH();
		}

		@Override public Object getQuantity() {
			return m_size;
		}

		@Override public Object getForcedEditableFields() {
			return null;
		}

		@Override public Object getDisplaySize() {
			return m_displaySize;
		}

		@Override public Object getOptAccount() {
			return new Character( 'c' );
		}

		@Override public Object getRelOffset() {
			return m_defaultPreset.relativeOffsetAmount();
		}

		@Override public Object getRelOffsetPct() {
			return null;
		}

		@Override public Object getParentOrderId() {
			return null;
		}

		@Override public Object getStatusBGColor() {
			return null;
		}

		@Override public Object getStatusFGColor() {
			return null;
		}

		@Override public Object getOrderType() {
			return m_defaultPreset.orderType();
		}

		@Override public Object getOrderStatus() {
			return "";
		}

		@Override public Object getOrderStatusDescription() {
			return "";
		}

		@Override public Object getStopPrice() {
			return m_defaultPreset.stopPrice();
		}

		@Override public Object getTIF() {
			return m_tif;
		}

		@Override public Object getTIFProfitTaker() {
			// The profit taker and the stop loss share the main order's time in force, just as
			// they share its price-management flag below.
			return m_tif;
		}

		@Override public Object getTIFStopLoss() {
			return m_tif;
		}

		@Override public Object getTrailingAmount() {
			return m_defaultPreset.trailingAmount();
		}

		@Override public Object getTrailingAmountUnit() {
			return m_defaultPreset.trailingUnit();
		}

		@Override public Object getTriggerPrice() {
			return m_defaultPreset.touchTriggerPrice();
		}

		@Override public Object getUsePriceManagementAlgo() {
			return m_usePriceManagementAlgo;
		}

		@Override public Object getUsePriceManagementAlgoProfitTaker() {
			return m_usePriceManagementAlgo;
		}

		@Override public Object getUsePriceManagementAlgoStopLoss() {
			return m_usePriceManagementAlgo;
		}

		/**
		 * Blocked by invalid presets or by any default attached order, and checked with the
		 * NO_SIDE code because a new order has no action yet.
		 */
		@Override public boolean isSimplifiedViewCompatible() {
			return !m_presetsInvalid
					&& 
					isSimplifiedOrderModeCompatible(
							m_defaultProfitTaker != null || m_defaultStopLoss != null, 
							getOrderType(), 
							Side.NO_SIDE.code(), 
							algoStrategy() );
		}

		@Override public Object isPresetsLoaded() {
			// Returns the String "true" or "false", not a Boolean.
			return Boolean.toString( m_presetsLoaded );
		}

		@Override public Object getProfitTaker() {
			// Closing a position never shows a default profit taker; createStatus then receives
			// null, and getStopLoss() works the same way.
			return AttachOrderDisplayStatus.createStatus( !m_closePosition && m_defaultProfitTaker != null ? m_defaultProfitTaker.orderType() : null );
		}

		@Override public Object getStopLoss() {
			return AttachOrderDisplayStatus.createStatus( !m_closePosition && m_defaultStopLoss != null ? m_defaultStopLoss.orderType() : null );
		}

		@Override public boolean isActive() {
			return false;
		}
		
		@Override public Object getPresetAppliedHidden() {
			return null;
		}

		@Override public boolean dataAvailable() {
			return true;
		}

		@Override public Object orderJson() {
			return null;
		}

		@Override public Double getOrderSize(final Double orderSize) {
			// A new order has no fills yet, so the size passes through unchanged.
			return orderSize;
		}
		
		@Override public Long orderId() {
			return null;
		}

		@Override public Object getLimitPriceOffset() {
			// Reports the same preset value as getRelOffset().
			return m_defaultPreset.relativeOffsetAmount();
		}

		@Override public Object getAlgoAttributes() {
			return null;
		}

		@Override public boolean cannotCancel() {
			return false;
		}

		/**
		 * Accepts an OrderType, an OrderTypeToken or a key. Anything else is turned into a key
		 * with BaseUtils.notNull and looked up, and a null or empty value ends up as a null token,
		 * which counts as compatible.
		 */
		public static boolean isOrderTypeSimplifiedOrderModeCompatible( final Object ot ) {
			if( ot instanceof OrderType )
				return isOrderTypeSimplifiedOrderModeCompatible( ((OrderType)ot).token() );
			if( ot instanceof OrderTypeToken )
				return isOrderTypeSimplifiedOrderModeCompatible( (OrderTypeToken)ot );
			else
				return isOrderTypeSimplifiedOrderModeCompatible( !BaseUtils.isNull( ot ) ? OrderTypeToken.getByKey( BaseUtils.notNull(ot) ) : null );
		}

		/**
		 * Only a null token, LIMIT or MARKET qualifies; a stop type, for example, returns false.
		 */
		public static boolean isOrderTypeSimplifiedOrderModeCompatible( final OrderTypeToken ot ) {
			return OrderTypeToken.isNull( ot )
					|| BaseUtils.equals( OrderTypeToken.LIMIT, ot )
					|| BaseUtils.equals( OrderTypeToken.MARKET, ot );
		}

		/**
		 * All conditions must hold. Unlike the token check, a null order type fails here because
		 * it is tested first. tif1 is read as a side code by Side.get, and callers pass the action
		 * or NO_SIDE.
		 */
		public static boolean isSimplifiedOrderModeCompatible( final boolean hasAttachOrders,
				final Object orderType, final char tif1, final String algoStrategy ) {
			return !hasAttachOrders
					&& null != orderType
					&& isOrderTypeSimplifiedOrderModeCompatible( orderType )
					&& !Side.get( tif1 ).isExerciseOrLapse()
					&& BaseUtils.isNull( algoStrategy );
		}

		@Override public Integer getAttachOrderTypes() {
			return null;
		}

		@Override public Object allocationMethod() {
			// Closing a position always uses PctChange, paired with the -100 returned by
			// allocationPctChange(); otherwise the method comes from the account's allocation
			// properties, or null when there is no account or no properties.
			if( m_closePosition ) {
				return AllocationMethods.PctChange;
			}
			final AllocationProperties allocationProperties = m_account != null ? m_account.allocationProperties() : null;
			return allocationProperties != null ? allocationProperties.getAllocationMethod() : null;
		}

		@Override public Object allocationPctChange() {
			return m_closePosition ? -100. :  null;
		}

		@Override public Object getDecisionMaker() {
			return null;
		}

		@Override public String algoStrategy() {
			return m_algoStrategy;
		}

		@Override public String algoStrategyParams() {
			return null;
		}

		@Override public String getOrderSubtype() {
			return null;
		}

		@Override public Object getManualOrderTime() {
			return null;
		}

		@Override public boolean isEventTrading() {
			return false;
		}

		@Override public Boolean isInCash() {
			// FALSE when there are no presets; in the presets branch it is true only for a preset
			// cash size.
			return m_isCashQty;
		}

		@Override public Boolean getAllowDuplicateOpposite() {
			return null;
		}

		@Override public String orderDescription() {
			return null;
		}

		@Override public String orderDescriptionWithContract() {
			return null;
		}
		
		@Override public String symbol() {
			return null;
		}
		
		@Override public String getTargetConidEx() {
			return null;
		}

		@Override public Boolean getExitStrategyAvailability() {
			return null;
		}
		
		@Override public String getTifDuration() {
			return null;
		}

		/**
		 * Status, size and time fields below have no value before the order exists, so each
		 * returns null.
		 */
		@Override public Object getStatusSizeFills() {
			return null;
		}

		@Override public Double totalSize() {
			return null;
		}

		@Override public Double totalCashSize() {
			return null;
		}

		@Override public String getEndTime() {
			return null;
		}

		@Override public Object getStatusCumFill() {
			return null;
		}

		/**
		 * A new order has not been placed, so it can never be triggered.
		 */
		@Override public boolean isOrderTriggered() {
			return false;
		}
	}
}
