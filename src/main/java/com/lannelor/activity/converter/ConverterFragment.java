/*
 * Runs a currency conversion screen: the user picks a source and a target currency, edits an
 * amount on either side, previews the order's impact and transmits it with a slider. All selection
 * and amount state lives in the ConverterSubscription; the subscription reaches back through the
 * pair listeners, the data listener and the chart listener, and each of these hops to the UI
 * thread and runs the update methods, which redraw views from that state. Spinner and editor
 * listeners are detached while selections are set in code, so programmatic changes are not echoed
 * back into the subscription. A global layout listener detects the soft keyboard and hides the
 * slider and preview button while it is up.
 */
package com.lannelor.activity.converter;

import account.Account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lannelor.activity.base.BaseFragment;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.base.RoRwSwitchLogic;
import com.lannelor.shared.activity.melrelia.CAPOrderTimeItem;
import com.lannelor.shared.activity.configmenu.IPageConfigurable;
import com.lannelor.shared.activity.configmenu.PageConfigContext;
import com.lannelor.shared.activity.orders.AOrderParamItem;
import com.lannelor.shared.activity.orders.IManualOrderTimeAvailabilityProvider;
import com.lannelor.shared.app.BaseClient;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.ui.component.FormattedTextView;
import com.lannelor.shared.ui.component.OrderPreviewDrawable;
import com.lannelor.shared.ui.component.TwsSlider;
import com.lannelor.shared.ui.editor.TwsSpinnerEditor;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.FAQUtils;
import com.connection.util.BaseUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import control.Control;
import control.LinksCache;

import beltevia.AvailableCurrenciesDataManager;
import beltevia.AvailableCurrencyPair;
import beltevia.CurrencyBalance;
import beltevia.ExchangeRatesDataManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import links.ILinksProcessor;
import links.LinkData;

import orders.preview.OrderPreviewMessage;

import org.json.JSONException;

import utils.NumberUtils;
import utils.S;
import utils.TwsPrivacyModeSnackbar;

public class ConverterFragment extends BaseFragment<ConverterSubscription> implements IManualOrderTimeAvailabilityProvider, IPageConfigurable {

	/**
	 * Fallback step for the amount adapters, used when a currency's increment is null or not
	 * positive; for example an increment of 0 gives adapters stepping by 1000.
	 */
	private final static int DEFAULT_SIZE_INCREMENT = 1000;
	/**
	 * Resolved once, when the class is initialised, and shown in place of the balance when the
	 * selected amount equals it.
	 */
	private final static String ENTIRE_BALANCE = L.getString( R.string.ENTIRE_BALANCE );
	/**
	 * Format pattern with one %s slot that setWrappedNumber fills with the balance in
	 * updateBalance.
	 */
	private final static String BALANCE = L.getString(R.string.BALANCE) + ": %s";
	/**
	 * Bundle key for the manual order time control's stored string, written in
	 * onSaveInstanceGuarded and read back in setupManualOrderTime.
	 */
	private static final String BUNDLE_MANUAL_ORDER_TIME = "BUNDLE_MANUAL_ORDER_TIME";

	private TextView m_exchangeRate, m_showMoreBtn;
	private CurrencyAmountEditor m_fromAmountSpinner, m_toAmountSpinner;
	private FormattedTextView m_fromBalance, m_toBalance;
	private Spinner m_fromCurrencySpinner, m_toCurrencySpinner;
	private CurrencyAdapter m_fromCurrencyAdapter, m_toCurrencyAdapter;
	private TwsSlider m_transmitSlider;
	private FloatingActionButton m_requestImpactButton;
	/**
	 * The two placeholders are resized by the layout-change listener in onCreateViewGuarded to the
	 * height of the button area below the slider.
	 */
	private View m_placeHolder, m_placeHolder2, m_alert, m_alertMsg2, m_fromSelect, m_toSelect;
	private ConverterChartFragment m_chartFragment;
	private CurrencyImpactTableAdapter  m_impactTable;
	private CAPOrderTimeItem m_manualOrderTimeControl;
	private View m_manualOrderTimeView;
	/**
	 * The view with id top, which takes focus in resetFocus so that no amount editor keeps focus
	 * or the keyboard.
	 */
	private View m_hiddenFocusRequester;

	/**
	 * Recreated on every updateAmount call; it is kept so that updateBalance can push the current
	 * source balance into it through notifyAmt.
	 */
	private CurrencyAmountAdapter m_fromAdapter;

	//Saves the first height of the root layout (used in the view tree observer for detecting keyboard states)
	private Integer m_initialHeight = null;

	//True when the keyboard is up (used in the view tree observer for detecting keyboard states)
	private boolean m_keyboardUp = false;

	/**
	 * A single drawable reused as the preview button image; its expanded flag follows the impact
	 * table in setImpactRequestButtonUI.
	 */
	private OrderPreviewDrawable m_previewDrawable;
	private View m_commissionRatesButton;
	/**
	 * Filled asynchronously by requestCommissionRatesLinkIfNeeded; the commission button opens
	 * only the first entry's URL.
	 */
	private List<LinkData> m_linkData;
	/**
	 * Currency name requested through the fragment arguments or saved state. It stays pending
	 * until a currency list that contains it arrives, is cleared once applied, and is saved again
	 * only while still pending.
	 */
	private String m_currencyInit;

	private static final String INTENT_ACCESSIBILITY = "ACCESSIBILITY";

	/**
	 * Called by the subscription when the target list is ready. The source list is passed as the
	 * alternative, so a pending currency goes to the target side only when the source side cannot
	 * take it.
	 */
	private final BaseConverterSubscription.CurrencyPairListener m_currencyPairListenerForTo =
		new BaseConverterSubscription.CurrencyPairListener() {
			@Override public void receivedCurrencies() {
				runOnUiThread(
					new Runnable() {
						@Override
						public void run() {
							currencyPairListenerCallbackMethod( m_toCurrencySpinner, m_toCurrencyAdapter, getSubscription().toCurrenciesSupported(),
							                                    getSubscription().fromCurrenciesSupported(), m_toSelect, m_toAmountSpinner, false );
						}
					} );
			}
		};
	/**
	 * Source-side counterpart; with from set to true, a pending currency is applied whenever the
	 * source list contains it.
	 */
	private final BaseConverterSubscription.CurrencyPairListener m_currencyPairListenerForFrom =
		new BaseConverterSubscription.CurrencyPairListener() {
			@Override public void receivedCurrencies() {
				runOnUiThread(
					new Runnable() {
						@Override
						public void run() {
							currencyPairListenerCallbackMethod( m_fromCurrencySpinner, m_fromCurrencyAdapter, getSubscription().fromCurrenciesSupported(),
							                                    getSubscription().toCurrenciesSupported(), m_fromSelect, m_fromAmountSpinner, true );
						}
					} );
			}
		};

	/**
	 * Rebinds one currency spinner to a fresh list and restores its selection, then refreshes
	 * every dependent view. Must run on the UI thread, which is why both pair listeners post it
	 * there.
	 */
	private void currencyPairListenerCallbackMethod(Spinner currencySpinner, final CurrencyAdapter currencyAdapter,
													Collection<CurrencyBalance> currenciesSupported,
													Collection<CurrencyBalance> alternativeCollection, View selection, View amountSpinner,
													boolean from){
		// Detached first so that setData and setSelection below do not fire
		// m_currencySelectorListener and write the selection back into the subscription.
		currencySpinner.setOnItemSelectedListener(null);

		currencyAdapter.setData(currenciesSupported);

		CurrencyBalance selectedCurrency = null;
		if (m_currencyInit != null) {
			CurrencyBalance initCurrency = CurrencyBalance.getByName(m_currencyInit, currenciesSupported);
			// Example: pending "EUR" present in both lists. The source callback applies it and
			// clears m_currencyInit, so the target callback later falls back to the subscription's
			// own choice. If the target callback runs first, it skips EUR because the source list
			// has it.
			if (initCurrency != null && (from || CurrencyBalance.getByName(m_currencyInit, alternativeCollection) == null))
			{
				m_currencyInit = null;
				if (from) {
					selectedCurrency = initCurrency;
					getSubscription().fromCurrency(initCurrency);
				}
				else {
					selectedCurrency = initCurrency;
					getSubscription().toCurrency(initCurrency);
				}
			}
		}
		// No pending currency was applied, so keep whatever the subscription already has selected
		// for this side.
		if (selectedCurrency == null) {
			if (from) {
				selectedCurrency = getSubscription().fromCurrency();
			}
			else {
				selectedCurrency = getSubscription().toCurrency();
			}
		}
		// Position 0 is used when nothing is selected; the select prompt below is shown in exactly
		// that case.
		int i = 0;
		if (selectedCurrency != null) {
			i = currencyAdapter.getPositionForItem(selectedCurrency);
		}
		currencySpinner.setSelection(i);
		// The tag records the position just set, so the selector listener ignores the callback the
		// spinner makes for this same position.
		currencySpinner.setTag(i);
		BaseUIUtil.visibleOrGone(selection, selectedCurrency == null);
		// Amount editors stay invisible rather than gone, so the layout keeps its size until a
		// currency is chosen.
		BaseUIUtil.visibleOrInvisible(amountSpinner, selectedCurrency != null ? true : false);

		currencySpinner.setOnItemSelectedListener(m_currencySelectorListener);

		// updateAmount also calls updateBalances, so balances are refreshed again once the new
		// amounts are in the editors.
		updateExchangeRate();
		updateBalances();
		updateAmount();
		updateAlert();
		updateSlider();
		updateChart();
		updateManualOrderTime();
	}

	@Override
	public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The subscription must exist before the adapters below read its currency lists.
		getOrCreateSubscription();
		ViewGroup content = (ViewGroup) inflater.inflate(R.layout.converter, container, false);

		String currencyNameSelection = null;
		// On a fresh start the requested currency comes from the fragment arguments; after
		// recreation it comes from the state saved in onSaveInstanceGuarded.
		if (savedInstanceState == null)
		{
			Bundle args = getArguments();
			currencyNameSelection = args.getString("com.lannelor.converter.fx_currency");
		}
		else
		{
			currencyNameSelection = savedInstanceState.getString("com.lannelor.converter.fx_currency");
		}

		m_previewDrawable = new OrderPreviewDrawable();

		m_exchangeRate = (TextView) content.findViewById( R.id.currency_rate );

		m_fromAmountSpinner = (CurrencyAmountEditor) content.findViewById( R.id.from_amount_spinner );
		m_fromCurrencySpinner =  (Spinner) content.findViewById( R.id.from_currency_spinner );
		m_fromBalance = (FormattedTextView) content.findViewById( R.id.from_balance );
		m_fromSelect = content.findViewById( R.id.from_select );

		m_toAmountSpinner = (CurrencyAmountEditor) content.findViewById( R.id.to_amount_spinner );
		m_toCurrencySpinner =  (Spinner) content.findViewById( R.id.to_currency_spinner );
		m_toBalance = (FormattedTextView) content.findViewById( R.id.to_balance );
		m_toSelect = content.findViewById( R.id.to_select );

		m_impactTable = new CurrencyImpactTableAdapter(content.findViewById(R.id.impact_table));

		initAccountChooser(content, false);

		m_fromCurrencyAdapter = new CurrencyAdapter( getContext() );
		m_toCurrencyAdapter = new CurrencyAdapter( getContext() );
		m_fromCurrencySpinner.setAdapter( m_fromCurrencyAdapter );
		m_toCurrencySpinner.setAdapter( m_toCurrencyAdapter );

		// Fills the spinners with whatever lists the subscription already holds; the pair
		// listeners refill them when the lists arrive.
		m_fromCurrencyAdapter.setData( getSubscription().fromCurrenciesSupported() );
		m_toCurrencyAdapter.setData( getSubscription().toCurrenciesSupported() );

		// Becomes pending here and is applied by currencyPairListenerCallbackMethod when a
		// matching list is delivered.
		if (currencyNameSelection != null)
		{
			m_currencyInit = currencyNameSelection;
		}

		// The select prompts just open the dropdown of the matching spinner.
		m_fromSelect.setOnClickListener( new View.OnClickListener() {
			@Override public void onClick( View v ) {
				m_fromCurrencySpinner.performClick();
			}
		} );
		m_toSelect.setOnClickListener( new View.OnClickListener() {
			@Override public void onClick( View v ) {
				m_toCurrencySpinner.performClick();
			}
		} );

		m_alert = content.findViewById( R.id.converter_alert );
		m_alertMsg2 = content.findViewById( R.id.message_part_2 );
		m_showMoreBtn = (TextView) content.findViewById( R.id.show_more_btn );
		Button dontShowAgain = (Button) content.findViewById( R.id.dont_show_again );
		Button dismiss = (Button) content.findViewById( R.id.dismiss );

		// Toggles the second message part and records the choice in the alert data, so updateAlert
		// shows the same state after a redraw.
		m_showMoreBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BaseConverterSubscription.AlertData alert = getSubscription().alert();
				if (alert != null) {
					if (m_alertMsg2.getVisibility()==View.VISIBLE) {
						m_alertMsg2.setVisibility(View.GONE);
						m_showMoreBtn.setText(R.string.SHOW_MORE);
						alert.showMore(false);
					}
					else {
						m_alertMsg2.setVisibility(View.VISIBLE);
						m_showMoreBtn.setText(R.string.SHOW_LESS);
						alert.showMore(true);
					}
				}
			}
		});

		// Suppression is stored persistently under "converter_alert"; this handler only hides the
		// view.
		dontShowAgain.setOnClickListener( new View.OnClickListener() {
			@Override public void onClick( View v ) {
				SharedFactory.getPersistentStorage().suppressMessage( "converter_alert" );
				m_alert.setVisibility( View.GONE );
			}
		} );

		// Marks only the current alert as dismissed, which updateAlert then respects; nothing
		// happens when the subscription has no alert.
		dismiss.setOnClickListener( new View.OnClickListener() {
			@Override public void onClick( View v ) {
				BaseConverterSubscription.AlertData alert = getSubscription().alert();
				if (alert != null) {
					alert.dismissed(true);
					m_alert.setVisibility( View.GONE );
				}
			}
		} );

		m_requestImpactButton = content.findViewById(R.id.request_impact);
		// The button toggles the preview. When the table is expanded it collapses it by clearing
		// the impact data; otherwise it passes the current manual order time to the subscription
		// before requesting a preview.
		m_requestImpactButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (m_impactTable.expanded()) {
					resetFocus();
					getSubscription().clearImpactData();
				} else {
					getSubscription().manualOrderTime(m_manualOrderTimeControl == null ? null : m_manualOrderTimeControl.getValuesInMilliSeconds());
					requestImpact();
				}
			}
		});

		m_transmitSlider = content.findViewById( R.id.SliderTransmit );
		m_transmitSlider.setOnSubmitListener(new TwsSlider.OnSubmitListener() {
			@Override
			public void swipeSubmit(View view) {
				handleOrder(false);
			}

			@Override
			public void pressSubmit(View view) {
				handleOrder(true);
			}

			// Swipe and press differ only in the accessibility flag. Nothing happens when the user
			// is not logged in, and a pending account gets dialog 91 instead of a transmit.
			private void handleOrder(boolean accessibilityMode) {
				if (Control.instance().isLoggedIn()) {
					Account account = Control.instance().account();
					if (account != null && account.isPending()) {
						showDialog(91);
					} else {
						transmitOrder(accessibilityMode);
					}
				}
			}
		});
		// Basic display mode switches the slider into its accessibility form, whose press path
		// calls pressSubmit.
		boolean accessibilityMode = Config.INSTANCE.basicDisplayMode();
		m_transmitSlider.accessibilityMode(accessibilityMode);

		// Hack to handle moving placeholder up when keyboard is up

		View v2 = content.findViewById( R.id.order_edit_buttons );

		m_placeHolder = content.findViewById( R.id.placeHolder );
		m_placeHolder2 = content.findViewById( R.id.placeHolder2 );

		// Keeps both placeholders as tall as the part of the button area below the slider top. For
		// example, with a container 300 px tall and the slider top at 120, they become 180 px.
		// requestLayout runs only when the height changed, which avoids re-layout on every pass.
		v2.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
			{
				int height = bottom-top - m_transmitSlider.getTop();
				if (m_placeHolder.getLayoutParams().height != height)
				{
					m_placeHolder.getLayoutParams().height = height;
					m_placeHolder.requestLayout();
				}

				if (m_placeHolder2 != null && m_placeHolder2.getLayoutParams().height != height)
				{
					m_placeHolder2.getLayoutParams().height = height;
					m_placeHolder2.requestLayout();
				}
			}
		} );

		// Initial state: the slider and preview button follow whether both currencies are set, and
		// the amount editors stay hidden until a currency is chosen.
		updateSlider();
		updateImpactTable();
		BaseUIUtil.visibleOrInvisible( m_fromAmountSpinner, false );
		BaseUIUtil.visibleOrInvisible( m_toAmountSpinner, false );

		final View parentView = content;
		// The tallest root height seen so far is treated as the keyboard-free height. The keyboard
		// counts as up when the current height times 1.15 falls below it. With 1000 px stored, 850
		// px gives 977.5 and hides the buttons, while 900 px gives 1035 and shows them.
		parentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (m_initialHeight == null || m_initialHeight < parentView.getHeight())
				{
					m_initialHeight = parentView.getHeight();
				}

				int heightDiff = parentView.getHeight();
				boolean showButtonsPanel = (m_initialHeight > heightDiff * 1.15) ? false : true;

				if (showButtonsPanel)
				{
					// Showing is posted to the slider's queue. If the keyboard had been up, the
					// chart size is recomputed in a second post, after the panel has been shown
					// again.
					final boolean keyboardWasUp = m_keyboardUp;

					m_transmitSlider.post(new Runnable() {
						@Override public void run()
						{
							BaseUIUtil.visibleOrGone(m_transmitSlider, showButtonsPanel);
							BaseUIUtil.visibleOrGone(m_requestImpactButton, showButtonsPanel);

							if (m_chartFragment != null && keyboardWasUp) {
								m_transmitSlider.post(new Runnable() {
									@Override
									public void run() {
										if (m_chartFragment != null) {
											m_chartFragment.updateChartSize();
										}
									}
								});
							}
						}
					});
					m_keyboardUp = false;
				}
				else
				{
					// Hiding happens at once. m_keyboardUp is set only while some view in the
					// activity holds focus.
					BaseUIUtil.visibleOrGone(m_transmitSlider, showButtonsPanel);
					BaseUIUtil.visibleOrGone(m_requestImpactButton, showButtonsPanel);

					Activity activity = getActivity();
					if ( activity != null )
					{
						View focus = activity.getCurrentFocus();
						if ( focus != null )
						{
							if (!m_keyboardUp) {
								m_keyboardUp = true;
							}
						}
					}
				}
			}
		});

		m_hiddenFocusRequester = content.findViewById(R.id.top);

		TextView commissionCostsTextView = (TextView)content.findViewById(R.id.commission_costs);
		View commissionCostsShadowTextView = content.findViewById(R.id.commission_costs_shadow);
		// The estimate part of the commission text takes the theme accent colour.
		int previewTextColor = BaseUIUtil.getColorFromTheme(content, R.attr.colorAccent);
		String estimateText = L.getString(R.string.PREVIEW_TO_ESTIMATE);
		setCommissionCostsText(commissionCostsTextView, commissionCostsShadowTextView, previewTextColor, estimateText);
		m_commissionRatesButton = content.findViewById(R.id.commission_rates_btn);
		requestCommissionRatesLinkIfNeeded();

		// Runs after all views are bound. resetFocus comes last, so the screen opens with focus on
		// the hidden top view and the keyboard closed.
		setupManualOrderTime(content, savedInstanceState);
		resetFocus();

		return content;
	}

	/**
	 * Binds the manual order time row. No change callback is wired here; its value is read when a
	 * preview is requested or an order is transmitted. A stored value from saved state wins;
	 * otherwise the label is generated from the current account.
	 */
	private void setupManualOrderTime(View content, Bundle savedInstanceState) {
		m_manualOrderTimeView = content.findViewById(R.id.cap_order_time);
		TextView orderTimeLabel = m_manualOrderTimeView.findViewById(R.id.cap_row_label);
		orderTimeLabel.setText(R.string.MANUAL_ORDER_TIME);
		m_manualOrderTimeControl = new CAPOrderTimeItem(
				this,
				getActivity(),
				m_manualOrderTimeView,
				AOrderParamItem.OrderChangeCallback.DUMMY_CALLBACK);
		String storedOrderTime = savedInstanceState == null ? null : savedInstanceState.getString(BUNDLE_MANUAL_ORDER_TIME);

		if (BaseUtils.isNotNull(storedOrderTime))
		{
			m_manualOrderTimeControl.restoreField(storedOrderTime);
		}
		else
		{
			m_manualOrderTimeControl.generateLabelValue(Control.instance().account());
		}
	}

	/**
	 * Tells the subscription whether the field is on screen, and shows the row only when the
	 * current account needs a manual order time.
	 */
	private void updateManualOrderTime() {
		boolean visible = isManualOrderTimeSupported();
		getSubscription().hasUiManualOrderTime(visible);
		BaseUIUtil.visibleOrGone(m_manualOrderTimeView, visible);
	}

	/**
	 * Shared static helper. Lite users see the commission text followed by the estimate text, with
	 * the colour span running from the end of the commission text (so it includes the separating
	 * space) to the end. Other users see neither view. The shadow view is optional.
	 */
	public static void setCommissionCostsText(final TextView commissionCostsTextView, final View commissionCostsShadowTextView,
											  int previewTextColor, String estimateText) {

		if (Control.instance().allowedFeatures().liteUser()) {
			String commissionText = L.getString(R.string.COMMISSION_COSTS);
			SpannableString ss = new SpannableString(commissionText + " " + estimateText);
			ss.setSpan(new ForegroundColorSpan(previewTextColor), commissionText.length(), ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			commissionCostsTextView.setText(ss);
			commissionCostsTextView.setVisibility(View.VISIBLE);
			if (commissionCostsShadowTextView != null) {
				commissionCostsShadowTextView.setVisibility(View.VISIBLE);
			}
		}
		else {
			commissionCostsTextView.setVisibility(View.GONE);
			if (commissionCostsShadowTextView != null) {
				commissionCostsShadowTextView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The link answer can arrive off the UI thread, so the button is wired on the UI thread, and
	 * only while an activity is still attached. Without links, the button keeps its layout
	 * visibility.
	 */
	private void requestCommissionRatesLinkIfNeeded() {
		LinksCache.instance().requestLinks("fx_commission_rates_url", new ILinksProcessor() {
			@Override public void onLinks(final Map links) {
				m_linkData = (List<LinkData>) links.get("fx_commission_rates_url");

				if (m_linkData != null) {
					Activity activity = getActivity();
					if (activity != null) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								m_commissionRatesButton.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												BaseClient.instance().openUrl(m_linkData.get(0).url());
											}
										}
								);
								m_commissionRatesButton.setVisibility(View.VISIBLE);
							}
						});
					}
				}
			}

			@Override public void fail(String errMsg) {
				S.err( "Failed to get fx_commission_rates_url" );
			}
		});
	}

	/**
	 * Stops the slider animation before the base class tears the view down.
	 */
	@Override
	public void onDestroyViewGuarded() {
		m_transmitSlider.cleanupAnimation();
		super.onDestroyViewGuarded();
	}

	/**
	 * Adapters and the order time dialog are released here rather than in onDestroyViewGuarded.
	 */
	@Override public void onDestroy() {
		if ( m_fromCurrencyAdapter != null )
			m_fromCurrencyAdapter.destroy();
		if ( m_toCurrencyAdapter != null )
			m_toCurrencyAdapter.destroy();
		if ( m_manualOrderTimeControl != null )
			m_manualOrderTimeControl.dismissDialog();
		super.onDestroy();
	}

	/**
	 * Handles user picks in either currency spinner. The tag check drops repeat callbacks for the
	 * position already applied, including the one triggered by setSelection in
	 * currencyPairListenerCallbackMethod.
	 */
	private final AdapterView.OnItemSelectedListener m_currencySelectorListener = new AdapterView.OnItemSelectedListener() {
		@Override public void onItemSelected( AdapterView parent, View selectedView, int position, long id ) {
			Object tag = parent.getTag();
			if (tag instanceof Integer && ((Integer)tag).intValue() == position)
			{
				return;
			}

			parent.setTag( position );
			resetFocus();
			if ( parent.equals( m_fromCurrencySpinner ) )
			{
				CurrencyBalance selectedCurrency = (CurrencyBalance) m_fromCurrencyAdapter.getItem( position );
				getSubscription().fromCurrency( selectedCurrency );
				// The select prompt returns when position 0 is chosen, which matches the default
				// index the pair callback uses for no currency.
				BaseUIUtil.visibleOrGone( m_fromSelect, position == 0 );
			}
			else if ( parent.equals( m_toCurrencySpinner ) )
			{
				CurrencyBalance selectedCurrency = (CurrencyBalance) m_toCurrencyAdapter.getItem( position );
				getSubscription().toCurrency( selectedCurrency );
				BaseUIUtil.visibleOrGone(m_toSelect, position==0);
			}
			// An amount editor is visible only while its side has a currency, and that side's
			// balance is hidden otherwise.
			BaseUIUtil.visibleOrInvisible( m_fromAmountSpinner, getSubscription().fromCurrency() != null );
			if (getSubscription().fromCurrency() == null) {
				m_fromBalance.setVisibility(View.GONE);
			}
			BaseUIUtil.visibleOrInvisible( m_toAmountSpinner, getSubscription().toCurrency() != null );
			if (getSubscription().toCurrency() == null) {
				m_toBalance.setVisibility(View.GONE);
			}
			// No explicit balance refresh is needed here because updateAmount ends with
			// updateBalances.
			updateImpactTable();
			updateAmount();
			updateSlider();
			updateExchangeRate();
			updateAlert();
			updateChart();
		}

		@Override public void onNothingSelected( AdapterView parent ) {
		}
	};

	/**
	 * The accessibility flag rides in the bundle through the read-only to read-write switch and
	 * comes back in onRoRwUpgrade. When the paper-account acceptance is still required, dialog 94
	 * is shown and the slider is reset instead.
	 */
	public void transmitOrder(final boolean accessibilityMode) {
		resetFocus();
		runOnUiThread( () -> {
			if ( !BaseClient.instance().isRequiredPaperNoLongerInPreviewModeAcceptance() ) {
				Bundle args = new Bundle();
				args.putBoolean(INTENT_ACCESSIBILITY, accessibilityMode);
				roRwSwitchLogic().startRoRwSwitch( args );
			}
			else {
				showDialog( 94 );
				resetSlider();
			}
		} );
		}


	/**
	 * After the base switch logic declines the upgrade, the accessibility path shows dialog 11.
	 * The normal path pushes the current manual order time, transmits, and refreshes the preview
	 * button so the transmit lock disables it. Either way the upgrade counts as handled.
	 */
	@Override public RoRwSwitchLogic createRoRwSwitchLogic() {
		return new RoRwSwitchLogic(this) {
			@Override public boolean onRoRwUpgrade( Activity a, Intent data ) {
				if (super.onRoRwUpgrade(a, data))
				{
					return true;
				}

				boolean accessibilityMode = data.getBooleanExtra(INTENT_ACCESSIBILITY, false);
				if (accessibilityMode) {
					showDialog(11);
				} else {
					getSubscription().manualOrderTime(m_manualOrderTimeControl == null ? null : m_manualOrderTimeControl.getValuesInMilliSeconds());
					getSubscription().transmitOrder();
					updatePreviewButton();
				}
				return true;
			}

			@Override public String loggerName() {
				return "ConverterFragment.RoRwSwitchLogic";
			}
		};
	}

	/**
	 * Enables the preview button when both currencies are set and no transmit is in progress.
	 */
	private void updatePreviewButton() {
		m_requestImpactButton.setEnabled( getSubscription().currenciesSet() && !getSubscription().isInTransmitLock());
	}

	/**
	 * Focus is dropped first so that a value still being typed is committed before the
	 * subscription builds the preview.
	 */
	public void requestImpact() {
		resetFocus();
		runOnUiThread(
			new Runnable() {
				@Override
				public void run() {
					getSubscription().requestImpact();
				}
			} );
	}


	@Override
	public ConverterSubscription createSubscription( BaseSubscription.SubscriptionKey key, Object... extras ) {
		return new ConverterSubscription( key );
	}

	/**
	 * Rebuilds both amount adapters and shows amounts consistent with the selected pair; it does
	 * nothing before the fragment has a context. Listeners are detached around each setSelection
	 * so that this redraw does not count as a user edit.
	 */
	private void updateAmount() {
		if ( getContext() != null ) {
			BaseConverterSubscription cs = getSubscription();
			CurrencyBalance fromCurrency = cs.fromCurrency();
			CurrencyBalance toCurrency = cs.toCurrency();
			Double fromAmount = cs.fromAmount();
			Double toAmount = cs.toAmount();
			AvailableCurrencyPair currencyPair = cs.selectedCurrencyPair();

			if ( toCurrency != null ) {
				Integer minimumOrderIncrement = toCurrency.currency().increment();
				// For example, a target increment of null or 0 gives adapter steps of 1000, while
				// an increment of 25 gives steps of 25.
				double increment = minimumOrderIncrement != null && minimumOrderIncrement.intValue() > 0 ? minimumOrderIncrement : DEFAULT_SIZE_INCREMENT;

				CurrencyAmountAdapter adapter = new CurrencyAmountAdapter( getContext(), increment, null, null );

				m_toAmountSpinner.setAdapter( adapter );
				m_toAmountSpinner.setOnItemSelectedListener( null );
				Double convertedAmount;
				// A stored target amount wins; otherwise it is converted from the source amount,
				// and it stays empty when either amount or the pair is missing.
				if (toAmount != null) {
					convertedAmount = toAmount;
				}
				else if ( fromCurrency != null && currencyPair != null && fromAmount != null ) {
					convertedAmount = currencyPair.convert( fromAmount, fromCurrency );
				}
				else {
					convertedAmount = null;
				}
				m_toAmountSpinner.setSelection(convertedAmount != null ? convertedAmount.toString() : null);
				m_toAmountSpinner.setOnItemSelectedListener(m_currencyAmountListener);
			}

			if ( fromCurrency != null ) {
				Integer minimumOrderIncrement = fromCurrency.currency().increment();
				double increment = minimumOrderIncrement != null && minimumOrderIncrement.intValue() > 0 ? minimumOrderIncrement : DEFAULT_SIZE_INCREMENT;
				double balance = fromCurrency.balance();

				// The source adapter also gets the balance, and the adapter is kept in
				// m_fromAdapter for updateBalance.
				m_fromAdapter = new CurrencyAmountAdapter( getContext(), increment, null, balance );
				m_fromAmountSpinner.setAdapter( m_fromAdapter );

				m_fromAmountSpinner.setOnItemSelectedListener( null );
				// The source amount is derived from the target only when the source amount is
				// missing. The result is shown but not written back to the subscription.
				if (fromAmount == null)
				{
					if ( toCurrency != null && currencyPair != null && toAmount != null )
						fromAmount = currencyPair.convert( toAmount, toCurrency );
					else
						fromAmount = null;
				}
				m_fromAmountSpinner.setSelection(fromAmount != null ? fromAmount.toString() : null);
				m_fromAmountSpinner.setOnItemSelectedListener( m_currencyAmountListener );
			}

			updateBalances();
		}
	}

	private void updateBalances() {
		if (isDestroyed()) return;
		BaseConverterSubscription cs = getSubscription();

		updateBalance(m_fromAmountSpinner, m_fromBalance, cs.fromCurrency(), true);
		updateBalance( m_toAmountSpinner, m_toBalance, cs.toCurrency(), false );
	}

	/**
	 * Passes the currency to the editor, then shows either the entire-balance label or "Balance:
	 * x". The view is hidden when there is no currency or no balance.
	 */
	private void updateBalance(CurrencyAmountEditor amtSpinner, FormattedTextView balView, CurrencyBalance currency, boolean fromCurrency)
	{
		amtSpinner.setBalanceFromCurrency(currency);
		if (currency != null && currency.hasBalance()) {
			if ( isEntireBalance(currency, (Double)amtSpinner.getSelection(), fromCurrency) ) {
				balView.setText(ENTIRE_BALANCE);
			} else {
				balView.setWrappedNumber(currency.balance(), BALANCE);
			}

			if (fromCurrency && m_fromAdapter != null)
			{
				m_fromAdapter.notifyAmt(currency.balance());
			}

			balView.setVisibility( View.VISIBLE );
		} else {
			balView.setVisibility( View.GONE );
		}
	}

	/**
	 * Exact double comparison; the target amount is negated. For example, a target balance of -500
	 * with 500 selected counts as entire, and a null amount never does.
	 */
	private boolean isEntireBalance( CurrencyBalance currency, Double amount, boolean fromCurrency ) {
		return amount == null ? false : (currency.balance() == (fromCurrency ? amount : -amount) );
	}

	/**
	 * With both currencies and a pair, shows "1 <source> = <rate> <target>", forced left to right
	 * so the order holds in right-to-left locales. Otherwise shows the base currency if known, or
	 * clears the text.
	 */
	private void updateExchangeRate() {
		if (isDestroyed()) return;
		BaseConverterSubscription cs = getSubscription();
		CurrencyBalance fromCurrency = cs.fromCurrency();
		CurrencyBalance toCurrency = cs.toCurrency();
		AvailableCurrencyPair currencyPair = cs.selectedCurrencyPair();
		String rateString;
		if (fromCurrency != null && toCurrency != null && currencyPair != null)
		{
			double rate = ExchangeRatesDataManager.INSTANCE.exchangeRate(currencyPair, fromCurrency);
			rateString = "1 " + fromCurrency.currencyName() + " = "
					+ NumberUtils.EXCHANGE_FORMATTER.format( rate ) + " " + toCurrency.currencyName();
			m_exchangeRate.setText(BaseUIUtil.forceLTRTextDirection(rateString));
		}
		else
		{
			AvailableCurrenciesDataManager availableCurrenciesDataManager = AvailableCurrenciesDataManager.INSTANCE;

			if (availableCurrenciesDataManager.hasBaseCurrency())
			{
				rateString = L.getString( R.string.BASE_CURRENCY ) + " " + availableCurrenciesDataManager.baseCurrency();

				m_exchangeRate.setText(rateString);
			}
			else
			{
				m_exchangeRate.setText("");
			}
		}
	}

	/**
	 * The chart follows the pair only while both currencies are set; otherwise the chart
	 * subscription is dropped.
	 */
	private void updateChart() {
		if (isDestroyed()) return;
		ConverterSubscription cs = getSubscription();
		if ( cs.currenciesSet() )
			cs.subscribeChart( cs.fromCurrency(), cs.toCurrency() );
		else
			cs.unsubscribeChart();
	}

	/**
	 * The slider and the preview button enable together; the preview button is also held back
	 * during a transmit lock.
	 */
	private void updateSlider() {
		if (isDestroyed()) return;
		m_transmitSlider.setEnabled(getSubscription().currenciesSet());
		updatePreviewButton();
	}

	/**
	 * Pair announcements are dropped while no chart child fragment is attached.
	 */
	private ConverterSubscription.IChartListener m_chartListener =
			new ConverterSubscription.IChartListener() {
				@Override
				public void startChart( AvailableCurrencyPair pair ) {
					if ( m_chartFragment != null )
						m_chartFragment.startChart( pair );
				}
			};

	public ConverterSubscription.IChartListener chartListener() {
		return m_chartListener;
	}

	/**
	 * The subscription recomputes the alert. Visibility, the expanded part and the button label
	 * are all restored from the alert data, so toggles made earlier survive a redraw.
	 */
	private void updateAlert() {
		if (isDestroyed()) return;
		BaseConverterSubscription.AlertData alert = getSubscription().updateAlert();
		if (alert != null) {
			BaseUIUtil.visibleOrGone(m_alert, !alert.dismissed());
			BaseUIUtil.visibleOrGone(m_alertMsg2, alert.showMore());
			m_showMoreBtn.setText(alert.showMore() ? R.string.SHOW_LESS : R.string.SHOW_MORE);
		} else {
			m_alert.setVisibility( View.GONE );
		}
	}


	/**
	 * Posted to the UI thread, so it can be called from subscription callbacks on other threads.
	 */
	public void resetSlider() {
		runOnUiThread(new Runnable() {
			@Override public void run() {
				m_transmitSlider.reset();
				updatePreviewButton();
			}
		});
	}

	/**
	 * Changes only subscription state; no view is updated directly here.
	 */
	public void reset() {
		ConverterSubscription cs = getSubscription();
		cs.clearImpactData();
		cs.resetCurrencies(true);
		cs.resetAlert();
	}

	/**
	 * The three accessors hand the listener objects to the subscription.
	 */
	public BaseConverterSubscription.CurrencyPairDataListener currencyPairDataListener() {
		return m_currencyPairDataListener;
	}

	public BaseConverterSubscription.CurrencyPairListener currencyPairListenerForFrom() {
		return m_currencyPairListenerForFrom;
	}

	public BaseConverterSubscription.CurrencyPairListener currencyPairListenerForTo() {
		return m_currencyPairListenerForTo;
	}

	/**
	 * Assigned in the instance initialiser below. It refreshes amounts, rate and preview state
	 * when pair data arrives, but leaves spinners and alerts untouched.
	 */
	private final BaseConverterSubscription.CurrencyPairDataListener m_currencyPairDataListener;
	{
		m_currencyPairDataListener = new BaseConverterSubscription.CurrencyPairDataListener() {
			@Override public void receivedCurrencyData() {
				runOnUiThread( new Runnable() {
					@Override public void run() {
						updateImpactTable();
						updateAmount();
						updateSlider();
						updateExchangeRate();
					}
				} );
			}
		};
	}

	/**
	 * Mirrors an edit on one side into the other through the pair's conversion. The subscription
	 * stores only the edited side's amount. The other editor's listener is removed while its
	 * selection is set, which prevents the two editors from triggering each other endlessly.
	 */
	private final TwsSpinnerEditor.OnItemSelectedListener m_currencyAmountListener = new TwsSpinnerEditor.OnItemSelectedListener() {
			@Override public void onItemSelected( TwsSpinnerEditor ep, int position ) {
				BaseConverterSubscription cs = getSubscription();
				CurrencyBalance fromCurrency = cs.fromCurrency();
				CurrencyBalance toCurrency = cs.toCurrency();
				AvailableCurrencyPair currencyPair = cs.selectedCurrencyPair();
				Double selection = (Double)ep.getSelection();
				if ( ep.equals( m_fromAmountSpinner ) ) {
					cs.fromAmount(selection);
					if ( fromCurrency != null && toCurrency != null && currencyPair != null ) {
						m_toAmountSpinner.setOnItemSelectedListener( null );
						m_toAmountSpinner.setSelection(Double.toString(currencyPair.convert( selection.doubleValue(), fromCurrency )));
						m_toAmountSpinner.setOnItemSelectedListener( this );
					}
				} else if ( ep.equals( m_toAmountSpinner ) ) {
					cs.toAmount(selection);
					if ( fromCurrency != null && toCurrency != null && currencyPair != null ) {
						m_fromAmountSpinner.setOnItemSelectedListener( null );
						m_fromAmountSpinner.setSelection(Double.toString(currencyPair.convert( selection.doubleValue(), toCurrency )));
						m_fromAmountSpinner.setOnItemSelectedListener( this );
					}
				}

				updateImpactTable();
				updateBalances();
				updateAlert();
				resetFocus();
			}
	};

	public void accountChanged( Account account ) {
		if (m_manualOrderTimeControl != null) {
			m_manualOrderTimeControl.accountChanged(account);
		}
	}

	/**
	 * Moves focus to the hidden top view and closes the soft keyboard when an activity is
	 * attached.
	 */
	public void resetFocus() {
		m_hiddenFocusRequester.requestFocus();
		FragmentActivity activity = getActivity();
		if ( activity != null) {
			BaseUIUtil.hideSoftKeyboard(activity);
		}
	}

	/**
	 * Posts the preview result to the table and updates the button icon to match its expanded
	 * state.
	 */
	public void showImpactData(final OrderPreviewMessage.OrderPreviewMessageResponse impact) {
		runOnUiThread(
				new Runnable() {
					@Override
					public void run() {
						m_impactTable.update(impact);
						setImpactRequestButtonUI();
					}
				});
	}

	public void clearImpactData() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				m_impactTable.clearTable();
				setImpactRequestButtonUI();
			}
		} );
	}

	/**
	 * An invalid stored response is cleared both in the subscription and in the table; the button
	 * icon then follows the table.
	 */
	private void updateImpactTable() {
		ConverterSubscription cs = getSubscription();
		if (!cs.validImpactResponse()) {
			cs.clearImpactData();
			m_impactTable.clearTable();
		} else {
			m_impactTable.update(cs.impactResponse());
		}
		setImpactRequestButtonUI();
	}

	/**
	 * The drawable's expanded flag follows the table, and the image is set again and invalidated
	 * so that the toggled icon redraws.
	 */
	private void setImpactRequestButtonUI() {
		m_previewDrawable.setExpanded(m_impactTable.expanded());
		m_requestImpactButton.setImageDrawable(m_previewDrawable);
		m_requestImpactButton.invalidate();
	}

	@Override
	public void onCreateGuarded( @Nullable Bundle savedInstanceState) {}

	/**
	 * The pending currency is saved only while not yet applied. The manual order time is saved
	 * whenever its control exists.
	 */
	@Override
	public void onSaveInstanceGuarded(@NonNull Bundle outState) {
		super.onSaveInstanceGuarded(outState);

		if (m_currencyInit != null)
		{
			outState.putString("com.lannelor.converter.fx_currency", m_currencyInit);
		}

		if (m_manualOrderTimeControl != null) {
			outState.putString(BUNDLE_MANUAL_ORDER_TIME, m_manualOrderTimeControl.getStringToStore());
		}
	}

	/**
	 * Reuses a chart subscription already held by ConverterSubscription, so a recreated chart
	 * child fragment takes it over. Otherwise the child's new subscription is registered with
	 * ConverterSubscription.
	 */
	@Override
	public void onAttachFragment(Fragment childFragment) {
		S.debug("ConverterFragment.onAttachFragment() childFragment="+childFragment);
		if ( childFragment instanceof ConverterChartFragment ) {
			m_chartFragment =  (ConverterChartFragment)childFragment;
			ConverterSubscription cs = getSubscription();
			ConverterChartFragmentSubscription cfs = cs.chartFragmentSubscription();
			if ( cfs == null )
				cs.setChartFragmentSubscription( m_chartFragment.getOrCreateSubscription() );
			else
				m_chartFragment.setSubscription( cfs );
		}
	}

	/**
	 * Decided per account; updateManualOrderTime uses it to show or hide the row.
	 */
	@Override
	public boolean isManualOrderTimeSupported() {
		return Account.isManualOrderTimeRequired(Control.instance().account());
	}

	/**
	 * The config menu offers one action, which opens the currency-conversion FAQ.
	 */
	@Override
	public List<PageConfigContext> configItemsList() {
		List<PageConfigContext> ret = new ArrayList<>();
		ret.add(new PageConfigContext(R.string.FAQ, PageConfigContext.PageConfigType.ACTION,
				() -> FAQUtils.openFaq( "atws_convert_currency", L.getString(R.string.CONVERT_CURRENCY_FAQ_HEADER), false),
				null, "FAQ", R.drawable.ic_help));
		return ret;
	}

	/**
	 * The privacy mode snackbar is anchored on the top view once the view exists.
	 */
	@Override
	public void onViewCreatedGuarded(@NonNull View view, @Nullable Bundle savedInstanceState) throws JSONException {
		super.onViewCreatedGuarded(view, savedInstanceState);

		new TwsPrivacyModeSnackbar().showIfNeeded(this, view.findViewById(R.id.top));
	}

	/**
	 * Reports to the manual order time support that this screen always creates new orders.
	 */
	@Override
	public boolean isNewOrder() {
		return true;
	}
}
