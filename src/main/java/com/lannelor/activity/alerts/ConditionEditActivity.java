/*
 * Edits one alert condition, with price and percent spinners whose values come from a
 * ConditionEditorSubscription. getSubscription reuses a registered subscription when there is one
 * and points it at this activity, so the edit state outlives recreation of the activity.
 * ConditionEditActLogic tracks changes and builds the result Intent. Saving returns it with
 * RESULT_OK, and discarding returns RESULT_CANCELED. Going back with unsaved changes first asks
 * through dialog 4.
 */
package com.lannelor.activity.alerts;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.base.SaveDiscardButtonsAdapter;
import com.lannelor.handydsa.R;
import com.lannelor.handydsa.SubscriptionMgr;
import com.lannelor.shared.activity.alerts.ConditionEditActLogic;
import com.lannelor.shared.activity.alerts.IConditionEditProvider;
import com.lannelor.shared.activity.alerts.IConditionEditorSubscription;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.configmenu.IPageConfigurable;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.TwsToolbar;
import com.lannelor.shared.ui.editor.PercentAdapter;
import com.lannelor.shared.ui.editor.PriceAdapter;
import com.lannelor.shared.ui.editor.TwsSpinnerEditor;
import com.lannelor.shared.util.BaseUIUtil;

import control.Price;
import control.PriceRule;

public class ConditionEditActivity extends BaseActivity<ConditionEditorSubscription> implements IConditionEditProvider,
                                                                                                IPageConfigurable
{
	@Override
	public boolean configItemsPresent() {return allowFeedback();}

	@Override
	public BaseSubscription.SubscriptionKey createSubscriptionKey() {
		return SubscriptionMgr.CONDITION_EDITOR;
	}

	@Override
	public void onCreateGuarded(Bundle savedInstanceState)
	{
		// Must run first: the setup steps below read m_subscription.
		getSubscription();
		setContentView(R.layout.alert_condition_edit);
		m_logic = new ConditionEditActLogic(this);
		m_logic.init(savedInstanceState);
		TwsToolbar toolbar = getTwsToolbar();
		if ( toolbar != null )
		{
			toolbar.getNavigationView().setOnClickListener(v -> {
				onBackPressed();
			});
		}
		new SaveDiscardButtonsAdapter(contentView(), null, () -> {
			saveAndFinish();
		}, null, () -> {
			discardAndFinish();
		});
		// On ACTION_DOWN the listener hides the soft keyboard. It returns false, so each spinner
		// still gets the touch.
		View.OnTouchListener onTouch = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction() )
				{
				case MotionEvent.ACTION_DOWN:
					BaseUIUtil.hideVK(getActivity(), v.getWindowToken());
					break;
				default:
					break;
				}
				return false;
			}
		};
		findViewById(R.id.spinner_method).setOnTouchListener(onTouch);
		findViewById(R.id.spinner_operator).setOnTouchListener(onTouch);
		findViewById(R.id.spinner_type).setOnTouchListener(onTouch);
		setupPriceRow();
		setupPercentRow();
	}

	private void setupPriceRow()
	{
		m_priceEditor = (TwsSpinnerEditor<PriceAdapter>)findViewById(R.id.priceEditor);
		// The price editor is filled here only when price rules are already processed; otherwise
		// it stays empty until processPriceRules is called.
		if ( m_subscription.priceRulesProcessed() )
			processPriceRules();
	}

	private void setupPercentRow()
	{
		m_percentEditor = (TwsSpinnerEditor<PercentAdapter>)findViewById(R.id.percentEditor);
		PercentAdapter pa = new PercentAdapter(this);
		m_percentEditor.setAdapter(pa);
		// The percent is selected by its string form.
		m_percentEditor.setSelection(Integer.toString(m_subscription.percent()));
	}

	private void saveAndFinish()
	{
		// With nothing changed, saving behaves as a discard.
		if ( m_logic.isChanged() )
		{
			final Intent res = m_logic.createResult();
			// A null result means the price is invalid: the screen stays open and shows a message.
			if ( res != null )
			{
				setResult(Activity.RESULT_OK, res);
				// Calls the base back handling directly so the change check in onBackPressed does
				// not run again.
				super.onBackPressed();
			}
			else
			{
				m_subscription.showMessage(L.getString(R.string.INVALID_PRICE));
			}
		}
		else
		{
			discardAndFinish();
		}
	}

	@Override
	public void discardAndFinish()
	{
		this.setResult(Activity.RESULT_CANCELED);
		super.onBackPressed();
	}

	@Override
	public void onResumeGuarded()
	{
		super.onResumeGuarded();

		m_logic.onResumeGuarded();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		m_logic.onStop();
	}

	@Override
	public void onActivityResultGuarded(int requestCode, int resultCode, Intent data)
	{
		m_logic.onActivityResult(requestCode, resultCode, data);
		super.onActivityResultGuarded(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		if ( m_logic.isChanged() )
		{
			BaseUIUtil.hideVK(getActivity(), getWindow().getDecorView().getWindowToken());
			// Dialog 4 is built in onCreateDialog as the save-or-discard prompt.
			showDialog(4);
		}
		else
			discardAndFinish();
	}

	@Override
	public Dialog onCreateDialog(int id, Bundle args)
	{
		if ( id == 4 )
			return BaseUIUtil.createOKCancelDialog(this, L.getString(R.string.SAVE_CHANGES),
					R.string.SAVE, R.string.DISCARD,
					() -> {
						saveAndFinish();
					},
					() -> {
						discardAndFinish();
					});
		return super.onCreateDialog(id, args);
	}

	@Override
	public void processPriceRules()
	{
		// The adapter's step matches the current value, and the current price is preselected by
		// its string form.
		double value = m_subscription.priceValue();
		final Price price = m_subscription.priceRule().getPrice(value);
		PriceAdapter pa = new PriceAdapter(this, m_subscription.priceRule(), m_subscription.getStepForPrice(value));
		m_priceEditor.setAdapter(pa);
		m_priceEditor.setSelection(price.toString());
	}

	@Override
	public BaseSubscription getSubscription()
	{
		// A found subscription is rebound to this activity as its provider; a new one is created
		// only when none is registered.
		if ( m_subscription == null)
			m_subscription = locateSubscription();
		if ( m_subscription == null )
			m_subscription = new ConditionEditorSubscription(createSubscriptionKey(), this);
		else
			m_subscription.setProvider(this);
		return m_subscription;
	}

	@Override
	public void setCaption(String _caption)
	{
		TwsToolbar toolbar = getTwsToolbar();
		if ( toolbar != null )
			toolbar.setTitleText(_caption);
	}

	@Override
	public Price getSelectedPrice()
	{
		PriceRule priceRule = m_subscription.priceRule();
		Object val = m_priceEditor.getSelection();
		// Null when there is no price rule or the selection is not a Double.
		return priceRule != null && val instanceof Double ? priceRule.getPrice((Double)val) : null;
	}

	@Override
	public int getSelectedPercent()
	{
		Object val = m_percentEditor.getSelection();
		// 0 when the selection is not an Integer.
		return val instanceof Integer ? (Integer)val : 0;
	}

	@Override
	public void onSaveInstanceStateGuarded(Bundle outState)
	{
		// Null before onCreateGuarded has built the logic; the logic saves its state before the
		// base class does.
		if ( m_logic != null )
			m_logic.saveInstanceState(outState);
		super.onSaveInstanceStateGuarded(outState);
	}
	@Override
	public View findViewById(int id)
	{
		return super.findViewById(id);
	}


	@Override
	public int customTitleLayoutId()
	{
		return R.layout.window_title_default_back_3dot;
	}

	@Override
	public IConditionEditorSubscription getTheSubscription()
	{
		return m_subscription;
	}

	@Override
	public boolean isTransparent()
	{
		return true;
	}

	@Override
	public boolean supportsTheming()
	{
		return true;
	}

	private ConditionEditorSubscription m_subscription;
	private TwsSpinnerEditor<PercentAdapter> m_percentEditor;
	private TwsSpinnerEditor<PriceAdapter> m_priceEditor;
	private ConditionEditActLogic m_logic;
}
