/*
 * Shows a market data snapshot for one contract in a dialog, identified by the conidEx string in
 * the arguments Bundle. The constructor inflates the layout, binds views, sets labels and
 * accessibility descriptions, looks up the contract record from Control and wires click handlers.
 * onCreate either subscribes for snapshot data or, after a state restore, re-registers the
 * callback; Control then reports updates through m_recordCallback, which moves to the UI thread,
 * keeps the latest Record and refreshes every value view and the refresh row. The refresh row
 * subscribes again, and cancel unsubscribes and removes dialog 122, the id the static showDialog
 * passes to the activity with a Bundle built from the keys the constructor reads.
 */
package com.lannelor.shared.activity.contractdetails;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.app.AppCompatBaseDialog;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import contract.ConidEx;

import control.Control;
import control.IRecordCallback;
import control.MktDataAvailability;
import control.Record;

import java.text.SimpleDateFormat;
import java.util.Date;

import utils.DateFormatHelper;
import utils.S;

public class SnapshotDialog extends AppCompatBaseDialog {

    /**
     * Labels are resolved once, when the class is initialised, and then shared by all dialogs.
     */
    public static final String LAST_EXCHANGE = L.getString(R.string.LAST_EXCH);
    public static final String BID_EXCHANGE = L.getString(R.string.BID_EXCH);
    public static final String ASK_EXCHANGE = L.getString(R.string.ASK_EXCH);
    public static final String VOLUME = L.getString(R.string.VOLUME);
    public static final String AVG_VOL = L.getString(R.string.AVG_VOL);
    public static final String HIGH = L.getString(R.string.HIGH_LABEL_LONG);
    public static final String LOW = L.getString(R.string.LOW_LABEL_LONG);
    public static final String HIGH_W52 = L.getString(R.string.FTW_HIGH);
    public static final String LOW_W52 = L.getString(R.string.FTW_LOW);
    public static final String AS_OF_DATE = L.getString(R.string.AS_OF_DATE);
    public static final String REFRESH = L.getString(R.string.REFRESH);
    public static final String LOADING = L.getString(R.string.LOADING_);
    
    public final Activity m_activity;

    public final String m_conidEx;
    public final Record m_contractRecord;
    public final TextView m_timestamp;
    public final TextView m_lastPrice;
    public final TextView m_lastSize;
    public final TextView m_lastX;
    public final TextView m_change;
    public final TextView m_changePercent;
    public final View m_bidAskContainer;
    public final TextView m_askPriceXSize;
    public final TextView m_bidSizeXPrice;
    public final TextView m_lastExchanges;
    public final View m_bidExchangePanel;
    public final View m_askExchangePanel;
    public final TextView m_bidExchanges;
    public final TextView m_askExchanges;
    public final TextView m_volume;
    public final TextView m_avgVol;
    public final TextView m_high;
    public final TextView m_low;
    public final TextView m_highW52;
    public final TextView m_lowW52;
    public final ViewGroup m_refresh;
    public final TextView m_refreshText;
    /**
     * Starts with the key from the arguments and is replaced only by a non-null key from an
     * update; exchange row clicks pass it to BBOExchangesDialog.
     */
    public String m_bboExchangesKey;
    /**
     * Latest record from the callback; it stays null until the first update arrives, which is why
     * the exchange row handlers check it.
     */
    public Record m_record;

    /**
     * The callback body is posted with runOnUiThread because it writes to views.
     */
    public final IRecordCallback m_recordCallback = new IRecordCallback() {

        @Override
        public void onRecordChanged(Record record) {
            m_activity.runOnUiThread(() -> {
                m_record = record;

                String bboKey = record.bboExchangeKeys();
                // An update without a key keeps the key already held instead of clearing it.
                if (BaseUtils.isNotNull(bboKey)) {
                    m_bboExchangesKey = bboKey;
                }

                setupRefreshRowState(record);
                updateLastPrice(record);

                m_change.setText(record.changePriceFormatted());
                // The colour is derived from the formatted change text itself, and the same is
                // done for the percentage on the next lines.
                m_change.setTextColor(BaseUIUtil.getMarketTextColor(record.changePriceFormatted(), getContext()));
                m_changePercent.setText(record.changePercent());
                m_changePercent.setTextColor(BaseUIUtil.getMarketTextColor(record.changePercent(), getContext()));
                // The last-exchange row is optional in the layout, so this view can be null.
                if (m_lastExchanges != null) {
                    m_lastExchanges.setText(BaseUtils.notNull(record.lastNBBOExchangeCodes()));
                }

                updateBidAsk(record);

                m_volume.setText(record.volume());
                m_avgVol.setText(record.avgDailyVolume());
                m_high.setText(record.high());
                m_highW52.setText(record.high52week());
                m_low.setText(record.low());
                m_lowW52.setText(record.low52week());
            });
        }
    };

    /**
     * Forcing LTR keeps the symbol in reading order under RTL locales; the same symbol text is
     * used for the accessibility description.
     */
    public void updateDescription(TextView symbol) {
        symbol.setText(BaseUIUtil.forceLTRTextDirection(m_contractRecord.getShortSymbol()));
        BaseUIUtil.accessabilityDescription(symbol, m_contractRecord.getShortSymbol(), "SYMBOL");
    }

    /**
     * Called from the constructor before most fields are assigned, so an override cannot rely on
     * subclass fields, which are not initialised yet at that point.
     */
    public View initAndCreateLayout() {
        return getLayoutInflater().inflate(R.layout.vendor_rule_market_data, null);
    }

    public SnapshotDialog(Activity activity, Bundle arguments) {
        super(activity);

        m_activity = activity;

        // Both a missing Bundle and a missing conidEx throw IllegalArgumentException before any
        // view is built.
        if (arguments == null) {
            throw new IllegalArgumentException("Cannot create SnapshotDialog with missing bundle");
        }

        // The keys read here match the ones showDialog writes into the Bundle.
        m_conidEx = arguments.getString("com.lannelor.activity.conidExchange");
        if (BaseUtils.isNull(m_conidEx)) {
            throw new IllegalArgumentException("Cannot create SnapshotDialog with empty conidEx");
        }

        // The leg position may be null; it is passed on to Control when the contract record is
        // looked up.
        String leg_position=arguments.getString("com.lannelor.activity.legs.position");
        m_bboExchangesKey = arguments.getString("bbo_exchange_key");

        View layout = initAndCreateLayout();
        setView(layout);

        TextView symbol = (TextView)layout.findViewById(R.id.symbol);
        m_timestamp = (TextView)layout.findViewById(R.id.timestamp);
        BaseUIUtil.accessabilityDescription(m_timestamp, null, "TIMESTAMP");
        m_lastPrice = (TextView)layout.findViewById(R.id.last_price);
        BaseUIUtil.accessabilityDescription(m_lastPrice, R.string.LAST_PRICE, "LAST_PRICE");
        m_lastSize = (TextView)layout.findViewById(R.id.last_size);
        BaseUIUtil.accessabilityDescription(m_lastSize, R.string.LAST_SIZE, "LAST_SIZE");
        m_lastX = (TextView)layout.findViewById(R.id.lastX);
        BaseUIUtil.accessabilityDescription(m_lastX, null, "LAST_X");
        m_change = (TextView)layout.findViewById(R.id.change);
        BaseUIUtil.accessabilityDescription(m_change, R.string.CHANGE_FULL, "CHANGE");
        m_changePercent = (TextView)layout.findViewById(R.id.change_percent);
        BaseUIUtil.accessabilityDescription(m_changePercent, R.string.CHANGE_PERCENT, "CHANGE_PERCENT");
        m_bidSizeXPrice = (TextView)layout.findViewById(R.id.bidSizeXPrice);
        BaseUIUtil.accessabilityDescription(m_bidSizeXPrice, null, "BID_SIZE_X_PRICE");
        m_askPriceXSize = (TextView)layout.findViewById(R.id.askPriceXSize);
        BaseUIUtil.accessabilityDescription(m_askPriceXSize, null, "ASK_PRICE_X_SIZE");
        m_bidAskContainer = layout.findViewById(R.id.bid_ask);

        // The contract record supplies the symbol and the market data availability that decides
        // whether a snapshot can be refreshed.
        m_contractRecord = Control.instance().getRecord(new ConidEx(m_conidEx), leg_position);

        updateDescription(symbol);

        // Render refresh row and separator only if this instrument is supposed to have snapshot
        int snapshotVisibility = MktDataAvailability.isSnapshot(m_contractRecord.mktDataAvailability()) ? View.VISIBLE : View.GONE;
        layout.findViewById(R.id.refresh_row).setVisibility(snapshotVisibility);
        layout.findViewById(R.id.refresh_separator).setVisibility(snapshotVisibility);

        ViewGroup lastExchanges = (ViewGroup)layout.findViewById(R.id.last_exch);
        // Because the last-exchange row is optional, m_lastExchanges and the click handler below
        // are skipped when it is absent.
        m_lastExchanges = lastExchanges ==null?null:(TextView)lastExchanges.findViewById(R.id.exchanges);

        if(lastExchanges!=null) {
            View rowTitle = lastExchanges.findViewById(R.id.row_title);
            if (rowTitle instanceof TextView) {
                TextView view = (TextView) rowTitle;
                view.setText(LAST_EXCHANGE);
                BaseUIUtil.accessabilityDescription(m_lastExchanges, R.string.LAST_EXCHANGES, "LAST_EXCHANGES");
            }
        }

        m_bidExchangePanel = layout.findViewById(R.id.bid_exch);
        View bidRowTitle = m_bidExchangePanel.findViewById(R.id.row_title);
        // The bid and ask panels are dereferenced directly, while their title views are optional.
        if (bidRowTitle != null) {
            ((TextView) bidRowTitle).setText(BID_EXCHANGE);
        }
        m_bidExchanges = (TextView) m_bidExchangePanel.findViewById(R.id.exchanges);
        BaseUIUtil.accessabilityDescription(m_bidExchanges, R.string.BID_EXCHANGES, "BID_EXCHANGES");
        m_askExchangePanel = layout.findViewById(R.id.ask_exch);
        View askRowTitle = m_askExchangePanel.findViewById(R.id.row_title);
        if (askRowTitle != null) {
            ((TextView) askRowTitle).setText(ASK_EXCHANGE);
        }
        m_askExchanges = (TextView) m_askExchangePanel.findViewById(R.id.exchanges);
        BaseUIUtil.accessabilityDescription(m_askExchanges, R.string.ASK_EXCHANGES, "ASK_EXCHANGES");

        // Each additional_md row is a pair of label and value cells: volume and average volume
        // here, then high and 52-week high, then low and 52-week low.
        ViewGroup additional0 = (ViewGroup)layout.findViewById(R.id.additional_md0);
        ((TextView)additional0.findViewById(R.id.start_label)).setText(VOLUME);
        m_volume = (TextView)additional0.findViewById(R.id.start_value);
        BaseUIUtil.accessabilityDescription(m_volume, R.string.LEFT_VALUE, "LEFT_VALUE");
        ((TextView)additional0.findViewById(R.id.end_label)).setText(AVG_VOL);
        m_avgVol = (TextView)additional0.findViewById(R.id.end_value);
        BaseUIUtil.accessabilityDescription(m_avgVol, R.string.RIGHT_VALUE, "RIGHT_VALUE");

        ViewGroup additional1 = (ViewGroup)layout.findViewById(R.id.additional_md1);
        ((TextView)additional1.findViewById(R.id.start_label)).setText(HIGH);
        m_high = (TextView)additional1.findViewById(R.id.start_value);
        BaseUIUtil.accessabilityDescription(m_high, R.string.HIGH_LEFT_VALUE, "HIGH_LEFT_VALUE");
        ((TextView)additional1.findViewById(R.id.end_label)).setText(HIGH_W52);
        m_highW52 = (TextView)additional1.findViewById(R.id.end_value);
        BaseUIUtil.accessabilityDescription(m_highW52, R.string.HIGH_RIGHT_VALUE, "HIGH_RIGHT_VALUE");        

        ViewGroup additional2 = (ViewGroup)layout.findViewById(R.id.additional_md2);
        ((TextView)additional2.findViewById(R.id.start_label)).setText(LOW);
        m_low = (TextView)additional2.findViewById(R.id.start_value);
        BaseUIUtil.accessabilityDescription(m_low, R.string.LOW_LEFT_VALUE, "LOW_LEFT_VALUE");
        ((TextView)additional2.findViewById(R.id.end_label)).setText(LOW_W52);
        m_lowW52 = (TextView)additional2.findViewById(R.id.end_value);
        BaseUIUtil.accessabilityDescription(m_lowW52, R.string.LOW_RIGHT_VALUE, "LOW_RIGHT_VALUE");

        m_refresh = (ViewGroup)layout.findViewById(R.id.refresh);
        m_refreshText = (TextView)m_refresh.findViewById(R.id.refresh_text);
        // Tapping refresh sends a new snapshot request through the same path onCreate uses.
        m_refresh.setOnClickListener(view -> {
            subscribeForSnapshotMktData();
        });
        // Closing goes through cancel so that the snapshot subscription is dropped along with the
        // dialog.
        layout.findViewById(R.id.close_button).setOnClickListener(v -> cancel());

        // Opens BBO exchanges dialog from any exchange row (last, bid, ask)
        if (lastExchanges != null) {
            lastExchanges.setOnClickListener(view -> {
                // m_record is set only by the first callback, so a click before any update arrives
                // is ignored.
                if (m_record != null) {
                    BBOExchangesDialog.showDialog(m_activity, m_bboExchangesKey, m_record.lastNBBOExchangeCodes());
                }
            });
        }
        m_bidExchangePanel.setOnClickListener(view -> {
            if (m_record != null) {
                BBOExchangesDialog.showDialog(m_activity, m_bboExchangesKey, m_record.bidNBBOExchangeCodes());
            }
        });
        m_askExchangePanel.setOnClickListener(view -> {
            if (m_record != null) {
                BBOExchangesDialog.showDialog(m_activity, m_bboExchangesKey, m_record.askNBBOExchangeCodes());
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A fresh dialog subscribes; after a restore the existing snapshot subscription for this
        // conidEx is only given the new callback rather than being subscribed again.
        if (savedInstanceState == null) {
            subscribeForSnapshotMktData();
        } else {
            Control.instance().updateSnapshotCallback(m_conidEx, m_recordCallback);
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public void cancel() {
        // Does not call super.cancel; the dialog is removed through the activity by the same id
        // 122 that showDialog uses.
        Control.instance().unsubscribeFromSnapshotMktData(m_conidEx);
        m_activity.removeDialog(122);
    }

    public void updateLastPrice(Record record){
        String lastPrice = record.lastPrice();
        String lastSize = record.lastSize();
        m_lastSize.setText(lastSize);
        m_lastPrice.setText(lastPrice);
        // The "x" separator is hidden only when both last price and last size are missing.
        m_lastX.setVisibility(BaseUtils.isNull(lastPrice) && BaseUtils.isNull(lastSize) ? View.GONE : View.VISIBLE);
    }

    public final void updateBidAsk(Record record) {
        m_bidExchanges.setText(BaseUtils.notNull(record.bidNBBOExchangeCodes()));
        m_askExchanges.setText(BaseUtils.notNull(record.askNBBOExchangeCodes()));

        String bidPrice = record.bidPrice();
        String bidSize = record.bidSize();
        String askPrice = record.askPrice();
        String askSize = record.askSize();

        // A side counts as visible when either its price or its size is present; the container is
        // shown if either side is.
        boolean bidVisible = BaseUtils.isNotNull(bidPrice) || BaseUtils.isNotNull(bidSize);
        boolean askVisible = BaseUtils.isNotNull(askPrice) || BaseUtils.isNotNull(askSize);
        boolean containerVisible = bidVisible||askVisible;

        // Text is updated only when something is visible, and the hidden container covers any
        // older text.
        if (containerVisible) {
            m_bidSizeXPrice.setText(bidSizeXPrice(bidVisible, bidSize, bidPrice));
            m_askPriceXSize.setText(askPriceXSize(askVisible, askPrice, askSize));
        }
        BaseUIUtil.visibleOrGone(m_bidAskContainer, containerVisible);
        BaseUIUtil.visibleOrGone(m_askExchangePanel, askVisible);
        BaseUIUtil.visibleOrGone(m_bidExchangePanel, bidVisible);
        // Empty hook called after every bid/ask update with the visibility flags that were just
        // computed.
        updateBidAskInt(bidVisible,askVisible);
    }

    public void updateBidAskInt(boolean bidVisible,boolean askVisible){}

    /**
     * Missing parts become what BaseUtils.notNull returns for them. For example, size "100" and
     * price "1.25" give "100 x 1.25" in LTR; in RTL the string is built as "1.25 x 100" and forced
     * to LTR. When the bid side is inactive the result is an empty string.
     */
    public CharSequence bidSizeXPrice(boolean active, String size, String price) {
        // "bid size x bid price"
        if(active) {
            if (!BaseUIUtil.isInRtl()) {
                return String.format("%s x %s", BaseUtils.notNull(size), BaseUtils.notNull(price));
            } else {
                // enforce LTR direction for RTL locales
                return BaseUIUtil.forceLTRTextDirection(String.format("%s x %s", BaseUtils.notNull(price), BaseUtils.notNull(size)));
            }
        }
        return "";
    }    
    
    /**
     * Mirror of bidSizeXPrice with price first: price "1.30" and size "200" give "1.30 x 200" in
     * LTR and "200 x 1.30" forced to LTR in RTL, while an inactive ask side gives an empty string.
     */
    public CharSequence askPriceXSize(boolean active, String price, String size) {
        if(active) {
            if (!BaseUIUtil.isInRtl()) {
                return String.format("%s x %s", BaseUtils.notNull(price), BaseUtils.notNull(size));
            } else {
                return BaseUIUtil.forceLTRTextDirection(String.format("%s x %s", BaseUtils.notNull(size), BaseUtils.notNull(price)));
            }
        }
        return "";
    }

    public void subscribeForSnapshotMktData() {
        Control control = Control.instance();
        // The snapshot flag is derived from the contract's market data availability, which is the
        // same value that decided whether the refresh row is shown.
        MktDataAvailability flag = MktDataAvailability.getSnapshotFlag(m_contractRecord.mktDataAvailability());
        control.subscribeForSnapshotMktData(m_conidEx, m_recordCallback, flag);
        // The refresh row is set from Control's snapshot record right after the request, without
        // waiting for the first callback.
        setupRefreshRowState(control.getSnapshotRecord(m_conidEx));
    }

    public final void setupRefreshRowState(Record record) {

        // Despite its name, this flag is true when no request is pending. For example, if
        // snapshotRequestSent is true, the flag is false: refresh is disabled, the text shows
        // LOADING and the timestamp shows "--".
        boolean isRequestSent = !record.snapshotRequestSent().get();

        m_refresh.setEnabled(isRequestSent);
        m_refreshText.setEnabled(isRequestSent);
        m_refreshText.setText(isRequestSent?REFRESH:LOADING);
        String snapshotTime = record.snapshotTime();
        // The timestamp is shown only while idle and when the record carries a snapshot time;
        // otherwise it shows "--".
        if(isRequestSent && BaseUtils.isNotNull(snapshotTime)){
            m_timestamp.setText(getFormattedSnapshotTime(snapshotTime, DateFormatHelper.snapShotDateFormat()));
        } else {
            m_timestamp.setText("--");
        }
    }


    /**
     * The time string is parsed as milliseconds since the epoch, formatted with the given date
     * format and passed into AS_OF_DATE as the format argument. A null time returns "--", and
     * non-numeric text is logged and also returns "--".
     */
    public static String getFormattedSnapshotTime(String snapshotTime, SimpleDateFormat snapshotDateFormat) {
        if(BaseUtils.isNull(snapshotTime)){
            return "--";
        }

        try {
            long time = Long.parseLong(snapshotTime);
            return String.format(AS_OF_DATE, snapshotDateFormat.format(new Date(time)));
        } catch (NumberFormatException e){
            S.err("Could not parse snapshot time", e);
        }
        return "--";
    }

    public static void showDialog(Activity activity, Record record){
        showDialog(activity,record,null);
    }

    /**
     * Takes the conidEx, BBO keys and position context from the record; the two-argument overload
     * passes a null currency.
     */
    public static void showDialog(Activity activity, Record record,String currency) {
        showDialog(activity, record.conidExch(),record.bboExchangeKeys(),record.positionContextRequest(),currency);
    }

    public static void showDialog(Activity activity, String conidEx, String bboKeys,String positionRequestContext,String currency) {
        // Without an activity or conidEx the call only logs; no dialog is requested.
        if(activity != null && BaseUtils.isNotNull(conidEx)) {
            Bundle extras = new Bundle();
            extras.putString("com.lannelor.activity.conidExchange", conidEx);
            extras.putString("com.lannelor.activity.legs.position", positionRequestContext);
            extras.putString("bbo_exchange_key", bboKeys);
            // A currency is added only when one is given.
            if (BaseUtils.isNotNull(currency)) {
                extras.putString("com.lannelor.order.rule.trading.currency", currency);
            }
            // Id 122 is the one cancel removes, and createDialog builds the dialog from this
            // Bundle.
            activity.showDialog(122, extras);
        } else {
            S.err("Cannot open snapshot/consolidated dialog with missing activity or conidex.");
        }
    }

    public static SnapshotDialog createDialog(Activity activity, Bundle extras){
        return new SnapshotDialog(activity,extras);
    }

    public Record contractRecord() {
        return m_contractRecord;
    }

    public TextView lastPrice() {
        return m_lastPrice;
    }

    public View refreshText() {
        return m_refreshText;
    }
}
