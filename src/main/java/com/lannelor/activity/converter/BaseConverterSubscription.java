/*
 * Backs a currency-conversion screen by building a market order from a chosen pair of currencies
 * and one typed amount, then previewing it through requestImpact or sending it through
 * transmitOrder. onSubscribe loads cash positions into possible "from" and "to" currency maps and
 * widens the "to" map with the pairs the server reports. Picking the first currency calls
 * requestPairForCurrency, which refilters the other side's supported and unsupported lists.
 * setCurrencyPair then resolves the forward and reverse pair, and requestCurrencyData fetches
 * rates and increments. The maps and sets are written from callbacks under synchronized(this), and
 * a currency pair must be resolved before previewing or sending.
 */
package com.lannelor.activity.converter;

import account.Account;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.Nullable;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.handydsa.R;
import com.lannelor.handydsa.SubscriptionMgr;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.base.StatefullSubscription;
import com.lannelor.shared.activity.orders.BaseOrderSubscription;
import com.lannelor.shared.activity.orders.OrderFailResponse;
import com.lannelor.shared.activity.orders.OrderSubmitProcessor;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedFactory;
import com.connection.util.BaseUtils;

import contract.ConidEx;

import control.Control;
import control.Record;

import beltevia.AvailableCurrenciesDataManager;
import beltevia.AvailableCurrencyPair;
import beltevia.CashPositionsDataManager;
import beltevia.CurrencyBalance;
import beltevia.CurrencyIncrementDataManager;
import beltevia.ExchangeRatesDataManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

import messages.tags.FixTags;

import orders.CreateOrderRequest;
import orders.OrderTypeToken;
import orders.TimeInForceToken;
import orders.preview.IOrderPreviewDataProcessor;
import orders.preview.OrderPreviewCommand;
import orders.preview.OrderPreviewMessage;

import utils.NumberUtils;
import utils.S;

/**
 * A caching interface that makes data from Control accessible to Views.
 * Controller logic in the form of Android POJOs can be placed in the
 * onSubscribe() method.
 */
public abstract class BaseConverterSubscription extends BaseOrderSubscription
{
	/**
	 * Subclasses restore the UI here; transmitOrder calls it whenever it refuses to send.
	 */
	abstract public void resetScreen();

	/**
	 * Its action is started by closeActivityWithResult and by the path where cash positions fail
	 * to load.
	 */
	public final StatefullSubscription.FinishActivityState m_finishActivityState = new StatefullSubscription.FinishActivityState();

	/**
	 * Set by setOrderDoneState so that an order finishing while no activity is attached still
	 * closes the screen at the next preBind.
	 */
	public boolean m_closeActivityOnBind;

	@Override
	public void preBind(Activity activity)
	{
		// Assumes every bound activity is a BaseActivity; any other Activity makes this cast throw
		// ClassCastException.
		preBind((BaseActivity)activity);
	}

	public void preBind(BaseActivity activity)
	{
		if (m_closeActivityOnBind)
			closeActivityWithResult(activity);
	}

	public BaseConverterSubscription(BaseSubscription.SubscriptionKey key)
	{
		super(key);
		// Registers with SubscriptionMgr from the base constructor, so this runs before any
		// subclass constructor body.
		SubscriptionMgr.setSubscription(this);
	}

	public CurrencyBalance fromCurrency()
	{
		// Returns null, not the stale object, once the stored selection has left the possible-from
		// map or its balance is no longer positive; lastFromCurrency returns the raw field.
		return hasValidFromSelection() ? m_fromCurrencyBalance : null;
	}

	public CurrencyBalance toCurrency()
	{
		return hasValidToSelection() ? m_toCurrencyBalance : null;
	}

	public Set<CurrencyBalance> fromCurrenciesSupported()
	{
		// Returns a HashSet copy, so callers iterate a snapshot that later clear/addAll calls from
		// callbacks cannot change.
		return new HashSet(m_fromCurrenciesSupported);
	}

	public Set<CurrencyBalance> toCurrenciesSupported()
	{
		return new HashSet(m_toCurrenciesSupported);
	}

	public Set<CurrencyBalance> fromCurrenciesUnsupported()
	{
		return new HashSet(m_fromCurrenciesUnsupported);
	}

	public Set<CurrencyBalance> toCurrenciesUnsupported()
	{
		return new HashSet(m_toCurrenciesUnsupported);
	}

	/** null once the other amount is entered: Kotlin callers take it as Double? (S.isNull(Double)) */
	@Nullable
	public Double fromAmount()
	{
		return m_fromAmount;
	}

	@Nullable
	public Double toAmount()
	{
		return m_toAmount;
	}

	/**
	 * True from the moment transmitOrder sets the lock until clearTransmitLock resets it.
	 */
	public boolean isInTransmitLock()
	{
		return m_transmitLock.get();
	}

	/**
	 * Started for the first cash-position snapshot and for requestPairForCurrency when showLoading
	 * is true; each start is ended through clearStateSync.
	 */
	public StatefullSubscription.HourglassState m_loadingState = new StatefullSubscription.HourglassState(false);
	public AtomicBoolean m_transmitLock = new AtomicBoolean(false);
	public Intent m_resultIntent;

	/**
	 * Sent with the order only when m_hasUiManualOrderTime is true; otherwise createOrderRequest
	 * passes null.
	 */
	public Long m_manualOrderTime;
	public boolean m_hasUiManualOrderTime;

	@Override
	public void clearTransmitLock()
	{
		m_transmitLock.set(false);
	}

	/**
	 * Left empty, so no submit-status subscription is opened for converter orders.
	 */
	@Override
	public void initSubmitStatusSubscription(Long ordRef, Long orderId, boolean isBracketOrder)
	{
	}

	@Override
	public void setOrderDoneState(Long orderId, Long ordRef)
	{
		// Set before trying to close, so a screen with no attached activity still closes at its
		// next preBind.
		m_closeActivityOnBind = true;

		clearTransmitState();

		// activity() is null while no activity is bound; the flag above then covers the close.
		BaseActivity activity = (BaseActivity)activity();
		if (null != activity)
			closeActivityWithResult(activity);
	}

	public final void closeActivityWithResult(BaseActivity activity)
	{
		// m_resultIntent is built by createResultIntent inside transmitOrder, before the order is
		// submitted.
		activity.setResult(Activity.RESULT_OK, m_resultIntent);
		m_finishActivityState.startAction();
	}

	@Override
	public void clearFailedOrderState()
	{
	}

	/**
	 * Describes the order with whichever amount was typed. For example, with m_fromAmount 100, USD
	 * as the from currency and EUR as the to currency, the text is the formatted 100, then USD,
	 * the localized TO word, and EUR. Both currencies must be selected, because currencyName() is
	 * called on each.
	 */
	public final Intent createResultIntent()
	{
		Intent intent = new Intent();

		StringBuilder extraVal = new StringBuilder();
		if (null != m_fromAmount)
		{
			extraVal.append(NumberUtils.getDefaultDecimalFormat().format(m_fromAmount));
			extraVal.append(" ").append(m_fromCurrencyBalance.currencyName());
			extraVal.append(" ").append(L.getString(R.string.TO)).append(" ");
			extraVal.append(m_toCurrencyBalance.currencyName());
		}
		else
		{
			extraVal.append(NumberUtils.getDefaultDecimalFormat().format(m_toAmount));
			extraVal.append(" ").append(m_toCurrencyBalance.currencyName());
			extraVal.append(" ").append(L.getString(R.string.FROM)).append(" ");
			extraVal.append(m_fromCurrencyBalance.currencyName());
		}

		intent.putExtra("order_submit_extra", extraVal.toString());
		return intent;
	}

	@Override
	public Record record()
	{
		// Looks up Control's record for the conidEx of the resolved pair; returns null while
		// currencies or pair are not set.
		String selectedConidEx = selectedConidEx();

		if (BaseUtils.isNotNull(selectedConidEx))
		{
			ConidEx conidEx = new ConidEx(selectedConidEx);
			return Control.instance().getRecord(conidEx);
		}
		return null;
	}

	@Override
	public account.Account account()
	{
		return Control.instance().account();
	}

	@Override
	public void onSubscribe()
	{
		// Nothing is subscribed unless an account exists and isAccount() holds.
		Account acct = Control.instance().account();
		if (null != acct && acct.isAccount())
		{
			showManualOrderTimeWarningIfNeeded(acct);
			CashPositionsDataManager.INSTANCE.subscribeToCashPositions(new CashPositionsDataManager.CashPositionsCallback()
			{
				@Override
				public void done(Object result)
				{
					// The result is taken as a map from currency name to its cash balance.
					Map<String, CurrencyBalance> cashPositions = (Map<String, CurrencyBalance>) result;
					ArrayList<String> candidateCurrencies = new ArrayList<String>();
					boolean isSnapshot;

					synchronized (BaseConverterSubscription.this)
					{
						// True only when both maps are empty, as on the first delivery; later
						// pushes then refresh the lists without showing the hourglass.
						isSnapshot = m_possibleFromCurrencies.isEmpty() && m_possibleToCurrencies.isEmpty();

						m_possibleFromCurrencies.clear();
						m_possibleToCurrencies.clear();

						for (Map.Entry<String, CurrencyBalance> entry : cashPositions.entrySet())
						{
							CurrencyBalance currencyBalance = entry.getValue();
							// Positive balances can be sold and negative ones can be covered. A
							// zero balance goes into neither map here, but it can still return as
							// a "to" currency through the pairs below.
							if (currencyBalance.balance() > 0)
								m_possibleFromCurrencies.put(entry.getKey(), currencyBalance);
							else if (currencyBalance.balance() < 0)
								m_possibleToCurrencies.put(entry.getKey(), currencyBalance);
						}

						// The names are copied while the lock is held, and the request is made
						// after the lock is released.
						for (Map.Entry<String, CurrencyBalance> entry : m_possibleFromCurrencies.entrySet())
							candidateCurrencies.add(entry.getKey());
					}

					if (isSnapshot)
						m_loadingState.startAction();

					AvailableCurrenciesDataManager.INSTANCE.requestAvailableCurrencies(candidateCurrencies, new AvailableCurrenciesDataManager.AvailableCurrencyCallback()
					{
						@Override
						public void done(Object result)
						{
							List<AvailableCurrencyPair> availableCurrencyPairs = (List<AvailableCurrencyPair>) result;
							synchronized (BaseConverterSubscription.this)
							{
								for (AvailableCurrencyPair currencyPair : availableCurrencyPairs)
								{
									String firstCurrency = currencyPair.firstCurrency();
									String secondCurrency = currencyPair.secondCurrency();

									// Both currencies of every returned pair become "to" options.
									// A currency already in the from-map keeps the same
									// CurrencyBalance object, and any other currency gets a new
									// one. For example, from {USD:100} plus pair USD/EUR adds USD
									// (the same object) and EUR (created) to the "to" map.
									if (!m_possibleToCurrencies.containsKey(firstCurrency))
									{
										CurrencyBalance currencyBalance;
										if (m_possibleFromCurrencies.containsKey(firstCurrency))
											currencyBalance = m_possibleFromCurrencies.get(firstCurrency);
										else
											currencyBalance = CurrencyBalance.create(firstCurrency);
										m_possibleToCurrencies.put(firstCurrency, currencyBalance);
									}

									if (!m_possibleToCurrencies.containsKey(secondCurrency))
									{
										CurrencyBalance currencyBalance;
										if (m_possibleFromCurrencies.containsKey(secondCurrency))
											currencyBalance = m_possibleFromCurrencies.get(secondCurrency);
										else
											currencyBalance = CurrencyBalance.create(secondCurrency);
										m_possibleToCurrencies.put(secondCurrency, currencyBalance);
									}
								}

								// Each side's lists are reset to everything possible and the
								// unsupported lists are emptied; the branch below refilters the
								// side opposite an existing selection.
								m_fromCurrenciesSupported.clear();
								m_fromCurrenciesUnsupported.clear();
								m_toCurrenciesSupported.clear();
								m_toCurrenciesUnsupported.clear();

								m_fromCurrenciesSupported.addAll(m_possibleFromCurrencies.values());
								m_toCurrenciesSupported.addAll(m_possibleToCurrencies.values());
							}

							// m_toSelectedFirst is null before any pick. It is true when the "to"
							// currency was picked first and anchors the from-side lists, and false
							// when the "from" currency anchors the to-side lists. showLoading is
							// false so this background refresh shows no hourglass.
							if (null != m_toSelectedFirst)
							{
								if (m_toSelectedFirst && null != m_toCurrencyBalance)
									requestPairForCurrency(m_toCurrencyBalance, m_possibleFromCurrencies, m_fromCurrenciesSupported, m_fromCurrenciesUnsupported, m_currencyPairListenerForFrom, false);
								else if (null != m_fromCurrencyBalance)
									requestPairForCurrency(m_fromCurrencyBalance, m_possibleToCurrencies, m_toCurrenciesSupported, m_toCurrenciesUnsupported, m_currencyPairListenerForTo, false);
							}

							// Ends only the hourglass this delivery started.
							if (isSnapshot)
								clearStateSync(m_loadingState);

							notifyCurrencyListeners();
						}

						@Override
						public void fail(String reason)
						{
							// Even on failure the lists built from cash positions alone are pushed
							// to the listeners.
							if (isSnapshot)
								clearStateSync(m_loadingState);

							notifyCurrencyListeners();
						}
					});
				}

				@Override
				public void fail(String reason)
				{
					// Without cash positions nothing can be offered, so the finish action is
					// started.
					S.err("Failed to retrieve cash positions");
					m_finishActivityState.startAction();

					notifyCurrencyListeners();
				}
			});
		}
	}

	@Override
	public void onUnsubscribe()
	{
		CashPositionsDataManager.INSTANCE.unsubscribeFromCashPositions();
	}

	//currency selection logic
	public Boolean m_toSelectedFirst;
	public CurrencyBalance m_fromCurrencyBalance;
	public CurrencyBalance m_toCurrencyBalance;
	/**
	 * At most one amount is non-null: fromAmount(Double) and toAmount(Double) each clear the
	 * other.
	 */
	public Double m_fromAmount;
	public Double m_toAmount;
	public OrderPreviewMessage.OrderPreviewMessageResponse m_impactResponse;
	public AlertData m_alert;

	//supported currencies for selections
	public final ConcurrentMap<String, CurrencyBalance> m_possibleFromCurrencies = new ConcurrentHashMap<>();
	/**
	 * Both maps are keyed by currency name and are rewritten by the subscription callbacks under
	 * synchronized(this).
	 */
	public final ConcurrentMap<String, CurrencyBalance> m_possibleToCurrencies = new ConcurrentHashMap<>();

	/**
	 * Copy-on-write sets let UI code iterate while callbacks clear and refill them.
	 */
	public final CopyOnWriteArraySet<CurrencyBalance> m_fromCurrenciesSupported = new CopyOnWriteArraySet<>();
	public final CopyOnWriteArraySet<CurrencyBalance> m_fromCurrenciesUnsupported = new CopyOnWriteArraySet<>();
	public final CopyOnWriteArraySet<CurrencyBalance> m_toCurrenciesSupported = new CopyOnWriteArraySet<>();
	public final CopyOnWriteArraySet<CurrencyBalance> m_toCurrenciesUnsupported = new CopyOnWriteArraySet<>();

	public CurrencyBalance lastFromCurrency() { return m_fromCurrencyBalance; }

	public CurrencyBalance lastToCurrency() { return m_toCurrencyBalance; }

	/**
	 * Does nothing when the value is unchanged. If the "to" side is not the anchor, this currency
	 * becomes the anchor: the "to" selection is dropped and the "to" lists are refiltered against
	 * it. If "to" was picked first, only the pair and its rate data are resolved. If no "from"
	 * amount is set, the subclass fills a default.
	 */
	public void fromCurrency(CurrencyBalance fromCurrency)
	{
		if (!BaseUtils.equals(m_fromCurrencyBalance, fromCurrency))
		{
			m_fromCurrencyBalance = fromCurrency;
			if (null != m_fromCurrencyBalance && (null == m_toSelectedFirst || !m_toSelectedFirst))
			{
				m_toSelectedFirst = false;
				m_toCurrencyBalance = null;

				requestPairForCurrency(m_fromCurrencyBalance, m_possibleToCurrencies, m_toCurrenciesSupported, m_toCurrenciesUnsupported, m_currencyPairListenerForTo, true);
			}

			setCurrencyPair();

			if (m_toSelectedFirst == Boolean.TRUE)
				requestCurrencyData();
			else if (null == m_fromAmount)
				fillDefaultAmount(true);
		}
	}

	/**
	 * Mirrors fromCurrency. A default "to" amount is filled only when "to" is the anchor and no
	 * "to" amount has been typed yet.
	 */
	public void toCurrency(CurrencyBalance toCurrency)
	{
		if (!BaseUtils.equals(m_toCurrencyBalance, toCurrency))
		{
			m_toCurrencyBalance = toCurrency;
			if (null != m_toCurrencyBalance && (null == m_toSelectedFirst || m_toSelectedFirst))
			{
				m_toSelectedFirst = true;
				m_fromCurrencyBalance = null;

				requestPairForCurrency(m_toCurrencyBalance, m_possibleFromCurrencies, m_fromCurrenciesSupported, m_fromCurrenciesUnsupported, m_currencyPairListenerForFrom, true);
			}

			setCurrencyPair();

			if (m_toSelectedFirst == Boolean.FALSE)
				requestCurrencyData();
			else if (m_toSelectedFirst == Boolean.TRUE && null == m_toAmount)
				fillDefaultAmount(false);
		}
	}

	/**
	 * isFrom true asks the subclass for a default "from" amount, and false for a default "to"
	 * amount.
	 */
	public abstract void fillDefaultAmount(boolean isFrom);

	//listener for currency data
	public CurrencyPairDataListener m_currencyPairDataListener;

	/**
	 * Its single callback fires when requestExchangeRate gets a rate or is told the rate is
	 * already current.
	 */
	public interface CurrencyPairDataListener
	{
		void receivedCurrencyData();
	}

	//listeners for currency pair data
	public CurrencyPairListener m_currencyPairListenerForTo;
	/**
	 * Each list listener is told when its side's supported/unsupported sets change.
	 */
	public CurrencyPairListener m_currencyPairListenerForFrom;

	public interface CurrencyPairListener
	{
		void receivedCurrencies();
	}

	public final void notifyCurrencyListeners()
	{
		// Fires only when both listeners are registered; if either is missing, neither is called.
		if (null != m_currencyPairListenerForTo && null != m_currencyPairListenerForFrom)
		{
			m_currencyPairListenerForTo.receivedCurrencies();
			m_currencyPairListenerForFrom.receivedCurrencies();
		}
	}

	//selected pair data
	public AvailableCurrencyPair m_selectedCurrencyPair;
	/**
	 * Forward means match(from, to) returned true, and reverse means it returned false. Both can
	 * be non-null, which makes the pair bidirectional.
	 */
	public AvailableCurrencyPair m_selectedCurrencyPairReverse;
	/**
	 * Holds the pairs for the anchor currency; it is null while a requestPairForCurrency call is
	 * pending or after a reset.
	 */
	public List<AvailableCurrencyPair> m_currencyPairs;

	/**
	 * Clears the resolved pair and the other side's lists at once, so currenciesSet() is false
	 * until the reply arrives. On success it keeps a copy of the pairs, refilters, notifies, ends
	 * the hourglass, resolves the pair and requests rate data. On failure it ends the hourglass
	 * even when showLoading is false, and it notifies with lists left empty.
	 */
	public final void requestPairForCurrency(CurrencyBalance baseCurrency, Map<String, CurrencyBalance> possibleToCurrencies, Set<CurrencyBalance> toCurrenciesSupported, Set<CurrencyBalance> toCurrenciesUnsupported, final CurrencyPairListener listener, final boolean showLoading)
	{
		m_selectedCurrencyPair = null;
		m_selectedCurrencyPairReverse = null;
		if (showLoading)
			m_loadingState.startAction();
		m_currencyPairs = null;

		// Final aliases let the anonymous callback capture the parameters.
		final CurrencyBalance currencyBalance = baseCurrency;
		final Map<String, CurrencyBalance> possibleCurrencies = possibleToCurrencies;
		final Set<CurrencyBalance> otherCurrenciesSupported = toCurrenciesSupported;
		final Set<CurrencyBalance> otherCurrenciesUnsupported = toCurrenciesUnsupported;
		synchronized (BaseConverterSubscription.this)
		{
			otherCurrenciesSupported.clear();
			otherCurrenciesUnsupported.clear();
		}

		AvailableCurrenciesDataManager.INSTANCE.getOrRequestAvailableCurrencies(baseCurrency.currencyName(), new AvailableCurrenciesDataManager.AvailableCurrencyCallback()
		{
			@Override
			public void done(Object result)
			{
				List<AvailableCurrencyPair> list = (List<AvailableCurrencyPair>) result;
				m_currencyPairs = new ArrayList<>(list);

				synchronized (BaseConverterSubscription.this)
				{
					filterDisplayableCurrencies(m_currencyPairs, currencyBalance, possibleCurrencies, otherCurrenciesSupported, otherCurrenciesUnsupported);
				}

				if (null != listener)
					listener.receivedCurrencies();

				if (showLoading)
					clearStateSync(m_loadingState);

				setCurrencyPair();

				requestCurrencyData();
			}

			@Override
			public void fail(String s)
			{
				clearStateSync(m_loadingState);

				if (null != listener)
					listener.receivedCurrencies();
			}
		});
	}

	/**
	 * Runs under the caller's lock. Example: with base USD, possible {USD, EUR, JPY} and pairs
	 * [USD/EUR], supported becomes {EUR} and unsupported becomes {JPY}; USD itself goes in
	 * neither.
	 */
	public final void filterDisplayableCurrencies(List<AvailableCurrencyPair> currencyPairs, CurrencyBalance baseCurrency, Map<String, CurrencyBalance> possibleToCurrencies, Set<CurrencyBalance> toCurrenciesSupported, Set<CurrencyBalance> toCurrenciesUnsupported)
	{
		for (AvailableCurrencyPair currencyPair : currencyPairs)
		{
			if (currencyPair.contains(baseCurrency.currencyName()))
			{
				String otherName = currencyPair.otherCurrencyName(baseCurrency);
				CurrencyBalance otherCurrency = possibleToCurrencies.get(otherName);
				if (null != otherCurrency)
					toCurrenciesSupported.add(otherCurrency);
			}
		}

		Set<String> possibleCurrencyNames = possibleToCurrencies.keySet();
		for (String currencyName : possibleCurrencyNames)
		{
			CurrencyBalance currencyBalance = possibleToCurrencies.get(currencyName);
			// The base is excluded by name, so a currency is never offered against itself.
			if (!toCurrenciesSupported.contains(currencyBalance) && !baseCurrency.currencyName().equals(currencyBalance.currencyName()))
				toCurrenciesUnsupported.add(currencyBalance);
		}
	}

	/**
	 * Needs both selections present in their possible maps and a loaded pair list. If several
	 * pairs match in one direction, the last one scanned wins.
	 */
	public final void setCurrencyPair()
	{
		m_selectedCurrencyPair = null;
		m_selectedCurrencyPairReverse = null;
		if (null != m_fromCurrencyBalance && m_possibleFromCurrencies.containsKey(m_fromCurrencyBalance.currencyName()))
		{
			if (null != m_toCurrencyBalance && m_possibleToCurrencies.containsKey(m_toCurrencyBalance.currencyName()))
			{
				if (null != m_currencyPairs)
				{
					for (AvailableCurrencyPair currencyPair : m_currencyPairs)
					{
						Boolean isForward = currencyPair.match(m_fromCurrencyBalance.currencyName(), m_toCurrencyBalance.currencyName());
						if (null != isForward)
						{
							if (isForward)
								m_selectedCurrencyPair = currencyPair;
							else  //reverse
								m_selectedCurrencyPairReverse = currencyPair;
						}
					}
				}
			}
		}
	}

	/**
	 * Also used when an exchange-rate request fails with notifyListeners true, so the whole
	 * selection, amounts and pairs go back to the unselected state.
	 */
	public void resetCurrencies(boolean notifyListeners)
	{
		synchronized (this)
		{
			m_fromCurrencyBalance = null;
			m_fromCurrenciesSupported.clear();
			m_fromCurrenciesUnsupported.clear();
			m_fromCurrenciesSupported.addAll(m_possibleFromCurrencies.values());

			m_toCurrencyBalance = null;
			m_toCurrenciesSupported.clear();
			m_toCurrenciesUnsupported.clear();
			m_toCurrenciesSupported.addAll(m_possibleToCurrencies.values());
		}

		m_toSelectedFirst = null;

		resetFromToAmount();

		m_currencyPairs = null;
		m_selectedCurrencyPair = null;
		m_selectedCurrencyPairReverse = null;

		if (notifyListeners)
			notifyCurrencyListeners();
	}

	public void resetFromToAmount()
	{
		m_fromAmount = null;
		m_toAmount = null;
	}

	/**
	 * Entering a "from" amount drops the "to" amount and any preview, since the preview priced the
	 * old quantities.
	 */
	public void fromAmount(Double fromAmount)
	{
		if (!BaseUtils.equals(m_fromAmount, fromAmount))
		{
			m_fromAmount = fromAmount;
			m_toAmount = null;
			clearImpactData();
		}
	}

	public void toAmount(Double toAmount)
	{
		if (!BaseUtils.equals(m_toAmount, toAmount))
		{
			m_toAmount = toAmount;
			m_fromAmount = null;
			clearImpactData();
		}
	}

	public void hasUiManualOrderTime(boolean hasUiManualOrderTime)
	{
		m_hasUiManualOrderTime = hasUiManualOrderTime;
	}

	public void manualOrderTime(Long manualOrderTime)
	{
		m_manualOrderTime = manualOrderTime;
	}

	//currency data logic
	public final void requestCurrencyData()
	{
		// The rate is requested first; the increment lookup below does not wait for it.
		requestExchangeRate();

		boolean hasFromCurIncrement = false;
		boolean hasToCurIncrement = false;

		// Each flag is true when that currency's increment is still unknown.
		if (null != m_fromCurrencyBalance)
			hasFromCurIncrement = null == m_fromCurrencyBalance.currency().increment();
		if (null != m_toCurrencyBalance)
			hasToCurIncrement = null == m_toCurrencyBalance.currency().increment();

		if (hasFromCurIncrement || hasToCurIncrement)
		{
			// When both increments are unknown only the "from" one is fetched; the "to" one waits
			// for a later call.
			final boolean isFrom = hasFromCurIncrement;
			final CurrencyBalance requestedBalance = isFrom ? m_fromCurrencyBalance : m_toCurrencyBalance;
			CurrencyIncrementDataManager.INSTANCE.requestCurrencyIncrement(isFrom ? m_fromCurrencyBalance.currencyName() : m_toCurrencyBalance.currencyName(), new CurrencyIncrementDataManager.CurrencyIncrementCallback()
			{
				@Override
				public void done(Object result)
				{
					Integer increment = (Integer) result;
					// Writes to the currency captured at request time, even if the selection has
					// changed since.
					requestedBalance.currency().increment(increment);
				}

				@Override
				public void fail(String reason)
				{
					S.err("Currency data exchange failed with reason: " + reason);
				}
			});
		}
	}

	//exchange rate data logic
	public final void requestExchangeRate()
	{
		// The forward pair is primary, and the reverse pair is sent as the second pair. If only
		// the reverse pair exists, it becomes primary and no second pair is sent.
		AvailableCurrencyPair primaryPair = m_selectedCurrencyPair != null ? m_selectedCurrencyPair : m_selectedCurrencyPairReverse;
		AvailableCurrencyPair reversePair = m_selectedCurrencyPair != null ? m_selectedCurrencyPairReverse : null;

		if (null != primaryPair && subscribed())
		{
			ExchangeRatesDataManager.INSTANCE.requestExchangeRate(primaryPair, reversePair, new ExchangeRatesDataManager.ExchangeRateCallback()
			{
				@Override
				public void done(Object currentRate)
				{
					if (null != m_currencyPairDataListener)
						m_currencyPairDataListener.receivedCurrencyData();
				}

				@Override
				public void fail(String reason)
				{
					// A failed rate wipes every selection and amount through
					// resetCurrencies(true).
					resetCurrencies(true);
				}

				@Override
				public void rateIsUpToDate()
				{
					if (null != m_currencyPairDataListener)
						m_currencyPairDataListener.receivedCurrencyData();
				}
			});
		}
	}

	//conversion data logic
	public boolean currenciesSet()
	{
		// Besides both currencies being chosen and still valid, at least one pair direction must
		// have been resolved.
		return null != m_fromCurrencyBalance && hasValidFromSelection() &&
				null != m_toCurrencyBalance && hasValidToSelection() &&
				(null != m_selectedCurrencyPair || null != m_selectedCurrencyPairReverse);
	}

	public boolean validImpactResponse()
	{
		// Accepts a preview whose currencies match the selection in either order. A USD-to-EUR
		// choice thus accepts a preview quoted EUR/USD but rejects one left over from another
		// pair.
		boolean validImpactResponse = false;
		if (null != m_impactResponse && currenciesSet() && null != m_impactResponse.impactCurrencies())
		{
			OrderPreviewMessage.ImpactCurrency impactBaseCurrency = m_impactResponse.impactCurrencies().fromCurrency();
			OrderPreviewMessage.ImpactCurrency impactQuoteCurrency = m_impactResponse.impactCurrencies().toCurrency();
			String controlBaseCurrency = m_fromCurrencyBalance.currencyName();
			String controlQuoteCurrency = m_toCurrencyBalance.currencyName();
			validImpactResponse = (BaseUtils.equals(controlBaseCurrency, impactBaseCurrency.currency()) && BaseUtils.equals(controlQuoteCurrency, impactQuoteCurrency.currency())) ||
					(BaseUtils.equals(controlBaseCurrency, impactQuoteCurrency.currency()) && BaseUtils.equals(controlQuoteCurrency, impactBaseCurrency.currency()));
		}
		return validImpactResponse;
	}

	public final boolean hasValidFromSelection()
	{
		// && binds tighter than ||, so null is valid, and otherwise the currency must be in the
		// map with a positive balance. The "to" side below only needs membership.
		return null == m_fromCurrencyBalance || m_possibleFromCurrencies.containsKey(m_fromCurrencyBalance.currencyName()) &&
				m_fromCurrencyBalance.hasPositiveBalance();
	}

	public final boolean hasValidToSelection()
	{
		return null == m_toCurrencyBalance || m_possibleToCurrencies.containsKey(m_toCurrencyBalance.currencyName());
	}

	public AvailableCurrencyPair selectedCurrencyPair()
	{
		// The forward pair is preferred when both exist.
		return null == m_selectedCurrencyPair ? m_selectedCurrencyPairReverse : m_selectedCurrencyPair;
	}

	public final boolean biDirectionalPair()
	{
		return null != m_selectedCurrencyPair && null != m_selectedCurrencyPairReverse;
	}

	/**
	 * Cash quantity is used only when one direction exists and the typed amount is on the side the
	 * pair does not express directly. For example, a forward-only pair with a "to" amount sends a
	 * cash order quantity.
	 */
	public boolean useCashQuantityField()
	{
		boolean normalPossible = !biDirectionalPair() && null != m_selectedCurrencyPair;
		boolean reversedPossible = !biDirectionalPair() && null != m_selectedCurrencyPairReverse;

		return (normalPossible && null != m_toAmount) || (reversedPossible && null != m_fromAmount);
	}

	public final char orderSide()
	{
		// For a bidirectional pair a typed "from" amount means sell. Otherwise a forward pair
		// means sell, and a reverse-only pair means buy ('B').
		boolean isSellOrder = biDirectionalPair() ? null != m_fromAmount : null != m_selectedCurrencyPair;
		return isSellOrder ? 'S' : 'B';
	}

	public final String selectedConidEx()
	{
		AvailableCurrencyPair primaryPair = m_selectedCurrencyPair;
		AvailableCurrencyPair reversePair = m_selectedCurrencyPairReverse;

		if (null != primaryPair || null != reversePair)
		{
			if (currenciesSet())
			{
				// Matches orderSide: a "from" amount on a bidirectional pair uses the forward
				// pair, and a "to" amount uses the reverse pair.
				if (biDirectionalPair())
				{
					if (m_fromAmount != null)
						return m_selectedCurrencyPair.conidEx();
					else
						return m_selectedCurrencyPairReverse.conidEx();
				}
				else
				{
					if (null != m_selectedCurrencyPair)
						return m_selectedCurrencyPair.conidEx();
					else
						return m_selectedCurrencyPairReverse.conidEx();
				}
			}
		}
		return null;
	}

	//transactions
	public void transmitOrder()
	{
		// Refuses when logged out, when the lock is held or when no pair is resolved; it logs,
		// calls resetScreen and returns.
		Control control = Control.instance();
		if (!control.isLoggedIn() || m_transmitLock.get() || (null == m_selectedCurrencyPair && null == m_selectedCurrencyPairReverse))
		{
			S.err(control.isLoggedIn() ? "Converter transmit lock not released" : "Converter transmit cannot be done as user is not logged in");
			resetScreen();
			return;
		}

		// The result intent and the lock are set before submitting, so setOrderDoneState can
		// return the intent and a second tap is refused.
		m_resultIntent = createResultIntent();
		m_transmitLock.set(true);
		OrderSubmitProcessor processor = orderSubmitProcessor();
		control.submitOrder(createOrderRequest(), processor);
	}

	public abstract void showImpactData(final OrderPreviewMessage.OrderPreviewMessageResponse impactResponse);

	public abstract void showImpactFailToast(String action);

	private CreateOrderRequest createOrderRequest()
	{
		String selectedAcctId = Control.instance().account().accountOrAllocId();
		String orderConid = selectedConidEx();
		// With cash quantity the share-style quantity is null and the typed amount goes into
		// cashOrderQuantity below instead.
		Double orderQty = useCashQuantityField() ? null : (null != m_fromAmount ? m_fromAmount : m_toAmount);

		CreateOrderRequest orderRequest = CreateOrderRequest.createBasicOrderRequest(selectedAcctId,
				orderConid,
				orderQty,
				null,
				null,
				null,
				OrderTypeToken.MARKET,
				orderSide(),
				Double.MAX_VALUE,
				Double.MAX_VALUE,
				Long.toString(System.currentTimeMillis()),
				null,
				TimeInForceToken.DAY.key(),
				false,
				null,
				null,
				false,
				false);

		if (useCashQuantityField())
			orderRequest.cashOrderQuantity(null != m_fromAmount ? m_fromAmount : m_toAmount);
		orderRequest.hasUiManualTime(m_hasUiManualOrderTime);
		orderRequest.manualOrderTime(m_hasUiManualOrderTime ? m_manualOrderTime : null);
		orderRequest.belteVia(true);
		orderRequest.orderOrigin("fxconv");

		return orderRequest;
	}

	/**
	 * Holds per-pair alert UI state; updateAlert replaces it only when the pair's conidEx changes.
	 */
	public static class AlertData
	{
		public String m_conidEx;
		public boolean m_showMore;
		public boolean m_dismissed;

		public AlertData(String conidEx)
		{
			m_conidEx = conidEx;
			m_showMore = false;
			m_dismissed = false;
		}

		public String conidEx()
		{
			return m_conidEx;
		}

		public void dismissed(boolean dismissed)
		{
			m_dismissed = dismissed;
		}

		public boolean dismissed()
		{
			return m_dismissed;
		}

		public void showMore(boolean showMore)
		{
			m_showMore = showMore;
		}

		public boolean showMore()
		{
			return m_showMore;
		}
	}

	public void requestImpact()
	{
		// An old preview is cleared first, so a skipped or failed request never leaves stale data
		// behind.
		clearImpactData();
		if (!Control.instance().isLoggedIn() || !currenciesSet())
			return;

		OrderPreviewMessage message = new OrderPreviewMessage();
		// The preview carries the same order request that transmitOrder would submit.
		message.add(FixTags.SUBMSG_TYPE.mkTag("C"));
		CreateOrderRequest orderRequest = createOrderRequest();
		orderRequest.toMessage(message);

		// A null result from sendMessage is treated as not sent, and a fail toast with a null
		// action is shown.
		if (BaseUtils.isNull(Control.instance().sendMessage(message, new OrderPreviewCommand(new IOrderPreviewDataProcessor()
		{
			@Override
			public void onOrderPreviewData(final OrderPreviewMessage.OrderPreviewMessageResponse response)
			{
				// The response is stored even when it carries a CQE failure; those messages are
				// set before showImpactData runs.
				m_impactResponse = response;
				OrderFailResponse failResponse = response.cqeResponse();
				if (null != failResponse)
				{
					List<String> msgs = response.errors();
					setCqeMessageState(msgs, failResponse);
				}
				showImpactData(response);
				S.log(response.toString());
			}

			@Override
			public void failOnTimeout(String reason)
			{
				showImpactFailToast(reason);
				S.err("ConverterSubscription Impact failOnTimeout: " + reason);
			}

			@Override
			public void fail(String reason, OrderFailResponse orderFailResponse)
			{
				showImpactFailToast(reason);
				S.err("ConverterSubscription Impact fail: " + reason + ((null != orderFailResponse) ? (", order reject reason: " + orderFailResponse.orderRejectReason()) : ""));
			}
		}))))
		{
			showImpactFailToast(null);
			S.log("OrderPreview request failed to send, probably not connected yet.", true);
		}
	}

	public void clearImpactData()
	{
		m_impactResponse = null;
	}

	public OrderPreviewMessage.OrderPreviewMessageResponse impactResponse()
	{
		return m_impactResponse;
	}

	public AlertData updateAlert()
	{
		// The alert is dropped unless a pair is selected, cash quantity applies and the
		// "converter_alert" message is not suppressed. Repeated calls for the same conidEx keep
		// the existing object, so dismissed and showMore survive.
		if (null == selectedCurrencyPair() || !useCashQuantityField() || !canShowAlert())
		{
			m_alert = null;
		}
		else if (null == m_alert || !BaseUtils.equals(m_alert.conidEx(), selectedConidEx()))
		{
			m_alert = new AlertData(selectedConidEx());
		}
		return m_alert;
	}

	public void resetAlert()
	{
		m_alert = null;
	}

	public final boolean canShowAlert()
	{
		return !SharedFactory.getPersistentStorage().isMessageSuppressed("converter_alert");
	}

	public AlertData alert()
	{
		return m_alert;
	}
}
