/*
 * Keeps the strike rows for one expiry and routes incoming leg data and expiry-level
 * implied-volatility updates to an optional table adapter. init splits semicolon-separated strike
 * lists into rows, each kept in a list and in a map keyed by strike. legDetails then fills the
 * call or put side of the matching rows, and on its first non-empty batch it starts the expiry IV
 * subscription through a record from Control. The adapter may be attached before or after that
 * record exists, so tableAdapter and requestExpiryIV each subscribe the shared listener only once
 * both are present. destroy undoes the subscriptions, clears the rows and detaches the adapter.
 */
package com.lannelor.shared.activity.combo;

import com.lannelor.shared.md.IRecordListenable;
import com.lannelor.shared.md.RecordListener;

import combo.LegContractDescription;
import combo.LegSnapshotData;

import control.Control;
import control.Record;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mktdata.FlagsHolder;
import mktdata.MktDataField;

import utils.ArString;
import utils.S;
import utils.StringUtils;

/**
 * page for a single expiration. Contains data for call and put options and their strikes.
 */
public class OptionChainPage implements IRecordListenable
    {
    /**
     * Market data flags given to the shared record listener, asking only for the
     * implied-volatility-for-expiry field.
     */
    public static final FlagsHolder MKT_FLAGS = new FlagsHolder(MktDataField.IV_FOR_EXPIRY);

    public final String m_expiry;

    public final String m_futUnderlying;

    /**
     * Set by init; keyForMd falls back to the second '$'-separated part of this key.
     */
    public String m_comboKey;

    public ArString m_callStrikes;

    public ArString m_putStrikes;

    /**
     * Holds only the call strikes, because joinStrikes returns its first argument; init builds one
     * row per entry of this list.
     */
    public ArString m_allStrikes;

    /**
     * Rows in strike-list order; the same objects are the values of m_rowsMap.
     */
    public final List m_rows = new ArrayList();

    /** key is strike */
    public final Map m_rowsMap = new HashMap();

    /**
     * Stored by init as given and returned unchanged by atmStrike().
     */
    public String m_atmStrike;

    /**
     * Conidex of the first leg in the first non-empty legDetails batch; once set, later batches do
     * not request IV again.
     */
    public String m_conidForIV;

    /** used for keeping track of UI scroll position in each table */
    public int m_firstVisibleItem = -1;

    public IOptionChainTableAdapter m_tableAdapter;

    /**
     * Null until requestExpiryIV runs, so an adapter attached earlier has nothing to subscribe to
     * yet.
     */
    public Record m_expiryIVRecord;

    /**
     * One listener for the page's lifetime: legDetails points it at this page, destroy clears that
     * target, and record updates arrive in updateFromRecord.
     */
    public final RecordListener m_tableRecordListener;

    /** only the call strikes are used */
    public static ArString joinStrikes(ArString callStrikes, ArString putStrikes)
        {
        // Put strikes are ignored, e.g. calls "100;105" and puts "95;100" give rows for 100 and
        // 105 only.
        return callStrikes;
        }

    public OptionChainPage(String expiry, String futUnderlying)
        {
        m_expiry = expiry;
        m_futUnderlying = futUnderlying;

        // The listener starts without a target; legDetails sets it to this page when IV is first
        // requested.
        m_tableRecordListener = new RecordListener(this, MKT_FLAGS);
        }

    public boolean isSubscribed()
        {
        // Empty rows, or a first row with a null strike (the add-stock-leg placeholder), count as
        // not subscribed, and SwiperListener then requests strikes instead of subscribing rows.
        return !m_rows.isEmpty() && !((OptionChainRow) m_rows.get(0)).isAddStocklegRow();
        }

    public void tableAdapter(IOptionChainTableAdapter tableAdapter)
        {
        m_tableAdapter = tableAdapter;

        // Covers the order in which the IV record was fetched before any adapter was attached.
        if (m_expiryIVRecord != null)
            {
            m_expiryIVRecord.subscribe(m_tableRecordListener);
            }
        }

    @Override
    public String toString()
        {
        return "OptionChainPage[m_expiry=" + m_expiry + ", rowsNum=" + m_rows.size() + "]";
        }

    public void init(String comboKey, String callStrikesString, String putStrikesString, String atmStrike)
        {
        m_comboKey = comboKey;
        // For example "100;105;110" becomes three strike strings.
        m_callStrikes = StringUtils.stringSplit(callStrikesString, ";");
        m_putStrikes = StringUtils.stringSplit(putStrikesString, ";");
        m_allStrikes = joinStrikes(m_callStrikes, m_putStrikes);

        m_atmStrike = atmStrike;

        m_rows.clear();

        final int len = m_allStrikes.size();

        for (int i = 0; i < len; i++)
            {
            final String strike = m_allStrikes.getString(i);
            OptionChainRow row = new OptionChainRow(strike);
            m_rows.add(row);
            // A strike listed twice gives two rows, but the map keeps only the later one, so leg
            // data reaches only that row.
            m_rowsMap.put(strike, row);
            }

        if (m_tableAdapter != null)
            {
            // Without an adapter the rows exist, but nothing resets the scroll position or
            // subscribes them.
            m_tableAdapter.initScrollAndSubscribe();
            }
        else
            {
            S.debug("no UI to show strikes");
            }

        }

    /**
     * @return symbol on which underlying data request should be based
     */
    public String keyForMd()
        {
        // A futures underlying takes precedence over anything derived from the combo key.
        if (m_futUnderlying != null)
            {
            return m_futUnderlying;
            }

        if (m_comboKey != null)
            {
            // The '$' is escaped because split takes a regex; e.g. "A$XYZ$B" yields "XYZ", while a
            // key without '$' falls through to null.
            String[] parts = m_comboKey.split("\\$");
            if (parts.length > 1)
                {
                return parts[1];
                }
            }

        return null;
        }

    public void legDetails(boolean isCall, utils.ArrayList legDetails)
        {
        final int len = legDetails.size();

        // The first non-empty batch starts IV, whether it carries call or put legs.
        if (len > 0 && m_conidForIV == null) // start receiving IV for the expiry
            {
            m_conidForIV = ((LegContractDescription) legDetails.get(0)).getLegConidex();
            m_tableRecordListener.listenable(this);

            requestExpiryIV(m_conidForIV);
            }

        for (int i = 0; i < len; i++)
            {
            final LegContractDescription legDetail = (LegContractDescription)legDetails.get(i);
            final String strike = legDetail.getStrike();
            // Legs whose strike has no row are skipped silently.
            OptionChainRow row = (OptionChainRow) m_rowsMap.get(strike);
            if (row != null)
                {
                // The FIX message is refreshed for every matched leg, whatever snapshot fields it
                // carries.
                row.updateFixMessage(legDetail.fixMessage(), isCall);

                boolean alreadyParsed = false;

                String delta;

                // Each non-null Greek is written on its own; alreadyParsed records that the batch
                // carried at least one Greek.
                if ((delta = legDetail.getSnapshotData().getDelta()) != null)
                    {
                    addDelta(row, legDetail, isCall);
                    alreadyParsed = true;
                    }

                String gamma;
                if ((gamma = legDetail.getSnapshotData().getGamma()) != null)
                    {
                    addGamma(row, legDetail, isCall);
                    alreadyParsed = true;
                    }

                String theta;
                if ((theta = legDetail.getSnapshotData().getTheta()) != null)
                    {
                    addTheta(row, legDetail, isCall);
                    alreadyParsed = true;
                    }

                String vega;
                if ((vega = legDetail.getSnapshotData().getVega()) != null)
                    {
                    addVega(row, legDetail, isCall);
                    alreadyParsed = true;
                    }

                Double inTheMoney;

                // A leg with in-the-money data only updates that value; the full initRow runs only
                // when neither it nor any Greek is present, and initRow is the only path that
                // advances the row's state.
                if ((inTheMoney = legDetail.getSnapshotData().inTheMoney()) != null)
                    {
                    addInTheMoney(row, legDetail, isCall);
                    }
                else if (!alreadyParsed)
                    {
                    initRow(row, legDetail, isCall);
                    }
                }
            }

        // One adapter refresh per batch rather than per leg.
        notifyDataSetChanged();
        }

    /** initial values */
    public static void initRow(OptionChainRow row, LegContractDescription legDetail, boolean isCall)
        {
        // Copies identity, prices, sizes, change, availability, in-the-money and time value into
        // one side of the row; Greeks are left to the add methods.
        final String legConidex = legDetail.getLegConidex();
        final String multiplier = legDetail.getLegMultiplier();

        final LegSnapshotData snapshotData = legDetail.getSnapshotData();

        final String lastVal = snapshotData.getLast();

        final String changeVal = snapshotData.getChange();

        final String bidVal = snapshotData.getBid();
        final String askVal = snapshotData.getAsk();
        final String askSizeVal = snapshotData.getAskSize();

        final String bidSizeVal = snapshotData.getBidSize();
        final String mktDataAval = snapshotData.mktDataAvailability();

        final Double inTheMoney = snapshotData.inTheMoney();
        final String timeValueVal = snapshotData.getTimeValue();

        row.setLegConidex(legConidex, isCall);
        row.setLegMultiplier(multiplier, isCall);
        row.setMktDataAvailability(mktDataAval, isCall);
        row.setInTheMoney(inTheMoney, isCall);

        row.setLast(lastVal, isCall);
        row.setBid(bidVal, isCall);
        row.setAsk(askVal, isCall);

        row.setChange(changeVal, isCall);
        row.setAskSize(askSizeVal, isCall);
        row.setBidSize(bidSizeVal, isCall);

        row.setTimeValue(timeValueVal, isCall);
        // The first call on a row moves it to RECEIVED_PARTIALLY and any later call, for either
        // side, to RECEIVED.
        row.receivedPart();
        }

    /**
     * Each add method copies one snapshot field into the chosen side and leaves the row state
     * alone.
     */
    public static void addDelta(OptionChainRow row, LegContractDescription legDetail, boolean isCall)
        {
        final String deltaVal = legDetail.getSnapshotData().getDelta();
        row.setDelta(deltaVal, isCall);
        }

    public static void addGamma(OptionChainRow row, LegContractDescription legDetail, boolean isCall)
        {
        final String val = legDetail.getSnapshotData().getGamma();
        row.setGamma(val, isCall);
        }

    public static void addTheta(OptionChainRow row, LegContractDescription legDetail, boolean isCall)
        {
        final String val = legDetail.getSnapshotData().getTheta();
        row.setTheta(val, isCall);
        }

    public static void addVega(OptionChainRow row, LegContractDescription legDetail, boolean isCall)
        {
        final String val = legDetail.getSnapshotData().getVega();
        row.setVega(val, isCall);
        }

    public static void addInTheMoney(OptionChainRow row, LegContractDescription legDetail, boolean isCall)
        {
        final Double val = legDetail.getSnapshotData().inTheMoney();
        row.setInTheMoney(val, isCall);
        }

    public void changeMode(boolean inCall)
        {
        if (m_tableAdapter != null)
            {
            m_tableAdapter.changeMode(inCall);
            }
        }

    /**
     * Does nothing without an adapter; the rows still hold the data.
     */
    public void notifyDataSetChanged()
        {
        if (m_tableAdapter != null)
            {
            m_tableAdapter.notifyDataSetChanged();
            }
        }

    /**
     * Only drops the adapter reference; the IV record stays subscribed, whereas destroy also
     * releases it.
     */
    public void unbind()
        {
        m_tableAdapter = null;
        }

    public void unsubscribe()
        {
        // Rows in REQUESTED fall back to NOT_REQUESTED; rows that already hold data keep their
        // state.
        for (Iterator iter = m_rows.iterator(); iter.hasNext();)
            {
            OptionChainRow row = (OptionChainRow) iter.next();

            row.unsubscribe();
            }
        }

    public void destroy()
        {
        unsubscribe();

        // The listener's target is cleared before the rows and record are released.
        m_tableRecordListener.listenable(null);

        m_rows.clear();
        m_rowsMap.clear();

        m_callStrikes = null;
        m_putStrikes = null;
        m_allStrikes = null;

        if (m_tableAdapter != null)
            {
            m_tableAdapter.clearScrollListening();
            }

        if (m_expiryIVRecord != null)
            {
            m_expiryIVRecord.unsubscribe(m_tableRecordListener);
            }

        // Unbinding comes last because the steps above still need the adapter.
        unbind();
        }

    public void disallowStkLeg()
        {
        if (m_tableAdapter != null)
            {
            m_tableAdapter.disallowStkLeg();
            }
        }

    public final void requestExpiryIV(String conidex)
        {
        // Replaces any earlier record reference without unsubscribing from it.
        m_expiryIVRecord = Control.instance().getRecord(conidex);
        if (m_tableAdapter != null)
            {
            m_expiryIVRecord.subscribe(m_tableRecordListener);
            }
        }

    @Override
    public void updateFromRecord(Record rec)
        {
        // IV updates are dropped while no adapter is bound.
        if (m_tableAdapter != null)
            {
            m_tableAdapter.updateFromRecord(rec);
            }
        }

    public String atmStrike()
        {
        return m_atmStrike;
        }

    public String expiry()
        {
        return m_expiry;
        }

    public List rows()
        {
        return m_rows;
        }

    public int scrollPosition()
        {
        // -1 until a scroll position has been stored.
        return m_firstVisibleItem;
        }

    public void scrollPosition(int scrollPosition)
        {
        m_firstVisibleItem = scrollPosition;
        }

    public IOptionChainTableAdapter tableAdapter()
        {
        return m_tableAdapter;
        }

    }
