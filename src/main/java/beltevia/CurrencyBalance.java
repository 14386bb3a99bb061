/*
 * Holds one currency's cash balance parsed from FIX position tokens. create(ArrayList) scans the
 * tokens, then builds the object through create(String), which takes the shared Currency from
 * CurrencyDataHolder, and fills it with setCashPositionData. Equality and hashing use only the
 * currency name, so two balances of the same currency match whatever their amounts; ordering
 * defers to Currency.compareTo.
 */
package beltevia;

import com.connection.util.BaseUtils;

import java.util.Collection;
import java.util.Objects;

import messages.FixToken;
import messages.tags.FixTags;

import utils.ArrayList;
import utils.S;

public class CurrencyBalance implements Comparable<CurrencyBalance> {
    public Currency m_currency;
    public double m_balance;
    public String m_cashPositionFlag;
    public boolean m_base;

    public String currencyName() {
        return m_currency.currencyName();
    }

    public String currencyLongName() {
        return m_currency.currencyLongName();
    }

    /**
     * True only when the flag is exactly "1".
     */
    public boolean isNonSupported() {
        return BaseUtils.equals("1", m_cashPositionFlag);
    }

    public CurrencyBalance(Currency currency) {
        m_currency = currency;
    }

    /**
     * A null balance is stored as 0, so hasBalance() then reports false.
     */
    public void setCashPositionData(Double balance, String cashPositionFlag, boolean base) {
        m_balance = balance == null ? 0 : balance;
        m_cashPositionFlag = cashPositionFlag;
        m_base = base;
    }

    /**
     * Copies only the amount; the flag and base marker stay as they were, and a null argument
     * changes nothing.
     */
    public void updateWith(CurrencyBalance newer) {
        if (newer != null) m_balance = newer.balance();
    }

    @Override public int compareTo(CurrencyBalance o) {
        return m_currency.compareTo(o.currency());
    }

    @Override public String toString() {
        return "Currency{" +
                "m_currencyName='" + m_currency.currencyName() + '\'' +
                ", m_balance=" + m_balance +
                ", m_cashPositionFlag='" + m_cashPositionFlag + '\'' +
                '}';
    }

    /**
     * Balances are equal when both currency names match, or when both names are null; amounts and
     * flags are ignored.
     */
    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        String ours = currencyName();
        String theirs = ((CurrencyBalance) o).currencyName();

        return (ours != null && theirs != null)
                ? ours.equals(theirs)
                : (ours == null && theirs == null);
    }

    @Override public int hashCode() {
        return Objects.hash( m_currency.currencyName() );
    }

    /**
     * Linear scan that returns the first balance whose currency name matches, or null when none
     * does.
     */
    public static CurrencyBalance getByName(final String name, final Collection<CurrencyBalance> currencies) {
        for (CurrencyBalance m_currency : currencies) {
            if (BaseUtils.equals(name, m_currency.currencyName())) return m_currency;
        }

        return null;
    }

    public static CurrencyBalance create(final ArrayList cashPositionsData) {
        String currencyName = null;
        String balanceStr = null;
        String baseStr = null;
        String cashPositionFlag = null;

        // A later token with the same tag overwrites an earlier one; tags not listed here are
        // skipped.
        for (int i = 0; i < cashPositionsData.size(); i++) {
            final FixToken token = (FixToken) cashPositionsData.get(i);

            if (FixTags.SYMBOL.fixId() == token.tag()) {
                currencyName = token.getString();
            } else if (FixTags.MARKET_VALUE.fixId() == token.tag()) {
                balanceStr = token.getString();
            } else if (FixTags.CASH_POSITION_FLAG.fixId() == token.tag()) {
                cashPositionFlag = token.getString();
            } else if (FixTags.POSITION_PROPERTY.fixId() == token.tag()) {
                baseStr = token.getString();
            }
        }

        // Symbol and market value are required, while the flag and position property may be
        // absent. For example, SYMBOL "EUR" with MARKET_VALUE "12.5" gives a balance of 12.5, base
        // false and a null flag.
        if(currencyName == null || balanceStr == null) {
            S.err("Received incomplete cash balance: " + cashPositionsData);
        } else {
            try {
                final Double balance = Double.parseDouble(balanceStr);
                // "B" marks the base currency position
                final boolean base = "B".equals(baseStr);
                CurrencyBalance currency = create(currencyName);
                currency.setCashPositionData(balance, cashPositionFlag, base);
                return currency;
            } catch (NumberFormatException e) {
                // A value such as "abc" lands here and also ends in a null result.
                S.err("Malformed balance. Must be double: " + balanceStr);
            }
        }

        return null;
    }

    /**
     * Each call makes a new balance, but the same name always yields the shared Currency object
     * from the holder.
     */
    public static CurrencyBalance create(String currencyName) {
        final Currency currency = CurrencyDataHolder.getOrCreateCurrency(currencyName);
        return new CurrencyBalance(currency);
    }

    public double balance() {
        return m_balance;
    }

    public Currency currency() {
        return m_currency;
    }

    /**
     * Any non-zero amount counts, including a negative one.
     */
    public boolean hasBalance() {
        return m_balance != 0;
    }

    public boolean hasPositiveBalance() {
        return m_balance > 0;
    }

    public boolean isBase() {
        return m_base;
    }
}
