/*
 * Runs an option-chain screen's conversation with the server and keeps its selection state. An
 * initial combo request fetches expiries, exchanges and related lists. Each page then asks for
 * strikes and for call and put leg details, and the first leg-details reply sends one stock-leg
 * request. ComboProcessor subclasses store the replies in the shared fields and hand UI work to
 * the activity thread when an activity is attached, while an hourglass state marks requests in
 * flight. Request ids are collected so unsubscribe can cancel them, and subclasses decide what
 * happens to finished contracts and statistics.
 */
package com.lannelor.shared.activity.combo;

import amc.persistent.QuotePersistentItem;

import android.app.Activity;
import android.content.Intent;

import com.lannelor.shared.activity.base.StatefullSubscription;
import com.lannelor.shared.activity.selectcontract.ContractSelectedParcelable;
import com.lannelor.shared.app.AWorker;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.md.RecordListener;
import com.lannelor.shared.persistent.ChainSettingsRowData;
import com.lannelor.shared.persistent.DataAvailabilityPersistentItem;
import com.lannelor.shared.persistent.IUserPersistentStorage;
import com.lannelor.shared.persistent.UserPersistentStorage;
import com.lannelor.shared.ui.table.BaseLayoutManager;
import com.connection.util.BaseUtils;

import combo.BuildComboByLegMessage;
import combo.ComboProcessor;
import combo.LegContractDescription;
import combo.LegContractsReply;
import combo.OptionChainLegData;
import combo.OptionChainSelectedLeg;
import combo.SelectedLegsModel;

import contract.ConidEx;
import contract.Right;
import contract.SecType;

import control.Control;
import control.MktDataAvailability;
import control.Record;
import control.Side;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import messages.tags.FixTags;

import mktdata.MktDataField;
import mktdata.UDataFlagMask;

import utils.ArString;
import utils.S;
import utils.StringUtils;

public abstract class OptionChainSubscriptionLogic
{
    /**
     * How the screen should react after a failed request. failed() records it, and while it is
     * non-null preBind does not send the initial request again.
     */
    public enum OnFailAction
    {
        NOTHING, CLOSE_SCREEN, OPEN_SETTINGS;
    }

    public final StatefullSubscription m_statefullSubscription;
    public IOptionChainProvider m_provider;
    /**
     * Created in the constructor as an inner instance of the subscription. startAction marks a
     * request in flight, and HIDE_HOURGLASS_TASK clears it again.
     */
    public final StatefullSubscription.HourglassState m_hourglassState;

    /**
     * Fixed key for the initial request, for the stored exchange and for the per-underlying
     * settings. m_underlyingConid starts equal to it but can change later.
     */
    public final String m_conidEx;
    public final String m_underlying;

    /**
     * The record whose prices feed the header and price-panel listeners.
     * reSubscribeMktDataIfNeeded replaces it when a page reports a different market-data key.
     */
    public Record m_record;
    public String m_underlyingConid;

    /**
     * Expiry remembered by setSelectedExpiry. setInitialExpiry uses it only if it is still among
     * m_expiries, and then resets it to null.
     */
    public String m_selectedExpiry;

    /**
     * Lists parsed from the initial reply. When m_expiries is null, no initial reply has arrived
     * since construction or since the last settings change, and preBind uses this to decide
     * whether to request again.
     */
    public ArString m_expiries;
    public ArString m_underlyingIds;

    public ArString m_expirationTypes;

    /**
     * Expiry named by the server in the initial reply. It is the fallback page when the remembered
     * expiry is absent.
     */
    public String m_regularExpiry;

    public ArString m_futUnderlyings;

    /**
     * Null until the user picks an exchange or a stored choice is restored. onExchangeChanged
     * treats null as the first exchange choice.
     */
    public String m_selectedExchange;

    /**
     * Starts empty rather than null so onExchangeChanged can call isEmpty before the first reply.
     * m_daysToExpiration, by contrast, is set to null on a settings change.
     */
    public ArString m_exchangeChoices = new ArString();
    public ArString m_daysToExpiration = new ArString();
    /**
     * Server values sent in requests. Strikes and standard deviation come from the shared chain
     * settings; time period and trading class come from this underlying's own settings.
     */
    public String m_strikes;
    public String m_stdDev;
    public String m_timePer;
    public String m_tradingClass;
    public boolean m_showDaysToExpiry;

    /**
     * Forced to false when the exchange or the settings change, before the selection is cleared.
     */
    public boolean m_comboBuilderMode;

    /**
     * Set by stkAllowed after a stock-leg reply, and cleared by stkFailed at the start of every
     * initial request.
     */
    public boolean m_stkLegAllowed = false;

    /**
     * Map [underlying -> selected exch]
     */
    public static final Map s_cachedSelectedExchanges = new ConcurrentHashMap(100);

    /**
     * Ids of every request sent through requestCombo. unsubscribe removes the command for each of
     * them.
     */
    public final ArrayList m_requests = new ArrayList();

    /**
     * Limits each initial request to one stock-leg request. It is reset in startInitialRequest and
     * set by the first leg-details reply.
     */
    public boolean m_stockLegDetailsRequested;
    /**
     * Set through the accessors. subscribe, unsubscribe, reSubscribeMktDataIfNeeded and preBind
     * attach both listeners to m_record. The header call also passes whether a price-panel
     * listener exists.
     */
    public RecordListener m_headerRL;
    public RecordListener m_pricePanelRL;

    /**
     * Set together by failed() for the provider to read through lastError and lastOnFailAction.
     * unsubscribe clears the action so a later preBind can retry.
     */
    public OnFailAction m_lastOnFailAction;
    public String m_lastError;
    public final String m_secType;
    public final OptionChainPageTracker m_pageTracker;

    /**
     * Built lazily by getAddStockLegRow and filled again by stock-leg replies.
     */
    public OptionChainRow m_addStockLegRow;

    /**
     * Holds the chosen legs and also stores the combo key from the initial reply. Strike,
     * leg-detail and stock-leg requests all read that key.
     */
    public final SelectedLegsModel m_legSelection = new SelectedLegsModel();

    /**
     * Only stored and returned here through the comboBuilderExpanded accessors.
     */
    public boolean m_comboBuilderExpanded = true;

    public final List m_lastContractList = new ArrayList();

    /**
     * The steps run in this order. The busy hourglass comes first, then the exchange restored for
     * this underlying. Next the subscription is registered with the manager, and settings are
     * loaded last in initial mode, so nothing is cleared and the provider is not notified.
     */
    public OptionChainSubscriptionLogic(StatefullSubscription subscription, IOptionChainProvider provider, String conidEx, String underlying,
            String secType, Record record)
    {
        m_statefullSubscription = subscription;
        m_provider = provider;

        m_hourglassState = m_statefullSubscription.new HourglassState(true, null);

        m_conidEx = conidEx;
        m_underlying = underlying;
        m_record = record;
        m_selectedExchange = getSelectedExchange(conidEx);

        m_secType = secType;
        m_pageTracker = new OptionChainPageTracker();
        m_underlyingConid = conidEx;

        SharedFactory.getSubscriptionMgr().setSubscription(m_statefullSubscription);

        // Passing true fills the setting fields without treating them as a change. The comparison
        // logic still runs, so later calls detect differences from these values.
        onSettingParamsChanged(true);
    }

    /**
     * True only when a stock-leg reply has confirmed the stock leg and the chain's security type
     * is OPT or STK.
     */
    public boolean isStkLegAllowed()
    {
        return m_stkLegAllowed && isOptionOrStock();
    }

    /**
     * Re-attaches the listeners to the current record and registers the subscription again. The
     * provider subscribes only while an activity is attached.
     */
    public void subscribe()
    {
        if (m_headerRL != null)
            m_record.subscribe(m_headerRL, m_pricePanelRL != null);
        if (m_pricePanelRL != null)
            m_record.subscribe(m_pricePanelRL);

        SharedFactory.getSubscriptionMgr().setSubscription(m_statefullSubscription);

        if (m_statefullSubscription.activity() != null)
            m_provider.subscribe();

        S.log("OptionChain subscribed", true);
    }

    /**
     * Cancels the outstanding commands by their ids, detaches the listeners and unsubscribes the
     * page tracker. The expiry lists and selection are kept, so a later preBind can rebuild the UI
     * without a new initial request.
     */
    public void unsubscribe()
    {
        Control control = Control.instance();

        for (String reqId : (ArrayList<String>)m_requests)
        {
            control.removeCommand(reqId);
        }

        if (m_headerRL != null)
            m_record.unsubscribe(m_headerRL, m_pricePanelRL != null);
        if (m_pricePanelRL != null)
            m_record.unsubscribe(m_pricePanelRL);

        m_pageTracker.unsubscribe();
        // Clearing the failure action lets the next preBind send a new initial request if the
        // expiries never arrived.
        m_lastOnFailAction = null;

        S.log("OptionChain unsubscribed", true);
    }

    /**
     * One shared task queued on the AWorker by replies, failures and resubscribe. It clears the
     * hourglass state and then asks the subscription to refresh the UI.
     */
    public final Runnable HIDE_HOURGLASS_TASK = new Runnable()
    {
        public void run()
        {
            m_hourglassState.clearCurrentState();
            m_statefullSubscription.notifyUI();
        }
    };

    /**
     * Sends no new requests; it only queues the task that hides the hourglass.
     */
    public void resubscribe()
    {
        AWorker.instance().addTask(HIDE_HOURGLASS_TASK);
    }

    /**
     * Reloads the chain when the exchange really changes, and returns whether it did. Example:
     * with no selection yet and choices [A, B], "A" resolves to the current exchange A and returns
     * false. "B" resets the state, requests again, stores B and returns true.
     */
    public boolean onExchangeChanged(String exch)
    {
        String currExch = m_selectedExchange;
        if (BaseUtils.isNull(currExch) && !m_exchangeChoices.isEmpty())
            currExch = m_exchangeChoices.getString(0);

        if (!BaseUtils.equals(currExch, exch))
        {
            // Combo mode is turned off first because clearSelection does nothing in combo-builder
            // mode. Doing it in this order means a non-empty selection is always cleared here.
            m_comboBuilderMode = false;
            clearSelection();
            m_pageTracker.clearOnExchangeChanged();

            // Assigned before startInitialRequest because the request reads m_selectedExchange.
            m_selectedExchange = exch;
            startInitialRequest();

            storeSelectedExchange(m_conidEx, exch);

            return true;
        }

        return false;
    }

    /**
     * Reads the shared STRIKES, STANDARD_DEVIATION and DISPLAY settings and this underlying's
     * TIME_PERIOD and TRADING_CLASS. It does nothing when user storage is unavailable.
     */
    public void onSettingParamsChanged(boolean initialValue)
    {
        IUserPersistentStorage ups = UserPersistentStorage.instance();
        if (ups == null)
            return;
        
        Map sharedSettings = ups.getSharedChainSettingsData();
        Map uniqueSettings = ups.getChainSettingsByUnderlying(m_conidEx);

        String strikes = (String)sharedSettings.get("STRIKES");

        // A stored strikes id is turned into its server value through ChainSettingsRowData. If no
        // row matches, the stored string is sent as it is. Values that BaseUtils.isNotNull rejects
        // become null.
        if (BaseUtils.isNotNull(strikes))
        {
            ChainSettingsRowData row = ChainSettingsRowData.findById("STRIKES", strikes);
            if (row != null)
                strikes = row.serverValue();
        }
        else
            strikes = null;

        String stdDev = (String)sharedSettings.get("STANDARD_DEVIATION");

        // Translated the same way as the strikes setting, using the STANDARD_DEVIATION rows.
        if (BaseUtils.isNotNull(stdDev))
        {
            ChainSettingsRowData row = ChainSettingsRowData.findById("STANDARD_DEVIATION", stdDev);
            if (row != null)
                stdDev = row.serverValue();
        }
        else
            stdDev = null;

        String timePeriod = (String)uniqueSettings.get("TIME_PERIOD");
        String tradingClass = (String)uniqueSettings.get("TRADING_CLASS");
        String showDaystToExpiry = (String)sharedSettings.get("DISPLAY");
        boolean changed = false;
        // A null-safe change test. Example: old "10" and new null counts as a change and stores
        // null. Old and new both null, or both "10", leaves the field unchanged.
        if ( (m_strikes != null && strikes == null) || (strikes != null && !strikes.equals(m_strikes)) )
        {
            changed = true;
            m_strikes = strikes;
        }

        if ( (m_stdDev != null && stdDev == null) || (stdDev != null && !stdDev.equals(m_stdDev)) )
        {
            changed = true;
            m_stdDev = stdDev;
        }

        if ( (m_timePer != null && timePeriod == null) || (timePeriod != null && !timePeriod.equals(m_timePer)) )
        {
            changed = true;
            m_timePer = timePeriod;
        }

        if ( (m_tradingClass != null && tradingClass == null) || (tradingClass != null && !tradingClass.equals(m_tradingClass)) )
        {
            changed = true;
            m_tradingClass = tradingClass;
        }
        
        // The display flag does not set changed, so it never triggers a reload.
        // Boolean.parseBoolean turns null, or any text other than "true" in any case, into false.
        if ( (m_daysToExpiration != null && showDaystToExpiry == null) || (showDaystToExpiry != null && !showDaystToExpiry.equals(m_showDaysToExpiry)) )
            m_showDaysToExpiry = Boolean.parseBoolean(showDaystToExpiry);

        // Runs only for later changes, not from the constructor. It resets mode, selection and
        // pages, then notifies the provider. Nulling m_expiries makes the next preBind send a new
        // initial request with the new values.
        if (changed && !initialValue)
        {
            m_comboBuilderMode = false;
            clearSelection();
            m_pageTracker.clearOnExchangeChanged();

            m_provider.onSettingsChanged();
            m_expiries = null;
            m_daysToExpiration = null;
        }
    }

    /**
     * With the FOP chain combo feature on, the exchange is read from the "exch" key of this
     * underlying's stored settings, or null when storage is missing. Otherwise it comes from the
     * static in-memory map shared by all instances.
     */
    public final String getSelectedExchange(String conidEx)
    {
        if (Control.instance().allowedFeatures().allowFopChainCombo())
        {
            IUserPersistentStorage ups = UserPersistentStorage.instance();
            if (ups != null)
            {
                Map map = ups.getChainSettingsByUnderlying(conidEx);

                return (String)map.get("exch");
            }
        }
        else
        {
            return (String)s_cachedSelectedExchanges.get(conidEx);
        }

        return null;
    }

    /**
     * Writes to the same place that getSelectedExchange reads, chosen by the same feature flag.
     * With the feature on, nothing is stored while user storage is unavailable.
     */
    public final void storeSelectedExchange(String conidEx, String exch)
    {
        if (Control.instance().allowedFeatures().allowFopChainCombo())
        {
            IUserPersistentStorage ups = UserPersistentStorage.instance();
            if (ups != null)
            {
                Map map = ups.getChainSettingsByUnderlying(conidEx);
                map.put("exch", exch);

                ups.storeChainSettingsByUnderlying(conidEx, map);
            }
        }
        else
        {
            s_cachedSelectedExchanges.put(conidEx, exch);
        }
    }

    /**
     * Every request goes through this method. The id is recorded before sending so that
     * unsubscribe can cancel the command even before a reply arrives.
     */
    public final void requestCombo(BuildComboByLegMessage request, ComboProcessor processor)
    {
        String reqId = FixTags.REQUEST_ID.get(request);
        m_requests.add(reqId);

        Control.instance().requestCombo(request, processor);
    }

    /**
     * Starts a new chain load. The stock-leg flag is reset and the stock leg is disallowed until a
     * new stock-leg reply allows it. Only the last price is asked for, together with the exchange,
     * time period and trading class.
     */
    public final void startInitialRequest()
    {
        m_stockLegDetailsRequested = false;
        stkFailed();

        InitialProcessor processor = new InitialProcessor();

        List fields = Arrays.asList(MktDataField.LAST_PRICE);

        UDataFlagMask flags = UDataFlagMask.createFromBits(fields);
        BuildComboByLegMessage requestCreated = BuildComboByLegMessage.createInitialRequest(m_conidEx, m_underlying, m_secType, flags, null,
                m_selectedExchange, m_timePer, m_tradingClass);

        // The hourglass starts before sending; an InitialProcessor reply or failure clears it
        // through HIDE_HOURGLASS_TASK.
        m_hourglassState.startAction();
        requestCombo(requestCreated, processor);
    }

    /**
     * With no expiries and no recorded failure, it requests them. With expiries, it builds pages
     * and UI on the UI thread. In both cases the two listeners are then bound to the provider's
     * listenables and given the current record, so both must be set beforehand.
     */
    public void preBind(Activity activity)
    {
        if (m_expiries == null)
        {
            if (m_lastOnFailAction == null)
                startInitialRequest();
        }
        else
        {
            Activity currentActivity = m_statefullSubscription.activity();
            if (currentActivity == null)
                return;

            currentActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // Pages may already exist from initExpiries, so they are built only once.
                        if (!m_pageTracker.initialized())
                            m_pageTracker.initPages(m_expiries, m_futUnderlyings);

                        // initUi returns true only when expiries and an activity are present, and
                        // only then does the current adapter set its scroll position and
                        // subscribe.
                        if (initUi())
                        {
                            m_provider.currentAdapterInitScrollAndSubscribe();
                        }
                    }
                    catch (Exception e)
                    {
                        S.err("initUi error: " + e, e);
                    }
                }
            });
        }

        m_headerRL.listenable(m_provider.headerListenable());
        m_headerRL.onRecordChanged(m_record);

        m_pricePanelRL.listenable(m_provider.pricePanelListenable());
        m_pricePanelRL.onRecordChanged(m_record);
    }

    /**
     * Detaches the listeners from the provider's views and unbinds the pages. Requests already
     * sent keep running.
     */
    public void postUnbind(Activity activity)
    {
        m_headerRL.listenable(null);
        m_pricePanelRL.listenable(null);

        m_pageTracker.unbind();
    }

    /**
     * Asks for the strikes of one page's expiry. It uses the combo key from the initial reply and
     * the strikes and standard-deviation settings, and the reply goes to a StrikesProcessor bound
     * to that page.
     */
    public void requestStrikes(OptionChainPage page)
    {
        List fields = Arrays.asList(MktDataField.LAST_PRICE);
        UDataFlagMask flags = UDataFlagMask.createFromBits(fields);

        BuildComboByLegMessage request = BuildComboByLegMessage.createStrikesRequest(m_legSelection.comboKey(), m_underlying, m_secType,
                page.expiry(), flags, null, m_strikes, m_stdDev);
        ComboProcessor processor = new StrikesProcessor(page);

        requestCombo(request, processor);
    }

    /**
     * Handles the strikes reply for one page. A failure records a NOTHING action, so the screen
     * stays open.
     */
    public final class StrikesProcessor extends ComboProcessor
    {
        public OptionChainPage m_page;

        public StrikesProcessor(OptionChainPage page)
        {
            m_page = page;
        }

        @Override
        public void fail(String string, int colorId)
        {
            S.err("StrikesProcessor.fail() string=" + string);
            failed(string, OnFailAction.NOTHING);
        }

        @Override
        public void onStrikesResponse(final String comboKey, final String expiries, final String rightAvailable, final String callStrikes,
                final String putStrikes, final String atmStrike, final String exchange, final String sequence)
        {
            S.debug("StrikesProcessor.onStrikesResponse() comboKey=" + comboKey + ", expiries=" + expiries + ", rights=" + rightAvailable
                    + ", callStrikes=" + callStrikes + ", putStrikes=" + putStrikes + ", atmStrike=" + atmStrike + ", desc1=" + exchange
                    + ", desc2=" + sequence);

            // The page is filled first and then its market-data key is checked. If the key differs
            // from the subscribed underlying conid, the record listeners move to that conid.
            runOnUiThreadIfPossible(new Runnable()
            {
                public void run()
                {
                    m_page.init(comboKey, callStrikes, putStrikes, atmStrike);
                    reSubscribeMktDataIfNeeded(m_page.keyForMd());
                }
            });
        }
    }

    /**
     * Sends two separate requests, one for calls and one for puts, each with its own
     * LegDetailsProcessor.
     */
    public void requestLegDetails(final OptionChainPage page, final utils.ArrayList strikeList)
    {
        requestLegDetails(page, strikeList, Right.CALL);
        requestLegDetails(page, strikeList, Right.PUT);
    }

    public final void requestLegDetails(final OptionChainPage page, final utils.ArrayList strikeList, final Right right)
    {
        List fields = Arrays.asList(MktDataField.IN_THE_MONEY);

        // The fields are the option-chain layout's columns plus IN_THE_MONEY.
        UDataFlagMask flags = getOptLayoutDataFlagMask(fields);
        BuildComboByLegMessage request = BuildComboByLegMessage.createLegDetailsRequest(m_legSelection.comboKey(), m_underlying, m_secType, flags,
                null, page.expiry(), right, strikeList);
        ComboProcessor processor = new LegDetailsProcessor(page, strikeList);

        requestCombo(request, processor);
    }

    /**
     * Asks for the stock leg of the combo. It uses the STK security type and passes no expiry,
     * right or strikes.
     */
    public final void requestStockLegDetails()
    {
        List fields = Arrays.asList(MktDataField.IN_THE_MONEY);

        UDataFlagMask flags = getOptLayoutDataFlagMask(fields);
        BuildComboByLegMessage request = BuildComboByLegMessage.createLegDetailsRequest(m_legSelection.comboKey(), m_underlying, SecType.STK.key(),
                flags, null, null, null, null);
        ComboProcessor processor = new StockLegDetailsProcessor();

        requestCombo(request, processor);
    }

    /**
     * Handles the leg details of one right for the given strikes on one page.
     */
    public final class LegDetailsProcessor extends ComboProcessor
    {
        public final OptionChainPage m_page;
        public final utils.ArrayList m_strikes;

        public LegDetailsProcessor(OptionChainPage page, utils.ArrayList strikeList)
        {
            m_page = page;
            m_strikes = strikeList;
        }

        @Override
        public void fail(String string, int colorId)
        {
            S.err("LegDetailsProcessor.fail() string=" + string);
            // Rows whose strikes were in the failed request are still told a part arrived before
            // the failure is recorded.
            for (OptionChainRow row : (List<OptionChainRow>)m_page.rows())
                if (m_strikes.contains(row.strike()))
                    row.receivedPart();
            failed(string, OnFailAction.NOTHING);
        }

        @Override
        public void onLegDetailsResponse(final String comboKey, final String expiries, final String strikes, final String right,
                final LegContractsReply simpleContracts)
        {
            S.debug("LegDetailsProcessor.onLegDetailsResponse() comboKey=" + comboKey + ", expiries=" + expiries + ", callStrikes="
                    + strikes + ", right=" + right + ", simpleContracts=" + simpleContracts);
            runOnUiThreadIfPossible(new Runnable()
            {
                public void run()
                {
                    // Right.isCall decides whether the contracts fill the call side or the put
                    // side of the page.
                    m_page.legDetails(Right.isCall(right), simpleContracts.contracts());
                }
            });

            // The first leg-details reply after an initial request sends the single stock-leg
            // request. It is sent from the reply's thread, not the UI thread.
            if (!m_stockLegDetailsRequested)
            {
                m_stockLegDetailsRequested = true;
                requestStockLegDetails();
            }
        }
    }

    /**
     * A failure disables the stock leg on the UI thread. A reply enables it when the security type
     * allows it, and fills the add-stock-leg row from one stock leg.
     */
    public final class StockLegDetailsProcessor extends ComboProcessor
    {
        @Override
        public void fail(String string, int colorId)
        {
            S.debug("StockLegDetailsProcessor.fail() string=" + string);
            runOnUiThreadIfPossible(new Runnable()
            {
                public void run()
                {
                    stkFailed();
                }
            });
        }

        @Override
        public void onLegDetailsResponse(final String comboKey, final String expiries, final String strikes, final String right,
                final LegContractsReply simpleContracts)
        {
            S.debug("StockLegDetailsProcessor.onLegDetailsResponse() comboKey=" + comboKey + ", expiries=" + expiries + ", callStrikes="
                    + strikes + ", right=" + right + ", simpleContracts=" + simpleContracts);

            runOnUiThreadIfPossible(new Runnable()
            {
                public void run()
                {
                    stkAllowed();

                    if (!simpleContracts.isEmpty())
                    {
                        LegContractDescription leg = findProperStockLeg(simpleContracts.contracts());

                        OptionChainRow row = getAddStockLegRow();

                        // The same stock leg fills both sides of the row.
                        OptionChainPage.initRow(row, leg, true);
                        OptionChainPage.initRow(row, leg, false);
                    }
                }
            });

            logStat("onLegDetailsResponse");
        }

        /**
         * Returns the first leg by default. When the list has several legs, it returns the first
         * whose conidex matches m_conidEx, ignoring case. Example: [X, Y] with m_conidEx equal to
         * Y gives Y; if none match, X. The caller checks that the list is not empty.
         */
        public final LegContractDescription findProperStockLeg(utils.ArrayList list)
        {
            LegContractDescription stockLeg = (LegContractDescription)list.get(0);
            if (list.size() > 1)
            {
                for (int i = 0; i < list.size(); i++)
                {
                    LegContractDescription legContractDescription = (LegContractDescription)list.get(i);
                    String conidEx = legContractDescription.getLegConidex();
                    if (S.equalsIgnoreCase(conidEx, m_conidEx))
                    {
                        if (S.debugEnabled())
                            S.debug(String.format(
                                    "OptionChainSubscriptionLogic.StockLegDetailsProcessor: received more that one STK legs %s, using %s based on original conidex",
                                    list, legContractDescription.getLegConidex()));
                        return legContractDescription;
                    }
                }
            }
            return stockLeg;
        }
    }

    /**
     * Handles the reply to startInitialRequest. A failure closes the screen or opens settings,
     * depending on colorId.
     */
    public final class InitialProcessor extends ComboProcessor
    {
        @Override
        public void fail(String string, int colorId)
        {
            S.err("InitialProcessor.fail() string=" + string);
            // A colorId of 1 maps to OPEN_SETTINGS; any other value maps to CLOSE_SCREEN.
            failed(string, (1 == colorId) ? OnFailAction.OPEN_SETTINGS : OnFailAction.CLOSE_SCREEN);
        }

        @Override
        public void onInitialResponse(final String comboKey, final String expiries, String underlyingIds, String expirationTypes,
                final String regularExpiry, final String exchanges, String daysToExpiration, final String futUnderlyings)
        {
            AWorker.instance().addTask(HIDE_HOURGLASS_TASK);

            S.debug("InitialProcessor.onInitialResponse() comboKey=" + comboKey + ", expiries=" + expiries + ", regularExpiry="
                    + regularExpiry + ", exchangeChoices=" + exchanges + ", futUnderlyings=" + futUnderlyings);

            m_legSelection.comboKey(comboKey);
            // The fields are parsed on the reply thread before UI work is queued. Expiries and
            // days to expiration use the escaped separator when the FOP chain combo feature is on
            // and ";" otherwise. The other optional lists always use the escaped separator and
            // stay null when absent, and a null exchanges string becomes an empty list.
            m_expiries = StringUtils.stringSplit(expiries, Control.instance().allowedFeatures().allowFopChainCombo() ? "\u001e" : ";");
            m_underlyingIds = (underlyingIds != null) ? StringUtils.stringSplit(underlyingIds, "\u001e") : null;
            m_expirationTypes = (expirationTypes != null) ? StringUtils.stringSplit(expirationTypes, "\u001e") : null;
            m_regularExpiry = regularExpiry;
            m_exchangeChoices = StringUtils.stringSplit(BaseUtils.notNull(exchanges), ";");

            m_daysToExpiration = StringUtils.stringSplit(daysToExpiration, Control.instance().allowedFeatures().allowFopChainCombo() ? "\u001e" : ";");
            m_futUnderlyings = (futUnderlyings != null) ? StringUtils.stringSplit(futUnderlyings, "\u001e") : null;

            runOnUiThreadIfPossible(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        initExpiries();
                    }
                    catch (Exception e)
                    {
                        S.err("initExpiries error: " + e, e);
                    }
                }
            });
        }
    }

    /**
     * Builds one page per expiry, using the futures underlyings when present. The UI is set up
     * only if an activity is attached; otherwise preBind does it later.
     */
    public final void initExpiries()
    {
        m_pageTracker.initPages(m_expiries, m_futUnderlyings);
        if (m_statefullSubscription.activity() != null)
            initUi();
    }

    /**
     * Gives the provider the exchange choices and then the expiry lists, and selects the initial
     * page. It returns false without any effect when expiries or the activity are missing.
     */
    public final boolean initUi()
    {
        Activity activity = m_statefullSubscription.activity();
        if (m_expiries != null && activity != null)
        {
            m_provider.onExchangeChoicesLoaded(m_exchangeChoices);

            m_provider.onExpiriesLoaded(m_expiries, m_underlyingIds, m_expirationTypes, m_daysToExpiration);
            setInitialExpiry();

            return true;
        }

        return false;
    }

    public final void setInitialExpiry()
    {
        if (m_statefullSubscription.activity() == null)
            return;

        // Example: if "X" is remembered and still listed, page X is selected; otherwise the
        // server's regular expiry is selected.
        String selectedExpiry = m_expiries.contains(m_selectedExpiry) ? m_selectedExpiry : m_regularExpiry;

        // Reset before selectPage, so any later setSelectedExpiry call with the chosen expiry
        // counts as a change and returns true.
        m_selectedExpiry = null;
        m_provider.selectPage(selectedExpiry);
        m_provider.getCurrentAdapter().initialDataLoaded();
        m_pageTracker.currPage().notifyDataSetChanged();
    }

    /**
     * The selection model decides whether the click is accepted, based on the mode and the
     * one-per-page rule. An accepted stock leg refreshes every page. The options dialog is
     * re-evaluated only when the selection switches between empty and non-empty.
     */
    public boolean onLegClick(OptionChainLegData legData, Right right, String legId, boolean allowOnlyOnePerPage)
    {
        boolean prevEmpty = m_legSelection.isEmpty();

        boolean result = m_legSelection.onLegClick(legData, right, legId, m_comboBuilderMode, allowOnlyOnePerPage);
        if (result && legData.isStockLeg())
            m_pageTracker.notifyAllDataSetsChanged();

        if (m_legSelection.isEmpty() != prevEmpty)
            showOptionsSelectDialogIfNeeded();

        return result;
    }

    /**
     * Shows the options dialog only when legs are selected outside combo-builder mode, and
     * dismisses it in every other case. It does nothing without an activity.
     */
    public final void showOptionsSelectDialogIfNeeded()
    {
        if (m_statefullSubscription.activity() == null)
            return;

        if (!m_legSelection.isEmpty() && !m_comboBuilderMode)
            m_provider.showComboOptionsSelectDialog();
        else
            m_provider.dismissComboOptionsSelectDialog();
    }

    /**
     * Null-safe comparison, so null to null counts as no change. It returns true only when the
     * stored expiry was replaced.
     */
    public boolean setSelectedExpiry(String expiry)
    {
        if (!BaseUtils.equals(m_selectedExpiry, expiry))
        {
            m_selectedExpiry = expiry;
            return true;
        }

        return false;
    }

    /**
     * Without an activity the task runs at once on the caller's thread, so reply data still
     * updates the state while the screen is detached.
     */
    public final void runOnUiThreadIfPossible(Runnable task)
    {
        Activity activity = m_statefullSubscription.activity();
        if (activity == null)
            task.run();
        else
            activity.runOnUiThread(task);
    }

    /**
     * Ignored without an activity, and then returns the unchanged mode. Otherwise the new mode
     * goes to the page tracker, the selection model and the provider in that order. Entering combo
     * mode swaps the options dialog for the legs dialog; leaving it dismisses the legs dialog and
     * shows the options dialog again if legs remain.
     */
    public boolean changeMode(boolean combo)
    {
        if (m_statefullSubscription.activity() == null)
            return m_comboBuilderMode;

        m_comboBuilderMode = combo;
        m_pageTracker.changeMode(m_comboBuilderMode);
        m_legSelection.changeMode(m_comboBuilderMode);

        m_provider.onModeChanged(m_comboBuilderMode);

        if (m_comboBuilderMode)
        {
            m_provider.dismissComboOptionsSelectDialog();

            m_provider.showComboLegsSelectDialog();
        }
        else
        {
            m_provider.dismissComboLegsSelectDialog();

            showOptionsSelectDialogIfNeeded();
        }

        return m_comboBuilderMode;
    }

    /**
     * Built once. Prices are shown when the record reports any availability. For delayed data and
     * a paid user, the stored availability for the record's security type and exchange decides: an
     * allowed entry keeps prices, while a missing entry, a missing exchange or a missing security
     * type hides them.
     */
    public OptionChainRow getAddStockLegRow()
    {
        if (m_addStockLegRow == null)
        {
            m_addStockLegRow = new OptionChainRow(null);

            String mktDataAvailability = m_record.mktDataAvailability();
            boolean hasPrices = (mktDataAvailability != null);
            if (hasPrices && MktDataAvailability.isDelayed(mktDataAvailability) && SharedFactory.getClient().isPaidUser())
            {
                String exchName = m_record.getExchangeOrListingExchange();
                String secType = m_record.secType();
                if (BaseUtils.isNotNull(exchName) && BaseUtils.isNotNull(secType))
                {
                    DataAvailabilityPersistentItem ei = SharedFactory.getPersistentStorage().findDataAvailability(secType, exchName);
                    hasPrices = (ei != null && ei.allowed());
                }
                else
                    hasPrices = false;
            }

            initAddStockLegRow(true, hasPrices);
            initAddStockLegRow(false, hasPrices);
        }

        return m_addStockLegRow;
    }

    /**
     * The conidex is always set. Bid, ask and last are copied from the record at this moment only,
     * and only when prices are allowed.
     */
    public final void initAddStockLegRow(boolean leftSide, boolean hasPrices)
    {
        m_addStockLegRow.setLegConidex(m_conidEx, leftSide);
        if (hasPrices)
        {
            m_addStockLegRow.setBid(m_record.bidPrice(), leftSide);
            m_addStockLegRow.setAsk(m_record.askPrice(), leftSide);
            m_addStockLegRow.setLast(m_record.lastPrice(), leftSide);
        }
    }

    /**
     * Requests a complete combo built from the selected legs. A valid reply leads to
     * onComboCreated, and the hourglass runs until the reply or a failure.
     */
    public void finishComboPlacing()
    {
        BuildComboByLegMessage request = BuildComboByLegMessage.createCompleteComboRequest(m_legSelection.createComboConidEx(),
                getOptLayoutDataFlagMask(Collections.emptyList()));
        ComboProcessor processor = new CompleteComboProcessor();

        m_hourglassState.startAction();
        requestCombo(request, processor);
    }

    /**
     * Copies the layout's column fields into a new list before appending the extra fields, so the
     * layout's own list is not modified.
     */
    public static UDataFlagMask getOptLayoutDataFlagMask(List fields)
    {
        List bits = new ArrayList(BaseLayoutManager.getOptionChainLayout().getColumnsMktDataField());
        if (!S.isNull(fields))
            bits.addAll(fields);
        return UDataFlagMask.createFromBits(bits);
    }

    /**
     * Both paths hide the hourglass. A valid combo goes to onComboCreated on the UI thread, with
     * desc2 as the name and desc3 as the combo type.
     */
    public final class CompleteComboProcessor extends ComboProcessor
    {
        @Override
        public void fail(String string, int colorId)
        {
            S.err("CompleteComboProcessor() string=" + string);
            AWorker.instance().addTask(HIDE_HOURGLASS_TASK);
            failed(string, OnFailAction.NOTHING);
        }

        @Override
        public void onValidCombo(final String combokey, final String desc2, final String desc3, final String desc4, final String desc5,
                final String comboMultiplier)
        {
            S.log("CompleteComboProcessor.onValidCombo: desc3=" + desc3 + ", desc4=" + desc4 + ", comboMultiplier=" + comboMultiplier);
            AWorker.instance().addTask(HIDE_HOURGLASS_TASK);
            runOnUiThreadIfPossible(new Runnable()
            {
                public void run()
                {
                    onComboCreated(combokey, desc2, desc3);
                }
            });
        }
    }

    /**
     * Sends the same request as finishComboPlacing, but its processor opens the order editor
     * instead of finishing contracts.
     */
    public void orderCombo()
    {
        BuildComboByLegMessage request = BuildComboByLegMessage.createCompleteComboRequest(m_legSelection.createComboConidEx(),
                getOptLayoutDataFlagMask(Collections.emptyList()));
        ComboProcessor processor = new CompleteComboOrderProcessor();

        m_hourglassState.startAction();
        requestCombo(request, processor);
    }

    /**
     * On a valid combo it builds a BAG quote that uses the underlying as the symbol. It opens the
     * order editor with size 0 and side 'B', and skips this if the activity is gone.
     */
    public final class CompleteComboOrderProcessor extends ComboProcessor
    {
        @Override
        public void fail(String string, int colorId)
        {
            S.err("CompleteComboOrderProcessor() string=" + string);
            AWorker.instance().addTask(HIDE_HOURGLASS_TASK);
            failed(string, OnFailAction.NOTHING);
        }

        @Override
        public void onValidCombo(final String combokey, final String name, final String desc3, final String desc4, final String desc5,
                final String comboMultiplier)
        {
            S.log("CompleteComboProcessor.onValidCombo:desc3=" + desc3 + ",desc4=" + desc4 + ",comboMultiplier=" + comboMultiplier);
            AWorker.instance().addTask(HIDE_HOURGLASS_TASK);

            runOnUiThreadIfPossible(new Runnable()
            {
                public void run()
                {
                    QuotePersistentItem quoteItem = new QuotePersistentItem.Builder(new ConidEx(combokey)).underlying(m_underlying)
                            .secType(SecType.BAG.key()).symbol(m_underlying).description(null, desc3, desc4, null).build();

                    ContractSelectedParcelable data = new ContractSelectedParcelable(quoteItem);

                    Activity activity = m_statefullSubscription.activity();
                    if (activity != null)
                    {
                        Intent intent = new Intent(activity, SharedFactory.getClassProvider().getOrderEditActivity());
                        intent.putExtra("com.lannelor.contractdetails.data", data);
                        intent.putExtra("com.lannelor.act.contractdetails.orderSize", 0);
                        intent.putExtra("com.lannelor.act.contractdetails.orderSide", 'B');
                        activity.startActivity(intent);
                    }
                }
            });
        }
    }

    /**
     * Records the error and the action for the provider to read, notifies the provider only while
     * an activity is attached, and always hides the hourglass.
     */
    public final void failed(String string, OnFailAction onFailAction)
    {
        m_lastError = string;
        m_lastOnFailAction = onFailAction;
        if (m_statefullSubscription.activity() != null)
            m_provider.onFail();

        AWorker.instance().addTask(HIDE_HOURGLASS_TASK);
    }

    /**
     * Turns off the stock leg here and on every page.
     */
    public final void stkFailed()
    {
        m_stkLegAllowed = false;
        m_pageTracker.disallowStkLeg();
    }

    /**
     * For security types other than OPT or STK, a successful stock-leg reply still ends in the
     * disallowed state.
     */
    public final void stkAllowed()
    {
        if (isOptionOrStock())
        {
            m_stkLegAllowed = true;
            m_provider.refreshStockLegButton();
        }
        else
            stkFailed();
    }

    public final boolean isOptionOrStock()
    {
        return SecType.get(m_secType) == SecType.OPT || SecType.get(m_secType) == SecType.STK;
    }

    /**
     * Wraps the new combo as a single BAG contract and passes it to the subclass.
     */
    public final void onComboCreated(String comboConidEx, String name, String comboType)
    {
        QuotePersistentItem quoteItem = new QuotePersistentItem.Builder(new ConidEx(comboConidEx)).underlying(m_underlying).secType(SecType.BAG.key())
                .description(null, null, comboType, name).build();
        onContractsFinished(new ContractSelectedParcelable[] { new ContractSelectedParcelable(quoteItem) });
    }

    /**
     * Opens contract details for the most recently selected leg. A stock leg is shown as STK, and
     * other legs use the chain's security type. It only logs and returns when nothing is selected.
     */
    public void viewQuoteDetails()
    {
        if (legsSelectionModel().isEmpty())
        {
            S.err("'viewQuoteDetails' failed since no selected legs.");
            return;
        }

        List legs = legsSelectionModel().legs();
        OptionChainSelectedLeg leg = (OptionChainSelectedLeg)legs.get(legs.size() - 1);
        SecType secType = leg.legData().isStockLeg() ? SecType.STK : SecType.get(m_secType);

        QuotePersistentItem quoteItem = new QuotePersistentItem.Builder(new ConidEx(leg.legData().legConidex())).underlying(m_underlying)
                .secType(secType.key()).build();

        ContractSelectedParcelable data = new ContractSelectedParcelable(quoteItem);

        Activity activity = m_statefullSubscription.activity();
        if (activity != null)
        {
            Intent sharedIntent = new Intent(activity, SharedFactory.getClassProvider().getContractDetailsActivity());
            sharedIntent.putExtra("com.lannelor.contractdetails.data", data);

            activity.startActivity(sharedIntent);
        }
    }

    /**
     * Opens the order editor for the last selected leg with size 0. A sell-side leg passes its own
     * side code, and any other side becomes 'B'.
     */
    public void order()
    {
        if (legsSelectionModel().isEmpty())
        {
            S.err("'order' failed since no selected legs.");
            return;
        }

        List legs = legsSelectionModel().legs();
        OptionChainSelectedLeg leg = (OptionChainSelectedLeg)legs.get(legs.size() - 1);
        SecType secType = leg.legData().isStockLeg() ? SecType.STK : SecType.get(m_secType);

        QuotePersistentItem quoteItem = new QuotePersistentItem.Builder(new ConidEx(leg.legData().legConidex())).underlying(m_underlying)
                .secType(secType.key()).build();

        ContractSelectedParcelable data = new ContractSelectedParcelable(quoteItem);

        Activity activity = m_statefullSubscription.activity();
        if (activity != null)
        {
            Side side = leg.legData().selectedSide();
            char orderSide;
            if (Side.SELL_SIDE.equals(side))
                orderSide = side.code();
            else
                orderSide = 'B';

            Intent intent = new Intent(activity, SharedFactory.getClassProvider().getOrderEditActivity());
            intent.putExtra("com.lannelor.contractdetails.data", data);
            intent.putExtra("com.lannelor.act.contractdetails.orderSize", 0);
            intent.putExtra("com.lannelor.act.contractdetails.orderSide", orderSide);

            activity.startActivity(intent);
        }
    }

    /**
     * Turns every selected leg, in selection order, into a contract and passes them all to
     * onContractsFinished. Unlike order and viewQuoteDetails, the underlying is not set on these
     * items.
     */
    public void addToWatchlist()
    {
        if (legsSelectionModel().isEmpty())
        {
            S.err("'addToWatchlist' failed since no selected legs.");
            return;
        }

        List legs = legsSelectionModel().legs();
        ContractSelectedParcelable[] contracts = new ContractSelectedParcelable[legs.size()];
        for (int i = 0; i < legs.size(); ++i)
        {
            OptionChainSelectedLeg leg = (OptionChainSelectedLeg)legs.get(i);

            // A stock leg is saved as STK; other legs use the chain's security type.
            QuotePersistentItem quoteItem = new QuotePersistentItem.Builder(new ConidEx(leg.legData().legConidex()))
                    .secType(leg.legData().isStockLeg() ? SecType.STK.key() : m_secType).build();

            contracts[i] = new ContractSelectedParcelable(quoteItem);
        }

        onContractsFinished(contracts);
    }

    /**
     * Acts only when legs are selected outside combo-builder mode. It applies the current mode
     * again to the tracker and the selection model, tells the provider when an activity is
     * attached, and refreshes the current page.
     */
    public void clearSelection()
    {
        if (!m_legSelection.isEmpty() && !isInComboBuilderMode())
        {
            m_pageTracker.changeMode(m_comboBuilderMode);
            m_legSelection.changeMode(m_comboBuilderMode);

            if (m_statefullSubscription.activity() != null)
                m_provider.onModeChanged(m_comboBuilderMode);

            m_pageTracker.currPage().notifyDataSetChanged();
        }
    }

    /**
     * Receives either the single combo from onComboCreated or the legs from addToWatchlist.
     */
    public abstract void onContractsFinished(ContractSelectedParcelable[] contracts);

    /**
     * Called with "onLegDetailsResponse" after each stock-leg reply.
     */
    public abstract void logStat(String type);

    /**
     * Later callbacks and provider calls go to the new provider.
     */
    public void setProvider(IOptionChainProvider provider)
    {
        m_provider = provider;
    }

    /**
     * A null conid or the current one does nothing. Otherwise the listeners are detached from the
     * old record before m_record is replaced, then attached to the new record, and the new conid
     * is remembered.
     */
    public void reSubscribeMktDataIfNeeded(String underlyingConid)
    {
        if (underlyingConid != null && !underlyingConid.equals(m_underlyingConid))
        {
            if (m_headerRL != null)
                m_record.unsubscribe(m_headerRL, m_pricePanelRL != null);
            if (m_pricePanelRL != null)
                m_record.unsubscribe(m_pricePanelRL);

            m_record = Control.instance().getRecord(underlyingConid);

            if (m_headerRL != null)
                m_record.subscribe(m_headerRL, m_pricePanelRL != null);
            if (m_pricePanelRL != null)
                m_record.subscribe(m_pricePanelRL);

            m_underlyingConid = underlyingConid;
        }
    }

    // Accessors
    public void headerRecordListener(RecordListener rl)
    {
        m_headerRL = rl;
    }

    public RecordListener headerRecordListener()
    {
        return m_headerRL;
    }

    public void pricePanelRecordListener(RecordListener rl)
    {
        m_pricePanelRL = rl;
    }

    public RecordListener pricePanelRecordListener()
    {
        return m_pricePanelRL;
    }

    public String secType()
    {
        return m_secType;
    }

    public boolean isInComboBuilderMode()
    {
        return m_comboBuilderMode;
    }

    /**
     * Returns the DISPLAY flag parsed in onSettingParamsChanged.
     */
    public boolean showdaysToExpiry()
    {
        return m_showDaysToExpiry;
    }

    public String conidEx()
    {
        return m_conidEx;
    }

    public OptionChainPageTracker pageTracker()
    {
        return m_pageTracker;
    }

    public String lastError()
    {
        return m_lastError;
    }

    public OnFailAction lastOnFailAction()
    {
        return m_lastOnFailAction;
    }

    public SelectedLegsModel legsSelectionModel()
    {
        return m_legSelection;
    }

    public void comboBuilderExpanded(boolean expanded)
    {
        m_comboBuilderExpanded = expanded;
    }

    public boolean comboBuilderExpanded()
    {
        return m_comboBuilderExpanded;
    }

}
