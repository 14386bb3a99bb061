/*
 * Builds and keeps the algo-settings block of an order entry screen in one of two modes. In the
 * legacy mode, the order's algo attributes map is shown as read-only label rows. In the editable
 * mode, there is one input row per AlgoParameter of the strategy the provider reports. Editable
 * rows are items implementing IBalgoParamProvider, held in m_algoParamItems and m_ordAlgoParams.
 * Their values travel as one string of key/value pairs, written by getStrategyParameters and read
 * back by setAlgoParameters through each item's toStream/fromStream. The container comes lazily
 * from a ViewStub in initContainerIfNeeded, which must run before m_contentView is used.
 * Per-order-type conditions can force string values or hide switches.
 */
package com.lannelor.shared.activity.orders;

import android.app.Activity;
import android.app.Dialog;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.activity.orders.AOrderParamItem.OrderChangeCallback;
import com.lannelor.shared.activity.wheeleditor.PriceWheelEditorDialogForDropDown;
import com.lannelor.shared.ui.component.PriceWheelConrollerForDropDown;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.fix.FixUtils;
import com.connection.util.BaseUtils;

import control.Price;
import control.PriceRule;
import control.Record;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import messages.tags.FixTag;

import orders.AbstractOrderData;
import orders.AlgoConfigResponse.Algo;
import orders.AlgoConfigResponse.AlgoCondition;
import orders.AlgoConfigResponse.AlgoParameter;
import orders.OrderRulesResponse;
import orders.OrderTypeToken;

import utils.NumberUtils;
import utils.S;

public class AlgoAttributes {
	
    /**
     * Null until initContainerIfNeeded inflates the stub. In legacy mode, a GONE visibility means
     * the rows must be rebuilt rather than updated.
     */
    public ViewGroup m_containerView;
    /**
     * Legacy rows keyed by attribute name, with AlgoAttributeRow values; used only by initRows and
     * updateRows.
     */
    public Map m_rows = new HashMap();
    public ViewGroup m_contentView;
    public final LayoutInflater m_layoutInflater;
	public final OrderEntryDataHolder m_oeDataHolder;
	public final IOrderEditProvider m_provider;
	/**
	 * Editable items for the current strategy; iterated when streaming values, applying defaults
	 * and checking conditions.
	 */
	public final List<IBalgoParamProvider> m_algoParamItems = new ArrayList();
	/**
	 * Holds the same objects as m_algoParamItems and is the list handed back to callers; both
	 * lists are always cleared together.
	 */
	public final List m_ordAlgoParams = new ArrayList();
	/**
	 * Strategy whose rows are currently built. When the provider reports an equal strategy,
	 * inflateIbalgoContainerAndRows returns the existing list without rebuilding; setting it to
	 * null forces the next rebuild.
	 */
	public String m_lastStrategy;
	public final OrderChangeCallback m_callback;
	// Time parameters are always editable, treated as for a new order
	public final static IManualOrderTimeAvailabilityProvider NULL_PROVIDER = new IManualOrderTimeAvailabilityProvider(){

		@Override
		public boolean isManualOrderTimeSupported() {
			return true;
		}

		@Override
		public boolean isNewOrder() {
			return true;
		}
		
	};
	
	/**
	 * The inflater is taken from the provider's activity, so the provider must already have an
	 * activity at construction.
	 */
	public AlgoAttributes(IOrderEditProvider provider, OrderEntryDataHolder oeDataHolder, OrderChangeCallback callback) {
		m_provider = provider;
		m_oeDataHolder = oeDataHolder;
		m_callback = callback;
		m_layoutInflater = LayoutInflater.from(provider.getActivity());
	}

	/**
	 * Legacy attributes win whenever legacyIbalgo returns a map; otherwise editable rows are built
	 * only if rd is non-null and a strategy is selected, else the block is hidden. The legacy and
	 * hidden paths return an empty list.
	 */
	public List updateFromAbstractData(AbstractOrderData rd, boolean wasOrderTypeChanged) {
		Map algoAttrs = legacyIbalgo(rd);
		List ordAlgoParams = Collections.emptyList();
		if(BaseUtils.isNull(algoAttrs)) {
			if( rd != null && isIbAlgoSelected() ){
				ordAlgoParams = inflateIbalgoContainerAndRows();
				String param = rd.algoStrategyParams();
				// After an order type change with no saved parameter string, defaults are applied
				// instead of parsing. Otherwise the string is parsed even when empty, which makes
				// every untouched item read a missing key and reset.
				if(wasOrderTypeChanged && BaseUtils.isNull(param)) {
					setDefaultIfAvailable();
				}else {
					setAlgoParameters(param);
				}
			}else{
				hideContainerAndResetData();
			}
		} else {
			inflateLegacyIbalgoContainerAndRows(algoAttrs);
		}
		return ordAlgoParams;
	}
	

	/**
	 * Views are not removed here; clearing m_lastStrategy makes the next
	 * inflateIbalgoContainerAndRows remove and rebuild them. m_rows is left as is.
	 */
	public final void hideContainerAndResetData() {
		if( m_containerView != null  ){
			m_containerView.setVisibility(View.GONE);
		}
		m_algoParamItems.clear();
		m_ordAlgoParams.clear();
		m_lastStrategy = null;
	}

	/**
	 * Returns the attributes only for an active order with data available, no strategy parameter
	 * string and non-null attributes. initRows later casts keys and values to String.
	 */
	public static Map legacyIbalgo(AbstractOrderData rd) {
		if(rd != null && rd.isActive() && rd.dataAvailable()) {
			Object algoAttributes = rd.getAlgoAttributes();
			String param = rd.algoStrategyParams();
			
			if (BaseUtils.isNull(param) && algoAttributes != null) {
				return (Map) algoAttributes;
			}
		} 
		return null;
	}

	

	public final boolean isIbAlgoSelected() {
		String strategy = m_provider.ibalgoStrategy();
		return BaseUtils.isNotNull(strategy);
	}

	/**
	 * The null guard matters because a ViewStub can be inflated only once. The layout resource is
	 * set before inflating, and the container starts hidden until a caller shows it.
	 */
	public final void initContainerIfNeeded() {
		if( m_containerView == null  ){
            ViewStub paramsStub = (ViewStub)m_provider.findViewById(R.id.algo_params_stub);
			paramsStub.setLayoutResource(R.layout.order_entry_ibalgo_container);
            m_containerView = (ViewGroup)paramsStub.inflate();
            m_contentView = (ViewGroup)m_containerView.findViewById(R.id.order_entry_ibalgo_container);
            TextView tv = (TextView)m_containerView.findViewById(R.id.order_entry_header_separator_text);
            if(tv != null)
            	tv.setText(R.string.ALGO_SETTINGS);

            m_containerView.setVisibility(View.GONE);
        }
	}
	
	public final void inflateLegacyIbalgoContainerAndRows(Map algoAttrs) {
		initContainerIfNeeded();
		if( m_containerView.getVisibility() == View.GONE ){
			// Hidden container: build the rows from scratch
			m_rows.clear();
			m_contentView.removeAllViews();
			initRows(algoAttrs);
            m_containerView.setVisibility(View.VISIBLE);
        }else{
            // Container already visible: updateRows keeps the row views when the key set is
            // unchanged.
            updateRows(algoAttrs); 
        }
	}

	/**
	 * Rows are built first, so the defaults reach the items of the current strategy.
	 */
	public List onOrderTypeChanged(boolean setDefaultsIfAvailable) {
		List ordParams = inflateIbalgoContainerAndRows();
		if(setDefaultsIfAvailable) {
			setDefaultIfAvailable();
		}
		return ordParams;
	}
	/**
	 * A rebuild happens only when the strategy differs from m_lastStrategy; an equal strategy
	 * returns the cached m_ordAlgoParams. Old rows and items are dropped before the new strategy
	 * is checked.
	 */
	public List inflateIbalgoContainerAndRows() {
		initContainerIfNeeded();
		
		String chosenStrategy = m_provider.ibalgoStrategy();

		if(BaseUtils.equals(chosenStrategy, m_lastStrategy)){
			return m_ordAlgoParams;
		}
		if(m_contentView.getChildCount() > 0){
			m_contentView.removeAllViews(); 
		}
		m_algoParamItems.clear();
		m_ordAlgoParams.clear();

		if(! isIbAlgoSelected()){
			hideContainerAndResetData();
			return Collections.emptyList();
		}
        
        // If the strategy is not in the provider's algo list, the parameter list is empty.
        Algo chosenAlgo = OrderEntryDataHolder.findAlgoParams(m_provider.ibalgoList(), chosenStrategy);

        List<AlgoParameter> algoParams;
        
        if (chosenAlgo != null) {
            algoParams = chosenAlgo.parameters();
        } else {
            algoParams = Collections.emptyList();
        }

        // m_lastStrategy is not recorded on this path, so the next call tries the lookup again.
        if (S.isNull(algoParams)) {
            S.warning("AlgoAttributes.inflateIbalgoContainerAndRows: no parameters for " + chosenAlgo);
			return Collections.emptyList();
        }

		m_containerView.setVisibility(View.VISIBLE);
        // Recorded only after parameters were found and the container was shown.
        m_lastStrategy = chosenStrategy;

		View row;
        // valueClassName is compared case-insensitively. Double and Integer share AlgoDouble,
        // which checks for Integer itself. An unknown class leaves row null, so nothing is added
        // and an error is logged.
        for(AlgoParameter ap : algoParams){
            String className = ap.valueClassName();
            if(S.equalsIgnoreCase(className, "Boolean")){
            	row = m_layoutInflater.inflate(R.layout.order_entry_any_boolean_holder, null);
            	AlgoSwitchParam algoSP = new AlgoSwitchParam(ap, m_provider, row, R.id.hidden_focus_requester, R.id.boolean_switch, R.id.RowLabel, m_callback);
            	m_algoParamItems.add(algoSP);
            	m_ordAlgoParams.add(algoSP);
            }
            else if(S.equalsIgnoreCase(className, "Double") || S.equalsIgnoreCase(className, "Integer")){
            	row = m_layoutInflater.inflate(R.layout.order_entry_any_double_holder, null);
            	AlgoDouble algoD = new AlgoDouble(ap, m_oeDataHolder, m_provider, (ArrayList) null, row, R.id.EditDoubleValue, R.id.DoubleValueReadOnlyValue, m_callback, R.id.DoubleValueDropDown, R.id.DoubleValueEditor, R.id.DoubleValueMinus, R.id.DoubleValuePlus);
            	m_algoParamItems.add(algoD);
            	m_ordAlgoParams.add(algoD);
            }
            else if(S.equalsIgnoreCase(className, "String")){
            	row = m_layoutInflater.inflate(R.layout.order_entry_any_spinner_holder, null);
            	AlgoStringParam algoSSP = new AlgoStringParam(ap, m_provider, ap.legalStrings(), row, R.id.AnySpinner, R.id.TextViewReadOnlySpinnerValue, R.id.SpinnerLabel, m_callback);
            	m_algoParamItems.add(algoSSP);
            	m_ordAlgoParams.add(algoSSP);
            }
            else if(S.equalsIgnoreCase(className, "Time")){
            	row = m_layoutInflater.inflate(R.layout.order_entry_any_time_holder, null);
            	// NULL_PROVIDER makes every algo time row behave as editable for a new order.
            	AlgoTimeParam algoTime = new AlgoTimeParam(ap, NULL_PROVIDER, m_provider.getActivity(), row, R.id.manual_order_date, R.id.manual_order_time, m_callback);
            	m_algoParamItems.add(algoTime);
            	m_ordAlgoParams.add(algoTime);
            }else{
            	row = null;
            }
            if(row != null){
                m_contentView.addView(row);

                // Each of the four row layouts must contain R.id.RowLabel, because the parameter
                // name is written there unchecked.
                TextView pName = (TextView)row.findViewById(R.id.RowLabel);
                pName.setText(ap.name());
            }else{
            	S.err("AlgoAttributes.inflateIbalgoContainerAndRows: unknown class name " + className);
            }
        }
        
        
        // Runs after all rows exist, with the same flag for every item.
        for(IBalgoParamProvider p: m_algoParamItems) {
        	p.setLabel(false);
        }
        

        return m_ordAlgoParams;
	}
	
	/**
	 * Each AlgoAttributeRow adds itself to m_contentView in its constructor, so rows appear in the
	 * map's iteration order.
	 */
	public final void initRows(Map algoAttrs){
		for(Object o : algoAttrs.entrySet()){
            Entry e = (Entry)o;
            String key = (String)e.getKey();
            AlgoAttributeRow row = new AlgoAttributeRow(key, (String) e.getValue());
            m_rows.put(key, row);
        }
	}
	
	/**
	 * An equal key set updates the texts in place; any difference, such as {A,B} against {A,C},
	 * clears and rebuilds every row.
	 */
	public final void updateRows(Map algoAttrs){
		if(BaseUtils.equals(m_rows.keySet(), algoAttrs.keySet())){
            for(Object o : algoAttrs.entrySet()){
                Entry e = (Entry)o;
                AlgoAttributeRow row = (AlgoAttributeRow)m_rows.get(e.getKey()); 
                row.updateValue((String)e.getValue(), (String)e.getKey());
            }
		}else{
			m_rows.clear();
			m_contentView.removeAllViews();
			initRows(algoAttrs);
		}
	}
	
    /**
     * Non-static so it can use the outer inflater and content view. The row is inflated against
     * m_contentView for layout params but not attached, then added explicitly.
     */
    public class AlgoAttributeRow{
        public TextView m_valueTV;
        public AlgoAttributeRow(String key, String value){
            View row = m_layoutInflater.inflate(R.layout.order_entry_label_row, m_contentView, false);
            TextView keyTV = (TextView)row.findViewById(R.id.RowLabel);
            keyTV.setText(key);
            m_valueTV = (TextView)row.findViewById(R.id.value);
            updateValue(value, key);
            
            m_contentView.addView(row);

            // The key label gets accessibility text key and id key + "_VALUE"; updateValue gives
            // the value view the same id with the value as text.
            BaseUIUtil.accessabilityDescription(keyTV, key, key + "_VALUE" );
        }
        public void updateValue(String value, String key){
            m_valueTV.setText(value);
            BaseUIUtil.accessabilityDescription(m_valueTV, value, key + "_VALUE" );
        }
    }

	/**
	 * Returns null when no strategy is selected. Otherwise items write their pairs into a map
	 * keyed by parameter id, then pairs are joined with FLD_SEP and key from value with GRP_SEP.
	 * For example, ids a=1 and b=Y give a GRP 1 FLD b GRP Y, in HashMap order. An empty string
	 * results when no item wrote a value.
	 */
	public String getStrategyParameters() {
		if(!isIbAlgoSelected()) {
			return null;
		}
		Map<String, String> algoAttributes = new HashMap<>();
		for(IBalgoParamProvider pp: m_algoParamItems) {
			pp.toStream(algoAttributes);
		}
		StringBuilder writer = new StringBuilder();
		for (String p : algoAttributes.keySet() ) {
			String value = algoAttributes.get(p);
			if (writer.length() > 0) writer.append(FixUtils.FLD_SEP);
			writer.append(p).append(FixUtils.GRP_SEP).append(value);
		}
		return writer.toString();
	}

	/**
	 * Inverse of getStrategyParameters. A piece that does not split into exactly two parts is
	 * logged and dropped. Every item then reads the map, including an empty one when param is null
	 * or empty.
	 */
	public final void setAlgoParameters(String param) {
		Map<String, String> algoAttributes = new HashMap<>();
		if (!BaseUtils.isNull(param)) {
			List<String> values = BaseUtils.splitIgnoreSpacesList(param, FixUtils.FLD_SEP, true);
			for(String value: values) {
				List<String> parts = BaseUtils.splitIgnoreSpacesList(value, FixUtils.GRP_SEP, true);
				if(parts.size()==2) {
					algoAttributes.put(parts.get(0), parts.get(1));
				}  else {
					S.err("AlgoAttributes.setAlgoParameters: incorrect key/vale par " + value);
				}
			}
		}
		
		for(IBalgoParamProvider pp: m_algoParamItems) {
			pp.fromStream(algoAttributes);
		}
	}
	
	/**
	 * Contract for editable rows. toStream() gives the item's value as text or null, toStream(Map)
	 * and fromStream(Map) use the parameter id as key, and checkForConditions is a no-op unless
	 * overridden.
	 */
	public interface IBalgoParamProvider{
		AlgoParameter algoParam();
		String toStream();
		void toStream(Map stream);
		void fromStream(Map stream);
		void setLabel(boolean needLabel);
		void setDefaultIfAvailable();
		default void checkForConditions(OrderTypeToken orderToken) {}
	}
	
	/**
	 * Values that BaseUtils.isNotNull rejects leave the key absent. Unicode formatting characters
	 * are stripped before storing.
	 */
	public static void setAlgoParamToStream(IBalgoParamProvider bppp, Map stream) {
		String value = bppp.toStream();
			if(BaseUtils.isNotNull(value)) {
				stream.put(bppp.algoParam().id(), BaseUIUtil.removeUnicodeFormattingCharacters(value));
			}
	}

	/**
	 * A present key is parsed by the item's getObject. A missing key gives Double.MAX_VALUE for
	 * AlgoDouble and null otherwise. Items the user changed keep their value, so restoring saved
	 * parameters never overwrites an edit.
	 */
	public static void readAlgoParamFromStream(AOrderParamItem opi, AlgoParameter ap, Map stream) {
		String algoParam = (String)stream.get(ap.id());
		Object value = BaseUtils.isNotNull(algoParam) ? opi.getObject(algoParam) : opi instanceof AlgoDouble ? Double.MAX_VALUE : null;
		if(! opi.changedByUser()) {  
			opi.setValue(value);
		}
	}
	/**
	 * Drop-down over the parameter's legal strings; the text itself is the value, so getObject and
	 * getString return their input.
	 */
	public static class AlgoStringParam extends OrderParameterItemStringDropDown implements IBalgoParamProvider {

		public final AlgoParameter m_param;

		@Override
		public String getObject(String value) {
			return value;
		}

		public String getString(String value) {
			return value;
		}

		@Override
		public void update(Object value) {			
		}
		
		
		public AlgoStringParam(AlgoParameter param, IActivityAndContentViewProvider provider, List<String> legalStrings, View container, int containerId,
				int labelId, int dropDownId, OrderChangeCallback callback) {
			super(provider, legalStrings, container, containerId, labelId, dropDownId, callback);
			m_param = param;
			setupHelpHintIfNeeded(this, param);
		}

		@Override
		public int containerGap() {
			return 0;
		}

		@Override
		public String toStream() {
			return getStringValue();
		}

		@Override
		public void toStream(Map stream) {
			setAlgoParamToStream(this, stream);
		}

		@Override
		public void fromStream(Map stream) {
			readAlgoParamFromStream(this, m_param, stream);
		}

		@Override
		public AlgoParameter algoParam() {
			return m_param;
		}

		@Override
		public void setDefaultIfAvailable() {
			if(BaseUtils.isNotNull(m_param.defaultValue())) {
				setValue(m_param.defaultValue());
			}
		}

		/**
		 * The first condition matching the token with a non-null required value forces that value
		 * and disables the row. Matches with a null value are logged and skipped. With no forcing
		 * condition, the row is enabled again and keeps its value.
		 */
		@Override
		public void checkForConditions(OrderTypeToken orderToken) {
			String newValue = null;
			String originalValue = null;
			List<AlgoCondition> conditions = m_param.enabledConditions();
			if(S.isNotNull(conditions)) {
				for(AlgoCondition condition:conditions ) {
					if(BaseUtils.equals(condition.orderTypeToken(), orderToken)) {
						originalValue = condition.requiredValue();
						S.log(String.format("AlgoStringParam.enabledConditions: %s (%s) set '%s' due '%s'",m_param.name(), m_param.id(), originalValue, condition), true);			
						if(BaseUtils.isNotNull(originalValue)) {
							newValue = originalValue;
							break;
						}
					}
				}
			}
			if(BaseUtils.isNotNull(newValue)) {
				setValue(newValue);
			}
			setEnabled(BaseUtils.isNull(newValue));
		}
	}
	
	/**
	 * Switch row. While hidden by a condition, it neither writes to nor reads from the parameter
	 * stream, so the strategy string leaves it out.
	 */
	public static class AlgoSwitchParam extends OrderParameterSwitch implements IBalgoParamProvider {

		public final AlgoParameter m_param;
		public boolean m_hiddenByCondition;

		public AlgoSwitchParam(AlgoParameter param, IBaseEditProvider parentActivity, View container, int hiddenFocusRequesterId,
				int switchId, int labelId, OrderChangeCallback callback) {
			super(parentActivity, container, hiddenFocusRequesterId, switchId, labelId, callback);
			m_param = param;
			setValue(false);
			setupHelpHintIfNeeded(this, param);
		}
		
		@Override
		public Boolean getObject(String value) {
			return FixTag.fromFixEncodable(value);
		}

		/**
		 * Null becomes false, so a missing key read by readAlgoParamFromStream turns the switch
		 * off.
		 */
		public void setValue(Boolean object) {
			super.setValue(object == null ? false : object); 
		}

		@Override
		public void update(Object value) {			
		}

		public void setLabelValue(Boolean value) {
		}		

		@Override
		public String toStream() {
			return FixTag.toFixEncodable(getValue());
		}

		@Override
		public void toStream(Map stream) {
			if(! m_hiddenByCondition) {
				setAlgoParamToStream(this, stream);
			}
		}

		@Override
		public void fromStream(Map stream) {
			if(! m_hiddenByCondition) {
				// Listening is stopped around the read and restarted after it; keep both calls
				// paired.
				stopUpdatesListening();
				readAlgoParamFromStream(this, m_param, stream);
				startUpdatesListening();
			}
		}

		@Override
		public int containerGap() {
			return 0;
		}

		@Override
		public AlgoParameter algoParam() {
			return m_param;
		}

		@Override
		public void setDefaultIfAvailable() {
			if(BaseUtils.isNotNull(m_param.defaultValue())) {
				// Boolean.valueOf yields true only for "true" in any case; any other default text
				// gives false.
				setValue(Boolean.valueOf(BaseUtils.notNull(m_param.defaultValue())));
			}
		}

		/**
		 * The switch is hidden when any condition for the token is marked hidden. Container
		 * visibility changes only when the hidden state flips, and isVisible reports false while
		 * hidden.
		 */
		@Override
		public void checkForConditions(OrderTypeToken orderToken) {
			boolean newHiddenByCondition = false;
			List<AlgoCondition> conditions = m_param.enabledConditions();
			if(S.isNotNull(conditions)) {
				for(AlgoCondition condition:conditions ) {
					if(BaseUtils.equals(condition.orderTypeToken(), orderToken)) {
						if(condition.isHidden()) {
							S.log(String.format("AlgoSwitchParam.enabledConditions: Hide %s (%s) due '%s'",m_param.name(), m_param.id(), condition), true);
							newHiddenByCondition = true;
							break;
						}
					}
				}
			}
			if(m_hiddenByCondition != newHiddenByCondition) {
				m_hiddenByCondition = newHiddenByCondition;
				setContainerVisible(!m_hiddenByCondition);
			}
			
		}

		@Override
		public boolean isVisible() {
			return super.isVisible() && ! m_hiddenByCondition;
		}
	}
	
	/**
	 * Wheel editor dialog whose controller shows values through OrderRulesResponse.formatQuantity;
	 * AlgoDouble uses it for Integer parameters.
	 */
	public static class AlgoIntegerDialog extends PriceWheelEditorDialogForDropDown {
		public AlgoIntegerDialog(Activity act, PriceRule priceRule, Price price, Price parentPrice, Price maxValue, OrderParamItemWheelEditor param, Record c, ViewGroup parent,
				View driver, boolean isPriceRequired, IOrderEntryHolder oeDataHolder, boolean callerNeedsToKeepObject) { 
			super(act, priceRule, price, parentPrice, maxValue, param, c, parent, driver, isPriceRequired, oeDataHolder, callerNeedsToKeepObject);
		}

		@Override
		public PriceWheelConrollerForDropDown instantiateController(ViewGroup parent, double price, PriceRule priceRule, Record c, boolean isPriceRequired, IOrderEntryHolder orderData, OrderParamItemWheelEditor parentIWE, boolean callerNeedsToKeepObject) {
			PriceWheelConrollerForDropDown res = new PriceWheelConrollerForDropDown(parent, price, priceRule, c, isPriceRequired, orderData, parentIWE, callerNeedsToKeepObject){

				@Override
				public String getStringValue(double price) {
					return OrderRulesResponse.formatQuantity(price);
				}
			};
			
			return res;
		}
	}

	/**
	 * Numeric row for Double and Integer parameters. It starts at Double.MAX_VALUE, the same value
	 * used for a missing key in readAlgoParamFromStream and for no default in
	 * setDefaultIfAvailable.
	 */
	public static class AlgoDouble extends OrderParamItemPrice implements IBalgoParamProvider {

		public final AlgoParameter m_param;
		public final boolean m_isInteger;
		public final OrderRulesResponse m_rule;
		public final Price m_maxValue;
		public final Price m_minValue;


		public AlgoDouble(AlgoParameter param, OrderEntryDataHolder orderEntryDataHolder, IOrderEditProvider edit, ArrayList dropDownOptions,
				View container, int containerId, int labelId, OrderChangeCallback callback, int dropDownId,int editorId, int minusId, int plusId) {
			super(orderEntryDataHolder, edit, dropDownOptions, container, containerId, labelId, callback, dropDownId, editorId, minusId, plusId);
			m_param = param;
			m_isInteger = S.equalsIgnoreCase(m_param.valueClassName(), "Integer");
			// Relies on m_isInteger having been set on the line before.
			setuptInpuField();
			// Integer parameters use createTemplate() with no argument; others pass "0.01". The
			// rule's PriceRule then parses the max, min and default strings.
			m_rule = m_isInteger ? OrderRulesResponse.createTemplate() : OrderRulesResponse.createTemplate("0.01");
			// Set through super because the override below ignores its argument, so m_rule cannot
			// be replaced later.
			super.orderRules(m_rule);
			PriceRule priceRule = m_rule.getPriceRule();
			
			m_maxValue = priceRule.getPrice(m_param.maxValue());
			m_minValue = priceRule.getPrice(m_param.minValue());
			// With no usable minimum, the price rule is told to accept zero.
			if(S.isNull(m_minValue.value())) {
				priceRule.allowZeroPrice(true);
			}
			setValue(Double.MAX_VALUE);
			setupHelpHintIfNeeded(this, param);
		}
		@Override
		public int containerGap() {
			return 0;
		}

		@Override
		public void update(Object value) {			
		}

		@Override
		public Double getInitValue() {
			return 0d;
		}

		@Override
		public boolean isPriceRequired() {
			return m_param.required();
		}

		@Override
		public String getString(Double value) {
			// Integer display truncates: 3.7 shows as "3", and a value S.isNull treats as null
			// shows as "".
			return m_isInteger ?  S.isNull(value) ? "" : String.valueOf(value.intValue()) : super.getString(value);
		}

		@Override
		public boolean isEmptyAllowed() {
			return true;
		}

		@Override
		public int hiddenFocusRequesterId() {
			return R.id.hidden_focus_requester;
		}

		@Override
		public boolean setupPriceSpecificDocument() {
			return false;
		}

		/**
		 * Example with min 1 and max 100: a null value passes unless the parameter is required,
		 * 150 fails on max, 0.5 fails on min, and 50 passes. Absent bounds, per S.isNull, are
		 * skipped.
		 */
		@Override
		public boolean isValidValue(Double price) {
			if(S.isNull(price) && m_param.required())  {
				return false;
			}
			if(!(S.isNull(price))) {
				Price maxValue = maxValue(); 
				double max = maxValue.value();
				if(!S.isNull(max)) {
					if(price > maxValue.value()) {
						return false;
					}
				}
			}
			double mv = m_minValue.value();
			return ! (!S.isNull(price) && !S.isNull(mv) && (price < mv));
		}

		@Override
		public String toStream() {
			Double value = getValue();
			if(! S.isNull(value)) {
				// Integers are truncated before formatting, so 12.9 is written as "12".
				return m_isInteger ? Integer.toString((Integer)(value.intValue())) : getString(value);
			}
			return null;
		}

		@Override
		public void toStream(Map stream) {
			setAlgoParamToStream(this, stream);
		}


		@Override
		public void fromStream(Map stream) {
			readAlgoParamFromStream(this, m_param, stream);
		}
		@Override
		public Price maxValue() {
			return m_maxValue;
		}

		@Override
		public AlgoParameter algoParam() {
			return m_param;
		}
		@Override
		public OrderRulesResponse orderRules() {
			return m_rule;
		}
		/**
		 * Left empty so m_rule, set in the constructor, stays in use.
		 */
		@Override
		public void orderRules(OrderRulesResponse orderRules) {
		}
		@Override
		public Dialog createDialogForDropDown(Activity activity, View driver, PriceRule pr, Price price, Price parentPrice, boolean callerNeedsToKeepObject) {
			if(m_isInteger) {
				// Integer parameters get the quantity-formatting dialog with no Record and no
				// price requirement.
				return new AlgoIntegerDialog(activity, pr, price, parentPrice, maxValue(), this, null, dataHolder().provider().contentView(), driver, false, dataHolder(), callerNeedsToKeepObject);
			}
			return super.createDialogForDropDown(activity, driver, pr, price, parentPrice, callerNeedsToKeepObject);
		}
		/**
		 * A default string is parsed by the rule, with 0 if parsing returns null. Without a
		 * default, the value is Double.MAX_VALUE when the minimum is absent or the parameter is
		 * optional; a required parameter with minimum 5 gets 5.
		 */
		@Override
		public void setDefaultIfAvailable() {
			Price min = m_minValue;
			boolean isGoodMin = !S.isNull(min.value());
			String defValue = m_param.defaultValue();
			double resultValie;
			if(BaseUtils.isNotNull(defValue)) {
				Price defaultPrice = m_rule.getPriceRule().getPrice(defValue);
				resultValie = defaultPrice != null ? defaultPrice.value() : 0;
			}else {
				resultValie = ! isGoodMin || ! m_param.required() ? Double.MAX_VALUE : min.value();
			}
			setValue(resultValie);
		}
		

		public final void setuptInpuField() {
			TextView tv = inlineTextEditor();
			if(tv != null) {
				// Integer fields take digits only; Double fields also allow a decimal point.
				tv.setInputType(m_isInteger ? InputType.TYPE_CLASS_NUMBER : (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL));
			}
		}
	}
	/**
	 * If the row has an info icon, it shows the parameter's description when clicked, or is hidden
	 * when there is no description. Rows without the icon are left alone.
	 */
	public static void setupHelpHintIfNeeded(AOrderParamItem opi, AlgoParameter ap) {
		 View hintImg = opi.container().findViewById(R.id.info_icon);
		 String text = ap.description();
		 if( hintImg != null ) {
			 if(BaseUtils.isNotNull(text)) {
				 hintImg.setOnClickListener( (v) ->  BaseUIUtil.showTextInPopup(v,text) );
			 }else {
				 hintImg.setVisibility(View.GONE);
			 }
		 }
	}

	/**
	 * Every item is checked against the order type token currently held by the data holder.
	 */
	public void checkEnabledConditions() {
		OrderTypeToken token = m_oeDataHolder.orderTypeToken();
		for(IBalgoParamProvider pp: m_algoParamItems) {
			pp.checkForConditions(token);
		}
	}

	/**
	 * Conditions run after the defaults, so a value forced by a condition overrides the default.
	 */
	public void setDefaultIfAvailable() {
		for(IBalgoParamProvider pp: m_algoParamItems) {
			pp.setDefaultIfAvailable();
		}
		checkEnabledConditions();
	}
	
	/**
	 * Time-only row: the date editor is hidden, and the value travels as epoch milliseconds in
	 * decimal text.
	 */
	public static class AlgoTimeParam extends OrderParamItemOrderTime implements IBalgoParamProvider {
		public final AlgoParameter m_param;
		
		public AlgoTimeParam(AlgoParameter param, IManualOrderTimeAvailabilityProvider p, Activity activity, View container,
				int dateId, int timeId, OrderChangeCallback callback) {
			super(p, activity, container, dateId, timeId, callback);
			m_param = param;
			setValue(null);
	        dateEditor().setVisibility(View.GONE);
	        setReadWriteMode();
	        setupHelpHintIfNeeded(this, param);
		}

		@Override
		public int containerGap() {
			return 0;
		}

		@Override
		public void setValue(Calendar object) {
			super.setValue(object);
			// Every value change, including the initial null, also calls resetReadOnlyMode.
			resetReadOnlyMode();
		}

		/**
		 * Empty text, or a parse result S.isNull rejects, gives null. Otherwise the result is a
		 * Calendar in the default time zone at those milliseconds.
		 */
		@Override
		public Calendar getObject(String value) {
			if(BaseUtils.isNull(value)) {
				return null;
			}
			long date = NumberUtils.parseLong(value);
			if(S.isNull(date)) {
				return null;
			}
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(date);
			return calendar;
		}

		@Override
		public void update(Object value) {			
		}

		@Override
		public String toStream() {
			Calendar value = getValue();
			if(value != null) {
				Date date = value.getTime();
				long time = date.getTime();
				return Long.toString(time);
			}
			return null;
		}

		@Override
		public void toStream(Map stream) {
			setAlgoParamToStream(this, stream);
		}

		@Override
		public void fromStream(Map stream) {
			readAlgoParamFromStream(this, m_param, stream);
		}
		@Override
		public AlgoParameter algoParam() {
			return m_param;
		}
		/**
		 * A default that does not parse leaves the current value unchanged.
		 */
		@Override
		public void setDefaultIfAvailable() {
			Calendar tValue = null;
			String defValue = m_param.defaultValue();
			if(BaseUtils.isNotNull(defValue)) {
				tValue = getObject(defValue);
			}
			if(tValue != null) {
				setValue(tValue);
			}
		}
	}
}
