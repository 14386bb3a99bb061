/*
 * Abstract base for direct-debit list items. It holds amount, currency and date, the wrapped
 * TransactionData, and an IbKeyTransactionState wrapper around that data's state. The state
 * decides the info text, the colors and the strikethrough; styled strings are cached together with
 * the color they were built with and rebuilt when that color changes. init links the state wrapper
 * back to this item and exposes it as the only child when it carries a message. update clears all
 * caches and re-runs init, keeping the previous state when the new data carries none.
 */
package com.lannelor.ibkey.model.directdebit;

import AlvoVik.TransactionData;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;

import com.lannelor.shared.R;
import com.lannelor.shared.activity.login.LanguageManager;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.ExpandableAdapter;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import utils.DateFormatHelper;
import utils.S;

public abstract class IbKeyTransactionData implements IbKeyDdData {
    /**
     * One Calendar shared by all instances. initMonthAndDay sets its time before each read.
     */
    public static final Calendar S_CALENDAR = Calendar.getInstance();


    /**
     * NaN and Long.MIN_VALUE mark values not yet received; hasAllData tests for them.
     */
    public float m_amount = Float.NaN;
    public String m_currency;
    public long m_date = Long.MIN_VALUE;

    // These are here to cache creation of styles (colored strings).
    public int m_amountColor;
    /**
     * Each styled cache pairs with the color field before it. A getter rebuilds the cache when it
     * is null or the requested color differs.
     */
    public CharSequence m_amountStyled;
    public int m_contentColor;
    public CharSequence m_contentStyled;
    public int m_infoColor;
    public CharSequence m_infoStyled;

    // Cache for Month and Day (in date)
    public String m_month;
    public String m_day;
    // And for complete date time.
    public String m_dateTime;

    public IbKeyTransactionState m_state;
    public IbKeyDdAccount m_account;
    /**
     * Either a one-element list holding m_state or an empty list, as set by init.
     */
    public List m_children;
    public boolean m_isUpdating;
    public TransactionData m_transaction;


    public TransactionData.TransactionState.TransactionStateType getTransactionStateType() {
        return getState().getTransactionStateType();
    }


    @Override
    public int getChildCount() {
        return m_children.size();
    }


    public long getId() {
        return getTransaction().m_id;
    }

    public abstract String createContent();

    /**
     * Unknown state types are logged and shown by their enum name, so the UI still gets a string.
     */
    public String createInfo(final DateFormat dateFormat) {
        switch (getTransactionStateType()) {
            case PENDING:
                return L.getString(R.string.IBKEY_DIRECTDEBIT_REQUEST_PENDING);
            case PROCESSING:
                return L.getString(R.string.IBKEY_DIRECTDEBIT_REQUEST_PROCESSING);
            case PROCESSED:
                return L.getString(R.string.IBKEY_DIRECTDEBIT_REQUEST_PROCESSED);
            case CONFIRMED:
                return L.getString(R.string.IBKEY_DIRECTDEBIT_REQUEST_CONFIRMED);
            case AFFIRMED:
                return L.getString(R.string.IBKEY_DIRECTDEBIT_REQUEST_AFFIRMED);
            case REJECTED:
                return L.getString(R.string.IBKEY_DIRECTDEBIT_REQUEST_REJECTED);
            case CANCELED:
                return L.getString(R.string.IBKEY_DIRECTDEBIT_REQUEST_CANCELLED);
            default:
                S.err("Unknown sate is arrived for an IB Key Transaction: " + getTransactionStateType());
                return getTransactionStateType().toString();
        }
    }

    public IbKeyDdAccount getAccount() {
        return m_account;
    }

    public float getAmount() {
        return m_amount;
    }

    /**
     * Get's cached amount as a spannable styled string, for color here.
     */
    public CharSequence getAmount(final int plusTextColor, final int strikethroughTextColor) {
        // The effective color depends on state and sign, so two different argument pairs can map
        // to the same cached entry.
        final int newAmountColor = createAmountColor(plusTextColor, strikethroughTextColor);
        if (m_amountStyled == null || m_amountColor != newAmountColor) {
            m_amountStyled = createAmount(newAmountColor);
            m_amountColor = newAmountColor;
        }
        return m_amountStyled;
    }

    @Override
    public List getChildren() {
        return m_children;
    }

    public String getCurrency() {
        return m_currency;
    }

    public long getDate() {
        return m_date;
    }

    public IbKeyTransactionState getState() {
        return m_state;
    }

    public TransactionData getTransaction() {
        return m_transaction;
    }


    /**
     * Get's cached content as a styled string, for color here.
     */
    public CharSequence getContent(final int color) {
        if (m_contentStyled == null || m_contentColor != color) {
            // The content is cached by color only. A change in content text shows up only after
            // update() clears m_contentStyled.
            m_contentStyled = styleContent(createContent(), color);
            m_contentColor = color;
        }
        return m_contentStyled;
    }

    /**
     * Get's cached info as a styled string, for color here.
     */
    public CharSequence getInfo(final int pendingColor, final int statsuesColor) {
        final int newInfoColor = createInfoColor(pendingColor, statsuesColor);
        if (m_infoStyled == null || m_infoColor != newInfoColor) {
            // Always formats with the short date-time format, and the cache is keyed only on
            // color, so new text appears only after update() clears m_infoStyled.
            m_infoStyled = styleInfo(createInfo(DateFormatHelper.S_DATETIME_SHORT), newInfoColor);
            m_infoColor = newInfoColor;
        }
        return m_infoStyled;
    }

    public CharSequence getSecondaryInfo() {
        return getState().getMessage();
    }


    public boolean isUpdating() {
        return m_isUpdating;
    }

    public String getMonth() {
        // Month and day are filled together on first use and cleared by update().
        if (m_month == null) {
            initMonthAndDay();
        }
        return m_month;
    }

    public String getDay() {
        if (m_day == null) {
            initMonthAndDay();
        }
        return m_day;
    }

    public String getDateTime() {
        if (m_dateTime == null) {
            // Computed once from m_date; update() resets it.
            m_dateTime = DateFormatHelper.dateTimeShortFormat(m_date);
        }
        return m_dateTime;
    }

    public IbKeyTransactionData(final TransactionData data, final IbKeyDdAccount account) {
        // The account is set before init because init builds the state from data.m_state.
        m_account = account;
        init(data);
    }


    /**
     * Used when restoring from a Parcel, where the state is supplied separately; m_account stays
     * null here.
     */
    public IbKeyTransactionData(final TransactionData data, final IbKeyTransactionState state) {
        init(data, state);
    }


    public final void init(final TransactionData data, final IbKeyTransactionState state) {
        m_transaction = data;
        m_state = state;
        // Merge rules: a null amount or currency keeps the old value, and a negative date keeps
        // the old date. For example, an old date of 1000 with an incoming -1 stays 1000.
        m_amount = data.m_amount != null ? data.m_amount : m_amount;
        m_currency = updateString(m_currency, data.m_currency);
        m_date = data.m_date >= 0 ? data.m_date : m_date;
        // Arrays.asList gives a fixed-size list. Only a state with a message becomes an expandable
        // child.
        m_children = m_state.getMessage() != null ? Arrays.asList(m_state) :
                Collections.emptyList();
        // Back-link so the state child can reach its parent item.
        m_state.setTransaction(this);
    }


    public final void init(final TransactionData data) {
        init(data, new IbKeyTransactionState(data.m_state));
    }

    public final int createAmountColor(final int plusTextColor, final int strikethroughTextColor) {
        // Cancelled and rejected items get the strikethrough color. Otherwise a non-negative
        // amount gets plusTextColor and a negative or NaN amount gets 0, which means no color
        // span.
        if (getTransactionStateType() == TransactionData.TransactionState.TransactionStateType.CANCELED ||
                getTransactionStateType() == TransactionData.TransactionState.TransactionStateType.REJECTED) {

            return strikethroughTextColor;
        }
        else {
            return m_amount >= 0 ? plusTextColor : 0;
        }
    }

    public final SpannableStringBuilder createAmount(final int newAmountColor) {
        // For example, 12.5f with "USD" gives "12.5 USD". The size span below covers exactly the
        // last 3 characters, shrinking them to 0.8.
        final SpannableStringBuilder stringBuilder = new SpannableStringBuilder().
                append(Float.toString(m_amount)).
                append(" ").
                append(m_currency);
        stringBuilder.setSpan(new RelativeSizeSpan(0.8f), stringBuilder.length() - m_currency.length(), stringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (getTransactionStateType() == TransactionData.TransactionState.TransactionStateType.CANCELED ||
                getTransactionStateType() == TransactionData.TransactionState.TransactionStateType.REJECTED) {
            // Strikethrough covers the whole text, amount and currency alike.
            stringBuilder.setSpan(new StrikethroughSpan(), 0, stringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // Zero is the "no color" marker from createAmountColor.
        if (newAmountColor != 0) {
            stringBuilder.setSpan(new ForegroundColorSpan(newAmountColor), 0, stringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return stringBuilder;
    }

    public final void initMonthAndDay() {
        // The month name is short and uses the app's current locale; the day is the 1-based day of
        // month as text.
        S_CALENDAR.setTimeInMillis(m_date);
        m_month = S_CALENDAR.getDisplayName(Calendar.MONTH, Calendar.SHORT, LanguageManager.getCurrentLocale());
        m_day = Integer.toString(S_CALENDAR.get(Calendar.DAY_OF_MONTH));
    }

    public final SpannableString colorizeText(final CharSequence text, final int color) {
        final SpannableString styled = new SpannableString(text);
        styled.setSpan(new ForegroundColorSpan(color), 0, styled.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return styled;
    }

    public CharSequence styleContent(final String raw, final int color) {
        // Only cancelled or rejected content is colored; otherwise the color argument is ignored
        // but still recorded by getContent.
        if (getTransactionStateType() == TransactionData.TransactionState.TransactionStateType.CANCELED ||
                getTransactionStateType() == TransactionData.TransactionState.TransactionStateType.REJECTED) {

           return colorizeText(raw, color);
        }
        return raw;
    }

    public CharSequence styleInfo(final String raw, final int color) {
        // Zero means return the plain string without a span.
        return color != 0 ? colorizeText(raw, color) : raw;
    }


    public final int createInfoColor(final int pendingColor, final int statsuesColor) {
        // PENDING and REJECTED use pendingColor, CANCELED uses statsuesColor, and every other
        // state yields 0, so the info stays plain.
        switch (getTransactionStateType()) {
            case PENDING:
            case REJECTED:
                return pendingColor;
            case CANCELED:
                return statsuesColor;

            case PROCESSED:
            case PROCESSING:
            case CONFIRMED:
            case AFFIRMED:
            default:
                return 0;
        }
    }

    public int compareDateTo(final IbKeyTransactionData other) {
        // Orders by date ascending; negate the result for newest-first.
        return Long.compare(getDate(), other.getDate());
    }

    public boolean hasAllData() {
        // True only after all three sentinels have been replaced by received values.
        return !Float.isNaN(m_amount) && m_currency != null && m_date != Long.MIN_VALUE;
    }


    public void setAccount(final IbKeyDdAccount account) {
        m_account = account;
    }

    public void setUpdating(final boolean isUpdating) {
        m_isUpdating = isUpdating;
    }

    public String updateString(final String oldVal, final String newVal) {
        return newVal != null ? newVal : oldVal;
    }

    public void update(final TransactionData data) {

        // Clears the updating mark and every cache, so the next getter call rebuilds from the new
        // data.
        m_isUpdating = false;

        m_amountStyled = null;
        m_contentStyled = null;
        m_infoStyled = null;

        m_month = null;
        m_day = null;
        m_dateTime = null;

        // Without an incoming state, the existing wrapper is reused and re-linked by init.
        if (data.m_state != null) {
            init(data);
        }
        else {
            init(data, m_state);
        }
    }


    /**
     * Parcelable copy of a transaction state, shown as a child item of its transaction.
     */
    public static class IbKeyTransactionState extends ExpandableAdapter.SimpleData implements IbKeyDdData, Parcelable {
        public static final Creator<IbKeyTransactionState> CREATOR = new Creator<IbKeyTransactionState>() {
            @Override
            public IbKeyTransactionState createFromParcel(final Parcel in) {
                return new IbKeyTransactionState(in);
            }

            @Override
            public IbKeyTransactionState[] newArray(int size) {
                return new IbKeyTransactionState[size];
            }
        };
        public final TransactionData.TransactionState m_state;
        public IbKeyTransactionData m_transaction;
        /**
         * Static, so the flag affects every state created afterwards. It gives message-less states
         * a placeholder message so they appear as children.
         */
        public static boolean m_simulateStateMessage;

        public IbKeyTransactionState(final TransactionData.TransactionState state) {
            if (m_simulateStateMessage && state.getMessage() == null) {
                m_state = new TransactionData.TransactionState(state.getType(),
                        "Simulated transaction sate (status) message.");
            }
            else {
                m_state = state;
            }
        }


        public IbKeyTransactionState(final Parcel in) {
            final TransactionData.TransactionState.TransactionStateType type =
                    TransactionData.TransactionState.TransactionStateType.values()[in.readInt()];
            final String message = in.readString();

            m_state = new TransactionData.TransactionState(type, message);
        }


        public TransactionData.TransactionState.TransactionStateType getTransactionStateType() {
            return m_state.getType();
        }

        public String getMessage() {
            return m_state.getMessage();
        }


        @Override
        public int getType() {
            // A fixed type 8 marks state children, distinct from the 1, 3 and 4 used for request
            // items.
            return 8;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            dest.writeInt(m_state.getType().ordinal());
            // The message may be null, and Parcel.writeString/readString carry null through.
            dest.writeString(m_state.getMessage());
        }

        public IbKeyTransactionData getTransaction() {
            return m_transaction;
        }

        /**
         * Called from init, so m_transaction is set once the owning item has been initialized.
         */
        public void setTransaction(final IbKeyTransactionData transaction) {
            m_transaction = transaction;
        }
    }

}
