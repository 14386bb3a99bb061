/*
 * Lays out a close-positions order form on an existing content view and turns its values into a
 * MelreLiaOrder. The constructor runs init, which finds each row view, wraps it in a control and
 * registers it in m_controls with a storage key and default value. Value-change callbacks then
 * cascade: order type decides whether the relative rows and the sell-limit rows show, the
 * sell-limit type decides the sell offset and mirrored buy rows, and amount or position filter
 * rebuild the warning text. restoreState loads stored values and re-runs that cascade;
 * saveDataToStorage writes values back; createOrder reads every visible control. The current
 * account and feature flags come from the Control singleton on each call, not from a cached copy.
 */
package com.lannelor.shared.activity.melrelia;

import account.Account;
import account.AllocationDetailsHolder.AllocationType;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lannelor.shared.R;
import com.lannelor.shared.activity.orders.AOrderParamItem;
import com.lannelor.shared.activity.orders.AOrderParamItem.OrderChangeCallback;
import com.lannelor.shared.activity.orders.IActivityAndContentViewProvider;
import com.lannelor.shared.activity.orders.IManualOrderTimeAvailabilityProvider;
import com.lannelor.shared.activity.storage.WatchlistSyncHelper;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.persistent.IQuotePageStorage;
import com.lannelor.shared.ui.TextWatcherAdapter;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import control.Control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import orders.OrderType;
import orders.TimeInForce;
import orders.melrelia.MelreLiaOrder;

import utils.NumberUtils;
import utils.S;
import utils.StringsPairData;

/**
 * Builds and drives the close-all-positions form. Every persisted control is kept in m_controls so
 * it can be saved, restored and dismissed together. The form then produces a
 * MelreLiaOrder from the current values.
 */
public class MelreLiaLogic {

    /**
     * Typed handles to the form controls. Each one is created by its init method and read by
     * createOrder, the callbacks and restoreWarning.
     */
    public AmountDropDown m_amount;
    public CAPStringDropDown m_secTypePositionFilter;
    public CAPStringDropDown m_positionsFilter;
    public CAPOrderTimeItem m_orderTime;
    public CAPOrderTimeItem m_orderCancelTime;

    /**
     * Separator and mirror views for the buy side. These rows are read-only and are driven by the
     * sell-type and sell-offset callbacks.
     */
    public View m_buyTypeSeparator;
    public View m_orderTimeSeparator;
    public View m_orderCancelTimeSeparator;
    public View m_limitPriceForBuyType;
    public View m_limitPriceForBuyOffset;
    public TextView m_limitPriceForBuyTypeValue;
    public TextView m_limitPriceForBuyOffsetValue;

    public TextView m_warning;

    /**
     * Gives the controls their activity and content view. Both activity getters return the same
     * stored activity, and findViewById searches only inside the form's content view. Account
     * changes are not handled here; they are only logged as a warning.
     */
    public IActivityAndContentViewProvider m_provider = new IActivityAndContentViewProvider() {
        @Override
        public Activity getActivity() {
            return MelreLiaLogic.this.m_activity;
        }

        @Override
        public Activity getActivityIfSafe() {
            return MelreLiaLogic.this.m_activity;
        }

        @Override
        public View findViewById(int resId) {
            return m_contentView.findViewById(resId);
        }

        @Override
        public ViewGroup contentView() {
            return m_contentView;
        }

        @Override
        public void notifyAccountChanged(Account account) {
            S.warning("MelreLiaLogic.m_provider.notifyAccountChanged is not supported");
        }
    };

    /**
     * Also holds the two time items, which bypass initItem. restoreState relies on its insertion
     * order: order type is added before the rows whose visibility depends on it, and the sell type
     * is added before the sell offset.
     */
    public List                               m_controls   = new ArrayList();
    public Activity                           m_activity;
    public ViewGroup                          m_contentView;
    public View                               m_relReplacementSeparator;
    public View                               m_relOffsetSeparator;
    public View                               m_sellTypeSeparator;
    public View                               m_sellOffsetSeparator;
    public View                               m_limitPriceSeparator;
    /**
     * Localized display texts, read once when the class loads. The CLOSE_* and
     * ALL_ACCOUNTS_IN_GROUP entries are used as String.format templates in restoreWarning.
     */
    public static final String                LIMIT_PRICE_FOR_BUY = L.getString(R.string.CAP_LIMIT_PRICE_FOR_BUY);
    public static final String                OFFSET = L.getString(R.string.CAP_OFFSET);
    public static final String                PORTFOLIO_BUILDER = L.getString(R.string.PORTFOLIO_BUILDER);
    public static final String                REBALANCE_TOOL = L.getString(R.string.REBALANCE_TOOL);
    public static final String                CLOSE_ALL = L.getString(R.string.CAP_WARNING_CLOSE_ALL_V2);
    public static final String                CLOSE_PORTION = L.getString(R.string.CAP_WARNING_CLOSE_PORTION_V2);
    public static final String                CLOSE_ALL_INCLUDING_MODELS = L.getString(R.string.CAP_WARNING_CLOSE_ALL_INCLUDING_MODELS_V2);
    public static final String                CLOSE_PORTION_INCLUDING_MODELS = L.getString(R.string.CAP_WARNING_CLOSE_PORTION_INCLUDING_MODELS_V2);
    public static final String                CLOSE_MODEL_ALL = L.getString(R.string.CAP_WARNING_CLOSE_MODEL_ALL_V2);
    public static final String                CLOSE_MODEL_PORTION = L.getString(R.string.CAP_WARNING_CLOSE_MODEL_PORTION_V2);
    public static final String                ALL_ACCOUNTS = L.getString(R.string.ALL_ACCOUNTS);
    public static final String                ALL_ACCOUNTS_IN_GROUP = L.getString(R.string.ALL_ACCOUNTS_IN_GROUP);
    public static final String                THE_ACCOUNT = L.getString(R.string.THE_ACCOUNT);
    public CAPDoubleWheelEditor               m_relativeOffset;
    public CAPDoubleWheelEditor               m_limitPriceForSellOffset;
    public CAPOrderTypeDropDown               m_orderType;
    public CAPOrderTypeDropDown               m_relativeReplacement;
    public CAPStringDropDown                  m_limitPriceForSellType;
    public CAPTifDropDown                     m_tif;

    /**
     * Shared no-op listener for controls whose changes affect no other row.
     */
    public static final OrderChangeCallback   EMPTY_CALLBACK              = new AOrderParamItem.OrderChangeCallback() {
        @Override
        public void onValueChanged(Object paramItem, Object newValue) {

        }
    };

    /**
     * Shared instances offered in the order-type dropdowns. The code compares them by reference
     * (==), so a value only matches when it is one of these exact objects.
     */
    public static final OrderType LIMIT = new OrderType("LIMIT");
    public static final OrderType MARKET = new OrderType("MARKET");
    public static final OrderType RELATIVE = new OrderType("RELATIVE");

    public static final TimeInForce TIF_DAY = new TimeInForce("DAY", 0);
    public static final TimeInForce TIF_GTC = new TimeInForce("GTC", 1);


    /**
     * Each pair holds a key and a display text. valOne is the key that createOrder puts into the
     * order, and valTwo is the label shown to the user or inserted into the warning.
     */
    public static final StringsPairData ALL = new StringsPairData("ALL",
                                             L.getString(R.string.ALL));
    public static final StringsPairData STOCK = new StringsPairData("Stock",
                                             L.getString(R.string.STOCK));
    public static final StringsPairData OPTION = new StringsPairData("Option",
                                             L.getString(R.string.OPTIONS));
    public static final StringsPairData FUTURES = new StringsPairData("Futures",
                                             L.getString(R.string.FUTURES));
    public static final StringsPairData FUTURES_OPTIONS = new StringsPairData("Futures_Option",
                                             L.getString(R.string.FUTURES_OPTIONS));
    public static final StringsPairData WARRANT = new StringsPairData("Warrant",
                                             L.getString(R.string.WARRANT));
    public static final StringsPairData BOND = new StringsPairData("Bond",
                                             L.getString(R.string.BOND));
    public static final StringsPairData CRYPTO = new StringsPairData("Crypto",
            L.getString(R.string.CRYPTO));
    
    /**
     * Base security-type choices. CRYPTO is left out here and appended per form only when the
     * crypto feature is allowed.
     */
    public static final StringsPairData[] s_secTypesData = { ALL, STOCK, OPTION, FUTURES,
            FUTURES_OPTIONS, WARRANT, BOND };
    
    public static final StringsPairData LONG_AND_SHORT = new StringsPairData("SHORT_LONG",
            L.getString(R.string.LONG_AND_SHORT));
    public static final StringsPairData LONG           = new StringsPairData("LONG",
            L.getString(R.string.LONG_2));
    public static final StringsPairData SHORT          = new StringsPairData("SHORT",
            L.getString(R.string.SHORT_2));
    
    public static final StringsPairData[] s_posFilterData = { LONG_AND_SHORT, LONG, SHORT };
    
    public static final StringsPairData NONE = new StringsPairData("NONE",
                                             L.getString(R.string.NONE));
    public static final StringsPairData BID = new StringsPairData("BID",
                                             L.getString(R.string.BID));
    public static final StringsPairData ASK = new StringsPairData("ASK",
                                             L.getString(R.string.ASK));
    public static final StringsPairData BID_ASK_MIDPOINT = new StringsPairData("BIDASK_MIDPOINT",
                                             L.getString(R.string.BID_ASK_MIDPOINT));
    
    /**
     * Sell-limit reference choices. NONE is treated as invalid for LIMIT orders in createOrder,
     * and it also hides the offset and buy rows.
     */
    public static final StringsPairData[] s_sellLimitTypeData = {NONE, BID, ASK, BID_ASK_MIDPOINT};

    /**
     * Reads the current account on every call, so manual time support follows account switches. It
     * always reports a new order.
     */
    public static final IManualOrderTimeAvailabilityProvider MANUAL_ORDER_TIME_PROVIDER = new IManualOrderTimeAvailabilityProvider(){

        @Override
        public boolean isManualOrderTimeSupported() {
            return Account.isManualOrderTimeRequired(Control.instance().account());
        }

        @Override
        public boolean isNewOrder() {
            return true;
        }
    };

    /**
     * Everything is wired inside the constructor. The restored times are passed in here because
     * the two time items are not restored from storage by restoreState.
     */
    public MelreLiaLogic(Activity activity, ViewGroup parent, String restoredTime, String restoredCancelTime) {
        m_activity = activity;
        m_contentView = parent;
        init(restoredTime, restoredCancelTime);
    }
    
    /**
     * Returns the storable string form of the time item. The constructor accepts that same form
     * back as restoredTime.
     */
    public String orderTime(){
        return m_orderTime.getStringToStore();
    }

    public String orderCancelTime(){
        return m_orderCancelTime.getStringToStore();
    }

    /**
     * Does nothing when no quote page storage is active. Otherwise it reads the existing map,
     * overwrites only the keys of controls that have one, and stores the whole map back, so
     * entries written by others are kept.
     */
    public void saveDataToStorage() {
        IQuotePageStorage trackerStorage = WatchlistSyncHelper.currentStorage();
        if (trackerStorage == null)
            return;

        Map capData = trackerStorage.getCAPData();

        for (Iterator iterator = m_controls.iterator(); iterator.hasNext();) {
            ICAPOrderItem item = (ICAPOrderItem) iterator.next();
            String storageKey = item.persistentStorageKey();
            if (BaseUtils.isNotNull(storageKey))
                capData.put(storageKey, item.getStringToStore());

        }
        trackerStorage.storeCAPData(capData);
    }

    /**
     * Reloads each keyed control from storage, or from its default when nothing is stored. For
     * example, a first run with an empty map sets amount to 100, order type to LIMIT and sell type
     * to BID.
     */
    public void restoreState() {
        IQuotePageStorage trackerStorage = WatchlistSyncHelper.currentStorage();
        if (trackerStorage == null)
            return;

        Map capData = trackerStorage.getCAPData();

        for (Iterator iterator = m_controls.iterator(); iterator.hasNext();) {
            ICAPOrderItem item = (ICAPOrderItem) iterator.next();
            String storageKey = item.persistentStorageKey();
            if (BaseUtils.isNotNull(storageKey)) {
                String labelToStore = (String)capData.get(storageKey);
                // A missing or null stored string falls back to the default given in initItem
                // rather than leaving the control's current value.
                item.setValue(BaseUtils.isNotNull(labelToStore) ? item.getObjectFromStoredString(labelToStore) : item.defaultValue());
            }
            // Visibility is rechecked for every control, including ones without a key, in list
            // order. Because of this, later rows see the already-restored state of the rows they
            // depend on.
            item.checkVisibility();
        }
        // Setting values here may not have fired the change callbacks, so the buy mirror labels
        // and warning are recomputed explicitly at the end.
        restoreLimitPriceForBuy();
        restoreWarning();
    }

    /**
     * Closes any open dialog of every registered control; call this when the form's activity goes
     * away.
     */
    public void destroyGui(){
        for (Iterator iterator = m_controls.iterator(); iterator.hasNext();) {
            ICAPOrderItem item = (ICAPOrderItem) iterator.next();
            item.dismissDialog();
        }
    }

    /**
     * Returns null after showing a toast when validation fails. Otherwise every optional field is
     * filled only if its row is visible. For example, with MARKET the relative and sell-limit
     * values go in as null.
     */
    public MelreLiaOrder createOrder() {
        MelreLiaOrder capOrder = null;
        
        OrderType orderType = m_orderType.getValue();
        // A LIMIT order needs a sell reference price, so NONE is rejected before an order is
        // built.
        if (orderType == LIMIT) {
            if (m_limitPriceForSellType.getValue() == NONE ) {
                Toast.makeText(m_activity, L.getString(R.string.CAP_SELECT_VALID_LIMIT_PRICE), Toast.LENGTH_LONG).show();
                return null;
            }
        } 

        // Only the keys (valOne, short names and TIF key) are passed, not display labels. The time
        // values are given in milliseconds.
        capOrder = new MelreLiaOrder(
                m_amount.getValue(), 
                ((StringsPairData)m_secTypePositionFilter.getValue()).valOne(), 
                ((StringsPairData)m_positionsFilter.getValue()).valOne(), 
                m_orderType.getValue().token().displayShortName(),
                m_relativeOffset.isVisible() ? m_relativeOffset.getValue() : null,
                m_relativeReplacement.isVisible() ? m_relativeReplacement.getValue().token().displayShortName() : null,
                m_tif.getValue().token().key(),
                m_limitPriceForSellType.isVisible() ? ((StringsPairData)m_limitPriceForSellType.getValue()).valOne() : null,
                m_limitPriceForSellOffset.isVisible() ? m_limitPriceForSellOffset.getValue() : null,
                m_orderTime.isVisible() ? m_orderTime.getValuesInMilliSeconds() : null,
                m_orderCancelTime.isVisible() ? m_orderCancelTime.getValuesInMilliSeconds() : null
            );

        return capOrder;
    }

    /**
     * Separators are looked up first because the visibility overrides created below write to them.
     */
    public void init(String restoredTime, String restoredCancelTime) {
        // initLimitPriceForBuy must run before initLimitPriceForSellOffset, whose visibility check
        // toggles the buy rows.
        m_relOffsetSeparator  = m_contentView.findViewById(R.id.cap_rel_offset_separator);
        m_relReplacementSeparator  = m_contentView.findViewById(R.id.cap_rel_replacement_separator);
        m_sellTypeSeparator  = m_contentView.findViewById(R.id.cap_sell_type_separator);
        m_limitPriceSeparator  = m_contentView.findViewById(R.id.cap_limit_price_separator);
        m_sellOffsetSeparator  = m_contentView.findViewById(R.id.cap_sell_offset_separator);
        m_orderTimeSeparator = m_contentView.findViewById(R.id.cap_order_time_separator);
        m_orderCancelTimeSeparator = m_contentView.findViewById(R.id.cap_order_cancel_time_separator);
        m_warning = (TextView)m_contentView.findViewById(R.id.cap_warning);
        // The order-type callback uses m_relativeOffset, m_relativeReplacement and the sell-limit
        // fields, which are assigned by later steps. Any change notification must therefore arrive
        // after init finishes.
        initAccountName();
        initLimitPriceForBuy();
        initAmount();
        initSecTypePositionFilter();
        initPositionsFilter();
        initOrderType();
        initRelativeOffset();
        initRelativeReplacement();
        initTif();
        initLimitPriceForSellType();
        initLimitPriceForSellOffset();
        initOrderTime(restoredTime);
        initOrderCancelTime(restoredCancelTime);
    }

    /**
     * Builds the account caption in parentheses. With the FA feature it shows displayName.
     * Otherwise a name equal to "All" becomes ALL_ACCOUNTS, any other name is shown as is, and a
     * missing account gives "(No account selected)".
     */
    public final void initAccountName() {
        TextView accountName = (TextView)m_contentView.findViewById(R.id.cap_account_name);
        Account acc = Control.instance().account();
        String text = "("+( acc !=null ? 
           ((Control.instance().allowedFeatures().allowFa() ? acc.displayName() 
           :(BaseUtils.equals(acc.name(), "All") ? ALL_ACCOUNTS : acc.name())))
           :"No account selected") +")";
        accountName.setText( text );
    }

    /**
     * The buy rows have no control objects; they are plain label/value views whose text the sell
     * callbacks set.
     */
    public final void initLimitPriceForBuy() {
        m_buyTypeSeparator  = m_contentView.findViewById(R.id.cap_buy_type_separator);
        m_limitPriceForBuyType = m_contentView.findViewById(R.id.cap_limit_price_buy_type);
        ((TextView)m_limitPriceForBuyType.findViewById(R.id.cap_row_label)).setText(LIMIT_PRICE_FOR_BUY);
        m_limitPriceForBuyTypeValue = (TextView)m_limitPriceForBuyType.findViewById(R.id.cap_value);
        m_limitPriceForBuyOffset = m_contentView.findViewById(R.id.cap_limit_price_buy_offset);
        ((TextView)m_limitPriceForBuyOffset.findViewById(R.id.cap_row_label)).setText(OFFSET);
        m_limitPriceForBuyOffsetValue = (TextView)m_limitPriceForBuyOffset.findViewById(R.id.cap_value);
    }

    /**
     * Both a dropdown pick and typed text refresh the warning, so the percentage shown stays
     * current while the user edits.
     */
    public final void initAmount() {
        View containerView = m_contentView.findViewById(R.id.cap_amount);
        setLabelText(containerView, R.id.cap_row_label, R.string.AMOUNT);
        OrderChangeCallback callback = new AOrderParamItem.OrderChangeCallback() {
            @Override
            public void onValueChanged(Object paramItem, Object newValue) {
                restoreWarning();
            }
        };
        TextWatcher textWatcher = new TextWatcherAdapter() {
            @Override
            public void  afterTextChanged(Editable s) {
                restoreWarning();
            }
        };
        m_amount = new AmountDropDown(m_provider.contentView(), m_activity, null, containerView, callback, textWatcher);
        // A default of 100 means the whole position. restoreWarning treats values below 100 as a
        // partial close.
        initItem(m_amount, "cap_amount", 100);
    }

    public final void initSecTypePositionFilter() {
        View containerView = m_contentView.findViewById(R.id.cap_sec_type_position_filter);
        setLabelText(containerView, R.id.cap_row_label, R.string.POSITIONS_FILTER);
        // The list is copied into a new ArrayList because Arrays.asList is fixed-size and the
        // crypto entry may be appended.
        List secTypeList = new ArrayList(Arrays.asList(s_secTypesData));
        if (Control.instance().allowedFeatures().allowCrypto())
            secTypeList.add(CRYPTO);

        OrderChangeCallback callback = EMPTY_CALLBACK;
        m_secTypePositionFilter = new CAPStringDropDown(m_provider, secTypeList, containerView, callback);
        initItem(m_secTypePositionFilter, "cap_sectype", ALL);
    }

    public final void initPositionsFilter() {
        View containerView = m_contentView.findViewById(R.id.cap_positions_filter);
        // No label is set for this row.
        List positionFilterList = Arrays.asList(s_posFilterData);
        OrderChangeCallback callback = new AOrderParamItem.OrderChangeCallback() {
            @Override
            public void onValueChanged(Object paramItem, Object newValue) {
                restoreWarning();
            }
        };
        m_positionsFilter = new CAPStringDropDown(m_provider, positionFilterList, containerView , callback);
        initItem(m_positionsFilter, "cap_positions_filter", LONG_AND_SHORT);
    }

    public final void initOrderType() {
        View containerView = m_contentView.findViewById(R.id.cap_order_type);
        setLabelText(containerView, R.id.cap_row_label, R.string.ORDER_TYPE_2);
        // The instances in the list are the same static ones that the visibility checks compare
        // with ==.
        ArrayList orderTypes = new ArrayList();
        orderTypes.add(LIMIT);
        orderTypes.add(MARKET);
        orderTypes.add(RELATIVE);

        // A change of order type re-evaluates every row that depends on it. The sell offset check
        // also reads the sell type's new visibility, so the order of these four calls matters.
        m_orderType = new CAPOrderTypeDropDown(m_provider, orderTypes, containerView, 
                R.id.cap_spinner, R.id.cap_value, R.id.cap_spinner_label, new OrderChangeCallback() {
            @Override
            public void onValueChanged(Object paramItem, Object newValue) {
                m_relativeOffset.checkVisibility();
                m_relativeReplacement.checkVisibility();
                m_limitPriceForSellType.checkVisibility();
                m_limitPriceForSellOffset.checkVisibility();
            }
        });
        initItem(m_orderType, "cap_order_type", LIMIT);
    }

    public final void initRelativeOffset() {
        View containerView = m_contentView.findViewById(R.id.cap_relative_offset);
        setLabelText(containerView, R.id.cap_row_label, R.string.CAP_OFFSET);
        // Its visibility is overridden so that the row and its separator appear only for RELATIVE
        // orders.
        CAPDoubleWheelEditor pickOffset = new CAPDoubleWheelEditor(m_provider.contentView(), null, m_activity, null, 
                containerView, Integer.MAX_VALUE, R.id.cap_value, R.id.cap_dropdown, R.id.cap_editor, 
                R.id.cap_minus, R.id.cap_plus, EMPTY_CALLBACK) {
            @Override
            public void checkVisibility() {
                checkRelativeVisibility(this, m_relOffsetSeparator);
            }
        };
        m_relativeOffset = pickOffset;
        // The default 0. is a Double, matching the editor's value type.
        initItem(m_relativeOffset, "cap_rel_offset", 0.);
    }

    public final void initRelativeReplacement() {
        View containerView = m_contentView.findViewById(R.id.cap_relative_replacement);
        setLabelText(containerView, R.id.cap_row_label, R.string.RELATIVE_REPLACEMENT_V2);
        ArrayList orderTypes = new ArrayList();
        orderTypes.add(LIMIT);
        orderTypes.add(MARKET);

        // Replacement offers only LIMIT and MARKET and, like the offset row, shows only when the
        // order type is RELATIVE.
        m_relativeReplacement = new CAPOrderTypeDropDown(m_provider, orderTypes, containerView, 
                R.id.cap_spinner, R.id.cap_value, R.id.cap_spinner_label, EMPTY_CALLBACK) {
            @Override
            public void checkVisibility() {
                checkRelativeVisibility(this, m_relReplacementSeparator);
            }
        };
        initItem(m_relativeReplacement, "cap_rel_replacement", LIMIT);
    }

    public final void initTif() {
        View containerView = m_contentView.findViewById(R.id.cap_tif);
        setLabelText(containerView, R.id.cap_row_label, R.string.TIME_IN_FORCE);
        // The TimeInForce numbers are passed as given.
        ArrayList orderTifs = new ArrayList();
        orderTifs.add(TIF_DAY);
        orderTifs.add(TIF_GTC);

        // The order passes only the TIF key to createOrder.
        m_tif = new CAPTifDropDown(m_provider, orderTifs, containerView, 
                R.id.cap_spinner, R.id.cap_value, R.id.cap_spinner_label, EMPTY_CALLBACK, "Close All Position");
        initItem(m_tif, "cap_tif", TIF_DAY);
    }

    public final void initLimitPriceForSellType() {
        View containerView = m_contentView.findViewById(R.id.cap_limit_price_sell_type);
        setLabelText(containerView, R.id.cap_row_label, R.string.LIMIT_PRICE_FOR_SELL);
        List sellLimitList = Arrays.asList(s_sellLimitTypeData);

        // m_sellTypeCallback is an instance field, so it is already set before the constructor
        // body calls init, even though it is declared further down.
        m_limitPriceForSellType = new CAPStringDropDown(m_provider, sellLimitList, containerView, m_sellTypeCallback) {
            @Override
            public void checkVisibility() {
                // Hidden only for MARKET; LIMIT and RELATIVE both need a sell reference price.
                boolean visible = m_orderType.getValue() != MARKET;
                setContainerVisible(visible);
                m_limitPriceSeparator.setVisibility(visible ? View.VISIBLE : View.GONE);
            }

        };
        // Defaults to BID, so a fresh LIMIT form passes the NONE check in createOrder.
        initItem(m_limitPriceForSellType, "cap_sell_limit_type", BID);
    }

    public final void initLimitPriceForSellOffset() {
        View containerView = m_contentView.findViewById(R.id.cap_limit_price_sell_offset);
        setLabelText(containerView, R.id.cap_row_label, R.string.CAP_OFFSET);
        // Its change listener mirrors the offset onto the buy offset row.
        m_limitPriceForSellOffset = new CAPDoubleWheelEditor(m_provider.contentView(), null, m_activity, null, 
                containerView, Integer.MAX_VALUE, R.id.cap_value, R.id.cap_dropdown, R.id.cap_editor, 
                R.id.cap_minus, R.id.cap_plus, m_sellOffsetCallback) {
            @Override
            public void checkVisibility() {
                // Shows only when the sell type row is visible and not NONE. It toggles the sell
                // offset row together with both buy rows and three separators. For example, with
                // MARKET all of these are hidden.
                boolean visible = m_limitPriceForSellType.isVisible() && m_limitPriceForSellType.getValue() != NONE;
                m_sellOffsetSeparator.setVisibility(visible ? View.VISIBLE : View.GONE);
                m_sellTypeSeparator.setVisibility(visible ? View.VISIBLE : View.GONE);
                m_limitPriceForBuyType.setVisibility(visible ? View.VISIBLE : View.GONE);
                m_limitPriceForBuyOffset.setVisibility(visible ? View.VISIBLE : View.GONE);
                m_buyTypeSeparator.setVisibility(visible ? View.VISIBLE : View.GONE);
                setContainerVisible(visible);
            }
            
        };
        initItem(m_limitPriceForSellOffset, "cap_sell_limit_offset", 0.);
    }

    /**
     * The time item is added to m_controls directly and gets no storage key or default here. Its
     * value comes from the constructor argument, or from generateLabelValue for the current
     * account when none was passed.
     */
    public final void initOrderTime(String restoredTime) {
        View containerView = m_contentView.findViewById(R.id.cap_order_time);
        m_orderTime = new CAPOrderTimeItem(MANUAL_ORDER_TIME_PROVIDER, m_activity, containerView, EMPTY_CALLBACK){
            @Override
            public void checkVisibility() {
                super.checkVisibility();
                BaseUIUtil.visibleOrGone(m_orderTimeSeparator, isVisible());
            }
        };
        setLabelText(containerView, R.id.cap_row_label, R.string.MANUAL_ORDER_TIME);
        // Registered so that restoreState rechecks its visibility and destroyGui dismisses its
        // dialog.
        m_controls.add(m_orderTime);
        if (BaseUtils.isNotNull(restoredTime))
            m_orderTime.setValue(m_orderTime.getObjectFromStoredString(restoredTime));
        else 
            m_orderTime.generateLabelValue(Control.instance().account());  
    }

    public final void initOrderCancelTime(String restoredCancelTime) {
        View containerView = m_contentView.findViewById(R.id.cap_order_cancel_time);
        m_orderCancelTime = new CAPOrderTimeItem(MANUAL_ORDER_TIME_PROVIDER, m_activity, containerView, EMPTY_CALLBACK){
            @Override
            public void checkVisibility() {
                super.checkVisibility();
                BaseUIUtil.visibleOrGone(m_orderCancelTimeSeparator, isVisible());
            }
        };
        setLabelText(containerView, R.id.cap_row_label, R.string.MANUAL_CANCEL_TIME);
        // This info icon is shown only on the cancel-time row and opens a hint dialog.
        final View info = containerView.findViewById(R.id.cap_item_info);
        info.setVisibility(View.VISIBLE);
        info.setOnClickListener(new  View.OnClickListener () {
            @Override
            public void onClick(View v) {
                BaseUIUtil.createMessageDialog(m_activity, R.string.CAP_ORDER_CANCEL_TIME_HINT, null).show();
            }
        });
        m_controls.add(m_orderCancelTime);
        if (BaseUtils.isNotNull(restoredCancelTime))
            m_orderCancelTime.setValue(m_orderCancelTime.getObjectFromStoredString(restoredCancelTime));
        else 
            m_orderCancelTime.generateLabelValue(Control.instance().account());  
    }

    /**
     * Updates the sell offset visibility, then shows the buy reference as the opposite side.
     * Selling at BID shows ASK for the buy, selling at ASK shows BID, the midpoint stays the
     * midpoint, and anything else shows NONE's label.
     */
    public OrderChangeCallback m_sellTypeCallback = new OrderChangeCallback() {
        @Override
        public void onValueChanged(Object paramItem, Object newValue) {
            m_limitPriceForSellOffset.checkVisibility();
            
            // The selection is compared by reference, so only the static pair instances can match.
            StringsPairData value = (StringsPairData)m_limitPriceForSellType.getValue();
            if (BID == value) {
                m_limitPriceForBuyTypeValue.setText(ASK.valTwo());
            } else if (ASK == value) {
                m_limitPriceForBuyTypeValue.setText(BID.valTwo());
            } else if (BID_ASK_MIDPOINT == value) {
                m_limitPriceForBuyTypeValue.setText(BID_ASK_MIDPOINT.valTwo());
            } else
                m_limitPriceForBuyTypeValue.setText(NONE.valTwo());
            
        }
    };
    /**
     * Shows the buy offset as the negated sell offset, formatted by the editor. For example, a
     * sell offset of 0.05 displays as -0.05.
     */
    public OrderChangeCallback m_sellOffsetCallback = new OrderChangeCallback() {
        @Override
        public void onValueChanged(Object paramItem, Object newValue) {
            Double offsetValue = m_limitPriceForSellOffset.getValue();
            // The Double is unboxed for the subtraction.
            offsetValue = 0. - offsetValue;
            String transformedValue = m_limitPriceForSellOffset.getString(offsetValue);
            m_limitPriceForBuyOffsetValue.setText(transformedValue);
        }

    };

    public final void setLabelText(View containerView, int labelViewId, int stringRes){
        TextView labelView = (TextView)containerView.findViewById(labelViewId);
        labelView.setText(L.getString(stringRes));
    }

    /**
     * Replays both mirror callbacks with the current values, so the buy labels match the state
     * that restoreState just set.
     */
    public final void restoreLimitPriceForBuy() {
        m_sellTypeCallback.onValueChanged(m_limitPriceForSellType, m_limitPriceForSellType.getValue());
        m_sellOffsetCallback.onValueChanged(m_limitPriceForSellOffset, m_limitPriceForSellOffset.getValue());
    }

    /**
     * Leaves the warning text unchanged when the amount or account is null. Otherwise the template
     * is chosen by the account type, whether model wording applies, and whether the amount is
     * below 100.
     */
    public final void restoreWarning() {
        Control ctr = Control.instance();
        boolean financialAdvicer = ctr.userAccountTypes().isFinancialAdvisor();
        boolean includingModel;
        // Model wording applies if partition portfolios are allowed, the user is a financial
        // advisor, or the user has multiple sub-accounts.
        if (ctr.allowedFeatures().allowPartitionPortfolio() || financialAdvicer ||
                ctr.userAccountTypes().isMultipleSubAccountsUser())
            includingModel = true;
        else
            includingModel = false;
        Integer amount = m_amount.getValue();
        Account account = ctr.account();
        if (amount != null && account != null) {
            // Amounts of 100 or more use the close-all templates and pass no amount. For example,
            // 40 selects a PORTION template with 40 as one of its arguments.
            boolean amountLess100 = amount < 100 ? true : false;
            String warningText = null;
            AllocationType accountType = account.type();
            String accountName = account.name();
            // MODEL accounts use their own templates and return early. The arguments are amount
            // (partial only), the position filter label and the account name, in that order.
            if(BaseUtils.equals(AllocationType.MODEL, accountType)){
                if(amountLess100){
                    warningText  = String.format(NumberUtils.DEFAULT_LOCALE,
                            CLOSE_MODEL_PORTION, 
                            amount, 
                            ((StringsPairData)m_positionsFilter.getValue()).valTwo(),
                            accountName
                            );
                } else {
                    warningText = String.format(NumberUtils.DEFAULT_LOCALE, 
                            CLOSE_MODEL_ALL, 
                            ((StringsPairData)m_positionsFilter.getValue()).valTwo(),
                            accountName);
                }
                m_warning.setText(warningText);
                return;
            } else 
            if (includingModel) {
                if (amountLess100) {
                    warningText = String.format(NumberUtils.DEFAULT_LOCALE, 
                            CLOSE_PORTION, 
                            account.isAllGroup() ? 
                                ALL_ACCOUNTS : (BaseUtils.equals(AllocationType.GROUP, accountType) ? 
                                        String.format(ALL_ACCOUNTS_IN_GROUP, accountName ):THE_ACCOUNT ), 
                            amount, 
                            financialAdvicer ? REBALANCE_TOOL : PORTFOLIO_BUILDER);
                } else {
                    warningText = String.format(NumberUtils.DEFAULT_LOCALE, 
                            CLOSE_ALL, 
                            account.isAllGroup() ? 
                                      ALL_ACCOUNTS : (BaseUtils.equals(AllocationType.GROUP, accountType) ? 
                                              String.format(ALL_ACCOUNTS_IN_GROUP, accountName ):THE_ACCOUNT ), 
                            financialAdvicer ? REBALANCE_TOOL : PORTFOLIO_BUILDER);
                }
            } else {
                if (amountLess100) {
                    warningText = String.format(NumberUtils.DEFAULT_LOCALE, 
                            CLOSE_PORTION_INCLUDING_MODELS, 
                            amount, 
                            ((StringsPairData)m_positionsFilter.getValue()).valTwo()); 
                } else {
                    warningText = String.format(NumberUtils.DEFAULT_LOCALE, 
                            CLOSE_ALL_INCLUDING_MODELS, 
                            ((StringsPairData)m_positionsFilter.getValue()).valTwo()); 
                }
            }
            // This line is reached by the two non-model branches; the MODEL branch has already set
            // its text and returned.
            m_warning.setText(warningText);
        }
    }

    /**
     * Registers a control for save, restore, visibility and dismissal. The key is the storage map
     * key, and the default is what restoreState uses when the map has no value for that key.
     */
    public final void initItem(ICAPOrderItem item, String persistentKey, Object defaultValue) {
        m_controls.add(item);
        item.persistentStorageKey(persistentKey);
        item.defaultValue(defaultValue);
    }

    /**
     * Shared by the relative offset and replacement rows: both the row and its separator show only
     * when the order type is RELATIVE.
     */
    public final void checkRelativeVisibility(AOrderParamItem relItem, View separator) {
        boolean visible = (m_orderType.getValue() == RELATIVE) ? true : false;
        relItem.setContainerVisible(visible);
        separator.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
