/*
 * Drives a screen that creates or edits one alert condition of type price, trade, margin or time,
 * with the host supplying views, intent, activity and the entered price and percent through
 * IConditionEditProvider. init reads the condition, its index and logic bind from the intent,
 * wires the spinners and editors, and preloads them from an existing condition. onResumeGuarded
 * then makes only the type's view holders visible, first opening contract search when a price
 * condition has no contract. onActivityResult hands the chosen contract to the subscription or
 * closes the screen. createResult validates and packs a ConditionInfo rebuilt from the widgets,
 * and isChanged compares the widgets to the original. init must run first, since the other methods
 * use the subscription, editors and time editor it sets.
 */
package com.lannelor.shared.activity.alerts;

import alerts.AlertInfo;
import alerts.AlertTriggerMethod;
import alerts.ConditionType;
import alerts.SecTypeWrapper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.activity.orders.AOrderParamItem;
import com.lannelor.shared.activity.selectcontract.ContractSelectedParcelable;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.util.ActivityRequestCodes;
import com.lannelor.shared.util.QueryContractStarter;
import com.connection.util.BaseUtils;

import contract.SecType;

import control.Price;

import java.text.ParseException;
import java.util.Calendar;

import lang.CL;

import utils.DateFormatHelper;

public class ConditionEditActLogic {

	public final IConditionEditProvider m_provider;
	/**
	 * Taken from the provider in init; it holds the chosen contract (conidExch, contractDetails)
	 * and the margin percent, and shows messages.
	 */
	public IConditionEditorSubscription m_subscription;

	public ConditionType m_conditionType;
	public EditText m_underlyingEditor;
	public EditText m_exchangeEditor;
	/**
	 * Returned unchanged by createResult; getCondition itself always writes "n" into the
	 * ConditionInfo.
	 */
	public String m_logicBind;
	/**
	 * In edit mode the method and operator spinners and the contract button are disabled.
	 */
	public boolean m_editMode;
	/**
	 * -1 when the intent has no CONDITION_INDEX; passed back as is in createResult.
	 */
	public int m_conditionIndex;
	/**
	 * Built for every condition type, so onStop, saveInstanceState and getSelectedTime can always
	 * use it, but preloaded only for time conditions.
	 */
	public AlertDateTimeParamItem m_timeEditor;

	/**
	 * Null when a new condition is being created; type and bind then come from the intent's own
	 * extras.
	 */
	public ConditionInfoParcelableWrapper m_conditionWrapper;

	public ConditionEditActLogic(IConditionEditProvider provider) {
		m_provider = provider;
	}

	/**
	 * View ids made visible per type by onResumeGuarded; holders not listed for a type keep the
	 * visibility the layout gives them.
	 */
	public static final int[] PRICE_HOLDERS = new int[] { R.id.contract_holder, R.id.method_holder, R.id.operator_holder, R.id.price_holder };
	public static final int[] TRADE_HOLDERS = new int[] { R.id.underlying_holder, R.id.exchange_holder, R.id.type_holder };
	public static final int[] MARGIN_HOLDERS = new int[] { R.id.operator_holder, R.id.percent_holder };
	public static final int[] TIME_HOLDERS = new int[] { R.id.time_holder };

	/**
	 * Order matters: a new margin condition selects index 1, which is "<=".
	 */
	public static final String[] OPERATORS = new String[] { ">=", "<=" }; // NON-NLS

	public void init(Bundle savedInstanceState) {
		m_subscription = m_provider.getTheSubscription();

		Intent intent = getIntent();
		m_conditionWrapper = (ConditionInfoParcelableWrapper) intent.getParcelableExtra("CONDITION_PARCELABLE");
		m_conditionIndex = intent.getIntExtra("CONDITION_INDEX", -1);
		// An existing condition's type wins; otherwise the CONDITION_TYPE extra is used, with
		// price as the default.
		m_conditionType = ConditionType.getByKey(m_conditionWrapper != null ? m_conditionWrapper.conditionInfo().type().intValue() : intent.getIntExtra("CONDITION_TYPE",
				ConditionType.CONDITION_PRICE.key()));
		m_logicBind = m_conditionWrapper != null ? m_conditionWrapper.conditionInfo().logicBind() : intent.getStringExtra("LOGIC_BIND");
		m_editMode = intent.getBooleanExtra("EDIT_MODE", false);

		m_provider.setCaption(m_conditionType.conditionHeader());

		if (m_conditionType == ConditionType.CONDITION_PRICE && m_conditionWrapper != null) {
			AlertInfo.ConditionInfo conditionInfo = m_conditionWrapper.conditionInfo();
			// Price conditions keep their price in value(), so the subscription receives contract,
			// description and price together.
			m_subscription.setConidExchIfNull(conditionInfo.conidEx(), conditionInfo.contractDescription(), conditionInfo.value());
		}

		if (m_conditionType == ConditionType.CONDITION_MARGIN && m_conditionWrapper != null) {
			// Margin conditions store the percent as integer text in value(); text that is not an
			// integer makes parseInt throw NumberFormatException here.
			m_subscription.setPercentIfNull(Integer.parseInt(m_conditionWrapper.conditionInfo().value()));
		}

		// methods
		ArrayAdapter<AlertTriggerMethod> methodsAdapter = new ArrayAdapter<AlertTriggerMethod>(getActivity(), android.R.layout.simple_spinner_item, AlertTriggerMethod.getAll());
		methodsAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
		Spinner methodSpinner = (Spinner) findViewById(R.id.spinner_method);
		methodSpinner.setAdapter(methodsAdapter);
		if (m_conditionType == ConditionType.CONDITION_PRICE && m_conditionWrapper != null) {
			methodSpinner.setSelection(methodsAdapter.getPosition(AlertTriggerMethod.getByKey(m_conditionWrapper.conditionInfo().conditionTriggerMethod())));
		}
		methodSpinner.setEnabled(!m_editMode);

		// operators
		ArrayAdapter<String> operatorsAdapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_spinner_item_math, OPERATORS);
		operatorsAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_math);
		Spinner operatorSpinner = (Spinner) findViewById(R.id.spinner_operator);
		operatorSpinner.setAdapter(operatorsAdapter);
		if ((m_conditionType == ConditionType.CONDITION_PRICE || m_conditionType == ConditionType.CONDITION_MARGIN) && m_conditionWrapper != null) {
			operatorSpinner.setSelection(operatorsAdapter.getPosition(m_conditionWrapper.conditionInfo().operator()));
		} else if (m_conditionType == ConditionType.CONDITION_MARGIN) {
			// A new margin condition defaults to "<=".
			operatorSpinner.setSelection(1);
		}
		operatorSpinner.setEnabled(!m_editMode);

		// types
		ArrayAdapter<SecTypeWrapper> typesAdapter = new ArrayAdapter<SecTypeWrapper>(getActivity(), android.R.layout.simple_spinner_item, SecTypeWrapper.getAll());
		typesAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
		Spinner typesSpinner = (Spinner) findViewById(R.id.spinner_type);
		typesSpinner.setAdapter(typesAdapter);
		m_underlyingEditor = (EditText) findViewById(R.id.edit_underlying);
		m_underlyingEditor.setHint(CL.get(CL.ANY_WATERMARK));
		m_exchangeEditor = (EditText) findViewById(R.id.edit_exchange);
		m_exchangeEditor.setHint(CL.get(CL.ANY_WATERMARK));
		if (m_conditionType == ConditionType.CONDITION_TRADE && m_conditionWrapper != null) {
			AlertInfo.ConditionInfo conditionInfo = m_conditionWrapper.conditionInfo();
			// Trade conditions keep the sec type key in value() and "underlying@exchange" in
			// conidEx, where "*" stands for any.
			typesSpinner.setSelection(typesAdapter.getPosition(SecTypeWrapper.getByKey(conditionInfo.value())));
			String conidExch = conditionInfo.conidEx();
			// The split is at the first "@": "AAPL@*" puts "AAPL" in the underlying editor and ""
			// in the exchange editor, so its "any" hint shows. A value without "@" gives -1, and
			// substring(0, -1) throws.
			int delimeter = conidExch.indexOf("@"); // NON-NLS
			m_underlyingEditor.setText(getUiValue(conidExch.substring(0, delimeter)));
			m_exchangeEditor.setText(getUiValue(conidExch.substring(delimeter + 1)));
		}

		// times
		m_timeEditor = new AlertDateTimeParamItem(getActivity(), findViewById(R.id.time_holder), R.id.button_date, R.id.button_time, Integer.MAX_VALUE, AOrderParamItem.OrderChangeCallback.DUMMY_CALLBACK) {
		};
		if (m_conditionType == ConditionType.CONDITION_TIME) {
			// Saved state comes before the stored condition, so a recreated screen keeps the time
			// the user last picked.
			if (savedInstanceState != null) {
				String timeString = savedInstanceState.getString("conditionDateTime"); // NON-NLS
				if (timeString != null) {
					Calendar timeCalendar = Calendar.getInstance();
					try {
						timeCalendar.setTime(DateFormatHelper.parseFixDateEng(timeString));
						m_timeEditor.setEditorValue(timeCalendar);
					} catch (ParseException e) {
					}
				}
			} else if (m_conditionWrapper != null) {
				Calendar timeCalendar = AlertDateTimeParamItem.getObjectStat(m_conditionWrapper.conditionInfo().value());
				m_timeEditor.setEditorValue(timeCalendar);
			} else {
				Calendar timeCalendar = Calendar.getInstance();
				// A new time condition defaults to the same clock time tomorrow.
				timeCalendar.add(Calendar.DAY_OF_MONTH, 1);
				m_timeEditor.setEditorValue(timeCalendar);
			}
		}
	}

	public void saveInstanceState(Bundle outState) {
		String selectedTime = getSelectedTime();
		// Nothing is saved when the editor has no value, and init then falls back to the condition
		// or tomorrow.
		if (selectedTime != null) {
			outState.putString("conditionDateTime", selectedTime); // NON-NLS
		}
	}

	public void onResumeGuarded() {
		// Empty by default, so a type not handled below shows no holders.
		int[] holders = new int[0];
		if (m_conditionType == ConditionType.CONDITION_MARGIN) {
			holders = MARGIN_HOLDERS;
		} else if (m_conditionType == ConditionType.CONDITION_PRICE) {
			if (m_subscription.conidExch() == null) {
				// With no contract yet, search opens instead of the price holders; its answer
				// comes back through onActivityResult.
				openContractSelect();
			} else {
				holders = PRICE_HOLDERS;
				TextView contractButton = (TextView) findViewById(R.id.button_contract);
				contractButton.setEnabled(!m_editMode);
				if (!m_editMode) {
					// The click listener is attached only outside edit mode, matching the disabled
					// button.
					contractButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							openContractSelect();
						}
					});
				}
				contractButton.setText(m_subscription.contractDetails());
			}
		} else if (m_conditionType == ConditionType.CONDITION_TRADE) {
			holders = TRADE_HOLDERS;
		} else if (m_conditionType == ConditionType.CONDITION_TIME) {
			holders = TIME_HOLDERS;
		}

		for (int holder : holders) {
			findViewById(holder).setVisibility(View.VISIBLE);
		}
	}

	public void onStop() {
		m_timeEditor.dismissDialog();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ActivityRequestCodes.REQUEST_CONTRACT_SEARCH) {
			if (resultCode == Activity.RESULT_OK && data != null) {

				ContractSelectedParcelable selectedContract = null;
				if (data.getExtras() != null) {
					selectedContract = ContractSelectedParcelable.getFromIntent(data);
				}

				if (selectedContract != null) {
					m_subscription.selectedContract(selectedContract);
				} else {
					// OK without a parcel closes the screen only if no contract was ever chosen,
					// so a price condition is never left without one.
					finishIfNeeded();
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				finishIfNeeded();
			} else if (resultCode == 10) {
				// Result code 10 closes the screen even when a contract is already set.
				finish();
			}
		}
	}

	public void finishIfNeeded() {
		if (m_subscription.conidExch() == null) {
			finish();
		}
	}

	public final void openContractSelect() {
		// Skipped while the activity is finishing, so search is not launched from a closing
		// screen.
		if (!getActivity().isFinishing()) {
			Intent formIntent = creatIntentForQueryContract();
			formIntent.putExtra("com.lannelor.form.selectcontract.returnToParent", true);
			formIntent.putExtra("com.lannelor.form.selectcontract.secTypeFilter", new String[] { SecType.BAG.key() });
			startActivityForResult(formIntent, ActivityRequestCodes.REQUEST_CONTRACT_SEARCH);
		}
	}

	/**
	 * Only price conditions are checked: a null price or a price whose value is 0 fails and shows
	 * INVALID_PRICE, and every other type passes.
	 */
	public final boolean validateFields() {
		boolean result = true;
		Price price = m_provider.getSelectedPrice();
		if (m_conditionType == ConditionType.CONDITION_PRICE && (price == null || price.value() == 0)) {
			result = false;
		}

		if (!result) {
			m_subscription.showMessage(L.getString(R.string.INVALID_PRICE));
		}

		return result;
	}

	/**
	 * A new condition counts as changed. An existing one is compared field by field for its stored
	 * type, with the price compared as its toString text against the stored value.
	 */
	public boolean isChanged() {
		boolean result = true;
		if (m_conditionWrapper != null) {
			AlertInfo.ConditionInfo conditionInfo = m_conditionWrapper.conditionInfo();
			int type = conditionInfo.type().intValue();
			if (type == ConditionType.CONDITION_PRICE.key()) {
				Price price = m_provider.getSelectedPrice();
				if (BaseUtils.equals(conditionInfo.conidEx(), m_subscription.conidExch())
						&& BaseUtils.equals(conditionInfo.conditionTriggerMethod(), getSelectedMethod().key())
						&& BaseUtils.equals(conditionInfo.operator(), getSelectedOperator())
						&& BaseUtils.equals(conditionInfo.value(), price == null ? null : price.toString())) {
					result = false;
				}
			} else if (type == ConditionType.CONDITION_TRADE.key()) {
				if (BaseUtils.equals(conditionInfo.conidEx(), getSelectedConidEx()) && BaseUtils.equals(conditionInfo.value(), getSelectedType().key())) {
					result = false;
				}
			} else if (type == ConditionType.CONDITION_MARGIN.key()) {
				if (BaseUtils.equals(conditionInfo.operator(), getSelectedOperator())
						&& BaseUtils.equals(conditionInfo.value(), String.valueOf(m_provider.getSelectedPercent())))
					result = false;
			} else if (type == ConditionType.CONDITION_TIME.key()) {
				// Time conditions are changed exactly when the stored value differs from the
				// editor's string.
				result = !BaseUtils.equals(conditionInfo.value(), getSelectedTime());
			}
		}
		return result;
	}

	public final ConditionInfoParcelableWrapper getCondition() {
		AlertInfo.ConditionInfo conditionInfo = new AlertInfo.ConditionInfo();
		conditionInfo.type(m_conditionType.key());
		// Defaults for every type; the price branch below replaces the trigger method.
		conditionInfo.conditionTriggerMethod(AlertTriggerMethod.NONE.key());
		conditionInfo.logicBind("n"); // NON-NLS

		if (m_conditionType == ConditionType.CONDITION_MARGIN) {
			conditionInfo.operator(getSelectedOperator());
			conditionInfo.value(String.valueOf(m_provider.getSelectedPercent()));
		} else if (m_conditionType == ConditionType.CONDITION_PRICE) {
			conditionInfo.conidEx(m_subscription.conidExch());
			conditionInfo.contractDescription(m_subscription.contractDetails());
			conditionInfo.operator(getSelectedOperator());
			conditionInfo.conditionTriggerMethod(getSelectedMethod().key());
			// getSelectedPrice must not be null here; createResult only calls this after
			// validateFields has rejected a null price.
			conditionInfo.value(m_provider.getSelectedPrice().toString());
		} else if (m_conditionType == ConditionType.CONDITION_TRADE) {
			conditionInfo.conidEx(getSelectedConidEx());
			conditionInfo.value(getSelectedType().key());
		} else if (m_conditionType == ConditionType.CONDITION_TIME) {
			// Time conditions are always written with ">=", as the screen offers no operator for
			// them.
			conditionInfo.operator(">="); // NON-NLS
			conditionInfo.value(getSelectedTime());
		}

		return new ConditionInfoParcelableWrapper(conditionInfo);
	}

	public String getSelectedTime() {
		return m_timeEditor.getStringValue();
	}

	public SecTypeWrapper getSelectedType() {
		Spinner spinner = (Spinner) findViewById(R.id.spinner_type);
		return (SecTypeWrapper) spinner.getSelectedItem();
	}

	public AlertTriggerMethod getSelectedMethod() {
		Spinner spinner = (Spinner) findViewById(R.id.spinner_method);
		return (AlertTriggerMethod) spinner.getSelectedItem();
	}

	public String getSelectedOperator() {
		Spinner spinner = (Spinner) findViewById(R.id.spinner_operator);
		return (String) spinner.getSelectedItem();

	}

	public String getSelectedConidEx() {
		// Example: underlying " AAPL " and an empty exchange give "AAPL@*".
		return getFormattedValue(m_underlyingEditor.getText().toString()) + "@" + getFormattedValue(m_exchangeEditor.getText().toString());
	}

	/**
	 * Inverse of getUiValue: blank text becomes "*", meaning any, when stored.
	 */
	public static String getFormattedValue(String value) {
		String trimmed = value.trim();
		return trimmed.equals("") ? "*" : trimmed;
	}

	/**
	 * Maps a stored "*" back to empty text, so the editor's "any" hint appears.
	 */
	public static String getUiValue(String value) {
		String trimmed = value.trim();
		return trimmed.equals("*") ? "" : trimmed;
	}

	public Activity getActivity() {
		return m_provider.getActivity();
	}

	public void finish() {
		getActivity().finish();
	}

	public final Intent getIntent() {
		return m_provider.getIntent();
	}

	public Intent creatIntentForQueryContract() {
		return QueryContractStarter.simpleQueryContractIntent(getActivity());
	}

	public void startActivityForResult(Intent intent, int requestCode) {
		getActivity().startActivityForResult(intent, requestCode);
	}

	/**
	 * Returns null when validation fails; the message has already been shown by then.
	 */
	public Intent createResult() {
		Intent result = null;
		if (validateFields()) {
			result = new Intent();
			result.putExtra("com.lannelor.activity.alerts.Condition", getCondition());
			result.putExtra("com.lannelor.activity.alerts.ConditionBind", m_logicBind);
			result.putExtra("com.lannelor.activity.alerts.ConditionIndex", m_conditionIndex);
		}
		return result;
	}

	public View findViewById(int id) {
		return m_provider.findViewById(id);
	}

}
