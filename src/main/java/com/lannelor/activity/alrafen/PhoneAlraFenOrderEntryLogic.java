/*
 * Builds the phone order entry screen on the shared base logic: a two-tab strip switches between
 * simple and complex modes, and spinner editors are filled from the subscription's order rules and
 * saved config. The mode lives in the inherited m_complexOrder flag. Each tab selection flips that
 * flag, then refreshes row visibility and buttons and flags a user change. Complex-only rows show
 * only while the flag is set, and the stop limit row also depends on the selected stop type.
 * storeSelectedValues writes the editors back into the config.
 */
package com.lannelor.activity.alrafen;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.alrafen.AlraFenEntryConfig;
import com.lannelor.shared.activity.alrafen.IAlraFenOrderEntryProvider;
import com.lannelor.shared.activity.alrafen.OrderTypeTokenUI;
import com.lannelor.shared.ui.editor.PriceAdapter;
import com.lannelor.shared.ui.editor.QuantityAdapter;
import com.lannelor.shared.ui.editor.TwsSpinnerEditor;
import com.google.android.material.tabs.TabLayout;

import control.Price;
import control.PriceRule;

/**
 * Logic for the phone Book Trader order entry screen.
 */
public class PhoneAlraFenOrderEntryLogic extends AlraFenOrderEntryLogic {

	/**
	 * m_tabView - Selects between simple and complex order modes.
	 */
	public TabLayout m_tabView;
	
	/**
	 * Quantity spinner whose choices step by the order rules' size increment; set up in
	 * initEditors.
	 */
	public TwsSpinnerEditor m_quantityEditor;

	/**
	 * m_targetOffsetEditor - Complex order target offset.
	 */
	public TwsSpinnerEditor m_targetOffsetEditor;
	/**
	 * m_targetOffsetRow - Target offset row UI.
	 */
	public View m_targetOffsetRow;
	
	/**
	 * m_stopOffsetEditor - Complex order stop offset.
	 */
	public TwsSpinnerEditor m_stopOffsetEditor;
	/**
	 * m_stopOffsetRow - Stop offset row UI.
	 */
	public View m_stopOffsetRow;
	
	/**
	 * m_stopTypeEditor - Selects the stop order type.
	 */
	public Spinner m_stopTypeEditor;
	
	/**
	 * m_stopTypeRow - Stop type row UI.
	 */
	public View m_stopTypeRow;
	
	/**
	 * m_stopLimitOffsetEditor - Complex order stop limit offset.
	 */
	public TwsSpinnerEditor m_stopLimitOffsetEditor;
	/**
	 * m_stopLimitOffsetRow - Stop limit offset row UI.
	 */
	public View m_stopLimitOffsetRow;
	
	public PhoneAlraFenOrderEntryLogic(IAlraFenOrderEntryProvider provider, Intent apmCtx) {
		super(provider, apmCtx);
	}
	
	/**
	 * Adds the tabs already selected to match the current mode, then attaches the listener, so the
	 * initial selection does not fire a toggle. The listener flips the mode instead of reading
	 * which tab was chosen, which works because there are two tabs and reselecting the active one
	 * is ignored.
	 */
	public final void initTabs() {
		m_tabView.addTab(m_tabView.newTab().setText(R.string.SIMPLE), !m_complexOrder);
		m_tabView.addTab(m_tabView.newTab().setText(R.string.COMPLEX), m_complexOrder);
		m_tabView.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			
			@Override public void onTabSelected(TabLayout.Tab tab) {
				onOrderTypeToggle();
			}
			@Override public void onTabReselected(TabLayout.Tab tab) {}
			@Override public void onTabUnselected(TabLayout.Tab tab) {}
		});
	}
	
	/**
	 * Asks the order rules for the tick size at this price and lets the rule turn it into the
	 * adapter's step. The initial selection is the rule-formatted string of the price, so it
	 * matches an adapter entry.
	 */
	public final TwsSpinnerEditor initPriceEditor(int editorViewId, PriceRule rule, double price) {
		Price priceIncrement = rule.getPriceIncrement(m_subscription.orderRules().priceIncrementForPrice(price));
		PriceAdapter adapter = new PriceAdapter(m_provider.getActivity(), rule, priceIncrement.value());
		TwsSpinnerEditor editor = (TwsSpinnerEditor)findViewById(editorViewId);
		editor.setAdapter(adapter);
		editor.setSelection(rule.getPrice(price).toString());
		return editor;
	}
	
	/**
	 * Every editor shares one listener that only flags the change as made by the user; the stop
	 * type spinner also reruns the stop limit row check. m_stopLimitOffsetRow is found before
	 * setupStopLimitOffsetRow runs at the end, which needs it.
	 */
	@Override public void initEditors() {
		TwsSpinnerEditor.OnItemSelectedListener listener = new TwsSpinnerEditor.OnItemSelectedListener() {
			@Override public void onItemSelected(TwsSpinnerEditor view, int position) { m_provider.changedByUser(true); }
		};

		// Initialize the quantity spinner with legal values
        Integer sizeIncrement = m_subscription.orderRules().sizeIncrement();
		QuantityAdapter adapter = new QuantityAdapter(m_provider.getActivity(), true, sizeIncrement);
		m_quantityEditor = (TwsSpinnerEditor)findViewById(R.id.quantityEditor);
		m_quantityEditor.setAdapter(adapter);
		m_quantityEditor.setSelection(Double.toString(m_subscription.config().quantity()));
		m_quantityEditor.setOnItemSelectedListener(listener);
		
		PriceRule rule = priceRule();
		m_targetOffsetEditor = initPriceEditor(R.id.targetOffsetEditor, rule, m_subscription.config().targetOffset());
		m_targetOffsetEditor.setOnItemSelectedListener(listener);
		m_targetOffsetRow = findViewById(R.id.alrafen_target_offset_row);
		
		m_stopOffsetEditor = initPriceEditor(R.id.stopOffsetEditor, rule, m_subscription.config().stopOffset());
		m_stopOffsetEditor.setOnItemSelectedListener(listener);
		m_stopOffsetRow = findViewById(R.id.alrafen_stop_off_row_RENAME);
		
		m_stopLimitOffsetEditor = initPriceEditor(R.id.stopLimitOffsetEditor, rule, m_subscription.config().stopLimitOffset());
		m_stopLimitOffsetEditor.setOnItemSelectedListener(listener);
		m_stopLimitOffsetRow = findViewById(R.id.alrafen_stop_limit_offset_row);

		m_stopTypeEditor = (Spinner)findViewById(R.id.stopTypeSpinner);
		initStopTypeEditor(m_stopTypeEditor);
		m_stopTypeEditor.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			@Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				setupStopLimitOffsetRow();
				m_provider.changedByUser(true);
			}
			@Override public void onNothingSelected(AdapterView<?> parent) { }
		});
		setupStopLimitOffsetRow();
		
		m_stopTypeRow = findViewById(R.id.alrafen_stop_type_row);

	}
	
	/**
	 * Example: in complex mode with a stop type that needs no limit offset, three rows show and
	 * the stop limit row is GONE. In simple mode all four rows are GONE whatever the stop type.
	 */
	@Override public void updateEditorsVisibility() {
		int visibility = m_complexOrder ? View.VISIBLE : View.GONE;
		
		m_targetOffsetRow.setVisibility(visibility);
		m_stopOffsetRow.setVisibility(visibility);
		m_stopTypeRow.setVisibility(visibility);

		visibility = (!isStopLimitOffsetVisible()) ? View.GONE : visibility;
		m_stopLimitOffsetRow.setVisibility(visibility);
	}

	public final void setupStopLimitOffsetRow() {
		int visibility = m_complexOrder && isStopLimitOffsetVisible() ? View.VISIBLE : View.GONE;
		m_stopLimitOffsetRow.setVisibility(visibility);
	}

	/**
	 * The flag is flipped before visibility and buttons are refreshed, so both read the new mode.
	 */
	public final void onOrderTypeToggle() {
		m_complexOrder = !m_complexOrder;
		updateEditorsVisibility();
		updateButtons();
		m_provider.changedByUser(true);
	}

	/**
	 * The tab strip is looked up through the provider after the base setup, then tabs are built
	 * from the current m_complexOrder.
	 */
	@Override public void onCreate(AlraFenOrderEntrySubscription subscription) {
		super.onCreate(subscription);
		m_tabView = (TabLayout)m_provider.findViewById(R.id.tabs);
		initTabs();
		setWatermark();
	}

    /**
     * The cast relies on the stop type spinner holding OrderTypeTokenUI items.
     */
    @Override
    public OrderTypeTokenUI getSelectedStopType() {
        return (OrderTypeTokenUI)m_stopTypeEditor.getSelectedItem();
    }

	/**
	 * Stores every editor's value, including the stop limit offset even when its row is hidden,
	 * along with the mode and confirm flag, then records the price chosen in the price list.
	 */
	@Override public void storeSelectedValues() {
		AlraFenEntryConfig config = m_subscription.config();
		config.quantity((Integer)m_quantityEditor.getSelection());
		config.targetOffset((Double)m_targetOffsetEditor.getSelection());
		config.stopOffset((Double)m_stopOffsetEditor.getSelection());
		config.stopType(getSelectedStopType().token().key());
		config.stopLimitOffset((Double)m_stopLimitOffsetEditor.getSelection());
		config.isComplex(m_complexOrder);
        config.confirm(confirm());

		m_subscription.selectedPrice(m_priceListAdapter.getSelectedPrice());
	}

	/**
	 * @return layout for the items of the stop type spinner's dropdown.
	 */
    @Override
	public int stopTypeItemLayoutId() {
		return R.layout.support_simple_spinner_dropdown_item;
	}
}
