/*
 * Helpers for contract details screens. They cover feature gates that decide whether trading tools
 * are offered for a record, and opening contract details from a position. They also build text
 * with inline icon spans, apply RTL-aware margins and count live orders by status. A static
 * one-slot store passes a contract list between screens by id. Several gates read global allowed
 * features from Control.instance(), so their answers follow current configuration.
 */
package com.lannelor.shared.util;

import amc.datamodel.orders.ContractLiveOrdersLogic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;

import com.lannelor.shared.R;
import com.lannelor.shared.activity.liveorders.ContractLiveOrdersTableModel;
import com.lannelor.shared.activity.selectcontract.ContractSelectedParcelable;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedFactory;
import com.connection.util.BaseUtils;

import contract.ContractInfo;
import contract.SecType;

import control.Control;
import control.MktDataAvailability;
import control.Record;

import java.util.Currency;
import java.util.Map;

import orders.OrderDataRecord;
import orders.OrderStatus;

import portfolio.Position;

import utils.PairData;
import utils.S;
import utils.StringUtils;

public abstract class ContractDetailsUtils {

    /**
     * Allow Book Trader or next one-click activity
     */
    public static boolean allowAlraFen(Record record) {
        // Excludes combos, bonds/bills/funds and event-trading records, and also requires
        // market-data availability to enable the feature.
        SecType secType = SecType.get(record.secType());
        return !secType.isCombo() && !secType.isBondBillOrFund() &&
                MktDataAvailability.isAlraFenEnabled(record.mktDataAvailability()) && !record.isEventTrading();
    }

    public static boolean allowOptionTrader(Record record) {
        // A null record yields false; otherwise the check is decided by the record's available
        // combo types.
        return record != null && allowOptionTrader(record.availComboTypes());
    }
    public static boolean allowOptionTrader(String availComboTypes) {
        // This is a substring test, so the option key matches anywhere inside the combo-types
        // string.
        return !BaseUtils.isNull(availComboTypes) && availComboTypes.contains(SecType.OPT.key());
    }
    public static boolean allowFutureTrader(String availComboTypes, boolean isEventTrading) {
        // Besides the future key appearing in the combo-types string, this also requires
        // isEventTrading to be true.
        return !BaseUtils.isNull(availComboTypes) && availComboTypes.contains(SecType.FUT.key()) && isEventTrading;
    }

    /**
     * Is the calendar enabled - only in relation to STK (and allowed by configuration)
     */
    public static boolean allowedCalendar(SecType secType) {
        return BaseUtils.equals(secType, SecType.STK) && Control.instance().allowedFeatures().allowCalendar();
    }

    /**
     * Allow Option Roll?
     */
    public static boolean allowOptionRoll(Record record) {
        // All four conditions must hold: the feature allowed, option or FOP type, not event
        // trading, and not expired.
        return Control.instance().allowedFeatures().allowOptionRoll() &&
                SecType.isOptionOrFOP(record.secTypeObj()) &&
                !record.isEventTrading() && !record.expired();

    }

    public static CharSequence getDescription(ContractInfo ci) {
        String secType = ci.secType();
        return ContractInfo.getDescription(ci.conidEx(), secType, ci.symbol(), ci.description1(), ci.description2(),
                ci.description4(), ci.companyName(), ci.isEventTrading());
    }


    /**
     * The intent is built on a package context for APP_PACKAGE_NAME, and the result returns under
     * REDIRECT_TO_TARGET_ACTIVITY. If that package is not found, the error is logged and nothing
     * opens.
     */
    public static void openContractDetailsActivityFromPosition(Activity activity, Position position) {
        try {
            final ContractSelectedParcelable parcelable = ContractSelectedParcelable.createFromPosition(position);
            final Context context = activity.createPackageContext(BaseUIUtil.APP_PACKAGE_NAME, 0);
            Intent intent = new Intent(context, SharedFactory.getClassProvider().getContractDetailsActivity());
            intent.putExtra("com.lannelor.contractdetails.data", parcelable);
            intent.putExtra("com.lannelor.contractdetails.availableChartPeriods", position.getAvailableChartPeriods());
            activity.startActivityForResult(intent, ActivityRequestCodes.REDIRECT_TO_TARGET_ACTIVITY);

        } catch (PackageManager.NameNotFoundException e) {
            S.err("Failed to open contract details for position="+position, e);
        }
    }

    /**
     * Get the contract currency description. Returns null if the currency code is unknown.
     * @param code currency 3-letter code (USD, AUD, NZD)
     * @return currency description string
     */
    public static String getCurrencyDescription(String code) {
        try {
            // The display name follows the default locale, and each word is then capitalised; for
            // example, "USD" gives "US Dollar" in an English locale.
            return StringUtils.capitalizeEachWord(Currency.getInstance(code).getDisplayName());
        } catch (IllegalArgumentException e) {
            // code not present in the currency table
            return null;
        }
    }

    /**
     * Set "Event Trader" text on secondary buttons with an "arrow up right" icon
     */
    public static void setEventTraderBtn(TextView btn, int strId) {
        setEventTraderBtn(btn, L.getString(strId));
    }

    /**
     * Set "Event Trader" text on secondary buttons with an "arrow up right" icon
     */
    public static void setEventTraderBtn(TextView btn, String secondaryState) {
        // The trailing "_" is a one-character placeholder that the icon span below replaces; for
        // example, "Trade" becomes "Trade _" with the icon over index 6.
        SpannableString itemText = new SpannableString(String.format("%s _", secondaryState));

        Drawable d = AppCompatResources.getDrawable(btn.getContext(), R.drawable.ic_arrow_outward_24);
        // Creating a new drawable and mutating it keeps the tint and bounds from changing other
        // users of the shared drawable state.
        d = d.getConstantState().newDrawable().mutate();
        d.setAutoMirrored(true);
        // Auto-mirroring plus the explicit layout direction makes the arrow flip under
        // right-to-left layout.
        d.setLayoutDirection(BaseUIUtil.isInRtl() ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        DrawableCompat.setTint(d, btn.getCurrentTextColor());
        int textSize = (int) btn.getTextSize();
        // The icon is a square whose side equals the button's text size in pixels.
        d.setBounds(0, 0, textSize, textSize);
        ImageSpan imageSpan = new ImageSpan(d, DynamicDrawableSpan.ALIGN_BASELINE);
        itemText.setSpan(imageSpan, itemText.length() - 1, itemText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        btn.setText(itemText);
        // When event contracts are not allowed, the button is disabled and dimmed to 40% alpha.
        boolean allowed = Control.instance().allowedFeatures().eventContractsAllowed();
        btn.setEnabled(allowed);
        btn.setAlpha(allowed ? 1f : 0.4f);
    }

    /**
     * The string must contain "{" before "}". If "{" is absent, indexOf returns -1 and setSpan
     * throws IndexOutOfBoundsException.
     */
    public static Spannable getSpannableWithOverflowMenuIconForSnackbar(Context context, int stringId) {
        String text = L.getString(stringId);
        SpannableString itemText = new SpannableString(text);
        Drawable d = AppCompatResources.getDrawable(context, R.drawable.tws_toolbar_menu);
        d = d.getConstantState().newDrawable().mutate();
        DrawableCompat.setTint(d, 0xFFFFFFFF);
        float density = BaseUIUtil.density();
        // Converts 14dp to pixels; at density 2.0 the icon is 28px square.
        int size = (int) (14f * density);
        d.setBounds(0, 0, size, size);
        ImageSpan imageSpan = new ImageSpan(d, DynamicDrawableSpan.ALIGN_BASELINE);
        // the "{...}" placeholder in the text is replaced by the icon
        itemText.setSpan(imageSpan, text.indexOf("{"), text.indexOf("}") + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return itemText;
    }

    /**
     * The horizontal pair is read as (start, end), so in right-to-left layout valOne sets the
     * right margin. Null or negative values leave that margin unchanged. The method returns true
     * only if some margin actually changed, for example LTR (8, -1) sets left to 8 and keeps
     * right. It mutates the params in place and does not request a layout, so the caller does that
     * on a true result.
     */
    public static boolean updateMargins(View view, PairData horizontalMargins, PairData verticalMargins) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (!(layoutParams instanceof ViewGroup.MarginLayoutParams))
            return false;

        boolean isRtl = BaseUIUtil.isInRtl();
        boolean marginsUpdated = false;
        Integer retValue;
        // Both pairs must hold Integer values or null; any other type fails this cast with
        // ClassCastException.
        retValue = (Integer) (isRtl ? horizontalMargins.valTwo() : horizontalMargins.valOne());
        if (retValue != null && retValue > -1 && ((ViewGroup.MarginLayoutParams) layoutParams).leftMargin != (int)retValue) {
            ((ViewGroup.MarginLayoutParams) layoutParams).leftMargin = retValue;
            marginsUpdated = true;
        }
        retValue = (Integer) (isRtl ? horizontalMargins.valOne() : horizontalMargins.valTwo());
        if (retValue != null && retValue > -1 && ((ViewGroup.MarginLayoutParams) layoutParams).rightMargin != (int)retValue) {
            ((ViewGroup.MarginLayoutParams) layoutParams).rightMargin = retValue;
            marginsUpdated = true;
        }

        retValue = (Integer) verticalMargins.valOne();
        if (retValue != null && retValue > -1 && ((ViewGroup.MarginLayoutParams) layoutParams).topMargin != (int)retValue) {
            ((ViewGroup.MarginLayoutParams) layoutParams).topMargin = retValue;
            marginsUpdated = true;
        }
        retValue = (Integer) verticalMargins.valTwo();
        if (retValue != null && retValue > -1 && ((ViewGroup.MarginLayoutParams) layoutParams).bottomMargin != (int)retValue) {
            ((ViewGroup.MarginLayoutParams) layoutParams).bottomMargin = retValue;
            marginsUpdated = true;
        }

        return marginsUpdated;
    }

    /**
     * Retrieves the number of orders for the given table model
     */
    public static int getOrdersCount(ContractLiveOrdersTableModel m_liveOrdersTableModel) {
        // Assumes the model's helper is a ContractLiveOrdersLogic. Only OrderDataRecord values are
        // counted, and a null map gives 0.
        Map orders = ((ContractLiveOrdersLogic) m_liveOrdersTableModel.helper()).storage().orders();
        int ordersCount = 0;
        if (orders != null) {
            for (Object order : orders.values()) {
                if (order instanceof OrderDataRecord) {
                    ordersCount++;
                }
            }
        }
        return ordersCount;
    }

    /**
     * Retrieves the number of filled orders for the given table model
     */
    public static int getFilledOrdersCount(ContractLiveOrdersTableModel m_liveOrdersTableModel) {
        // Same traversal as getOrdersCount, counting only records whose status
        // OrderStatus.orderFilled accepts.
        Map orders = ((ContractLiveOrdersLogic) m_liveOrdersTableModel.helper()).storage().orders();
        int filledOrdersCount = 0;
        if (orders != null) {
            for (Object order : orders.values()) {
                if (order instanceof OrderDataRecord && OrderStatus.orderFilled(((OrderDataRecord) order).orderStatus())) {
                    ++filledOrdersCount;
                }
            }
        }
        return filledOrdersCount;
    }

    /**
     * Retrieves the number of cancelable orders for the given table model
     */
    public static int getCancelableOrdersCount(ContractLiveOrdersTableModel m_liveOrdersTableModel) {
        // Same traversal, counting only records whose status allows cancellation.
        Map orders = ((ContractLiveOrdersLogic) m_liveOrdersTableModel.helper()).storage().orders();
        int cancelableOrdersCount = 0;
        if (orders != null) {
            for (Object order : orders.values()) {
                if (order instanceof OrderDataRecord && OrderStatus.cancelationAllowed(((OrderDataRecord) order).orderStatus())) {
                    ++cancelableOrdersCount;
                }
            }
        }
        return cancelableOrdersCount;
    }

    // Storage for the last ContractsList used to open up one of the Contract Details pages.
    // Structured as PairData<nameId, ContractsList>; the list is only returned for a matching nameId.
    static public PairData s_contractsList = new PairData(null, null);
    /**
     * Replaces the whole pair, so only one list is kept; a later call with any id overwrites the
     * previous list.
     */
    static public void setContractsListForCDWithId(int nameId, ContractSelectedParcelable[] containers) {
        s_contractsList = new PairData(nameId, containers);
    }
    static public ContractSelectedParcelable[] getContractsListForCDWithId(int nameId) {
        // The stored id is unboxed with Integer.MIN_VALUE passed for the unset case and compared
        // with nameId. For example, after set(5, arr), get(5) returns arr and get(6) returns null.
        return S.safeUnbox((Integer) s_contractsList.valOne(), Integer.MIN_VALUE) == nameId ?
                (ContractSelectedParcelable[]) s_contractsList.valTwo() : null;
    }
}
