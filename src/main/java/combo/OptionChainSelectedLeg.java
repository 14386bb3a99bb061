/*
 * Wraps one chosen chain row with its right, expiry and quantity, and derives a signed premium
 * from them. The buy or sell side is stored on the shared OptionChainLegData rather than here. The
 * premium is the price multiplied by the quantity and by the leg multiplier. The price is taken as
 * positive for a buy and negative for a sell. Missing price or multiplier data raises
 * InvalidDataException, and unparseable text raises NumberFormatException carrying the raw value.
 */
package combo;

import com.connection.util.BaseUtils;

import contract.Right;

import control.Side;

import lang.CL;

import messages.InvalidDataException;

import utils.NumberUtils;

/**
 * Keeps user inputs and the derived values, such as premium. Also the helper values appropriate for display,
 * such as expiryToDisplay
 */
public final class OptionChainSelectedLeg {
    /**
     * Any text up to and including the first occurrence of this character is dropped before
     * parsing a price. The field is static and not final.
     */
    public static char PRICE_PREFIX = 'C';
    public final OptionChainLegData m_legData;
    public final Right m_right;
    public final String m_expiry;
    public int m_quantity;

    public String expiry() {
        return m_expiry;
    }

    public OptionChainLegData legData() {
        return m_legData;
    }

    public int quantity() {
        return m_quantity;
    }

    public void quantity(int quantity) {
        m_quantity = quantity;
    }

    public Right right() {
        return m_right;
    }

    public String rightToDisplay() { return m_legData.isStockLeg() ? CL.get( CL.STK) : right().name(); }

    public String expiryToDisplay() { return m_legData.isStockLeg() ? "" : expiry(); }

    public char side() { return selectedSide().code(); }

    public boolean isBuy() { return selectedSide().isBuySide(); }

    public int defaultSize() { return m_legData.isStockLeg() ? 100 : 1; }

    /**
     * Returns NO_SIDE when the leg data is null or its side was never set.
     */
    public final Side selectedSide() {
        Side val = m_legData != null ? m_legData.selectedSide() : null;
        return val == null ? Side.NO_SIDE : val;
    }

    public double multiplier() throws InvalidDataException {
        String multiplier = m_legData.legMultiplier();
        if (BaseUtils.isNull(multiplier)) {
            throw new InvalidDataException("No multiplier information");
        }

        try {
            return NumberUtils.parseNumber(multiplier);
        } catch (NumberFormatException e) {
            throw new NumberFormatException("Unknown multiplier format:" + multiplier);
        }
    }

    /**
     * For example, a buy whose ask is "C1.25" finds the prefix at index 0 and parses "1.25",
     * giving 1.25. A sell with bid "2.0" and no prefix gives -2.0.
     */
    public double price() throws InvalidDataException {
        boolean isBuy = isBuy();
        String price = isBuy ? m_legData.ask() : m_legData.bid();
        if (BaseUtils.isNull(price)) {
            price = m_legData.last();
        }

        if (BaseUtils.isNull(price)) {
            throw new InvalidDataException("No price information");
        }

        // the number follows the price prefix, if there is one
        int start = price.indexOf(PRICE_PREFIX);
        String number = start >= 0 ? price.substring( start + 1) : price;

        try {
            double d = NumberUtils.parseNumber(number);
            return isBuy ? d : -d;
        } catch (NumberFormatException e) {
            throw new NumberFormatException("Unknown price format:" + price);
        }
    }

    /**
     * The side is written to the shared leg data, so every wrapper of the same row sees it.
     */
    public void side(char side) { m_legData.selectedSide( Side.get( side)); }

    public OptionChainSelectedLeg( OptionChainLegData legData, Right right, String expiry) {
        m_legData = legData;
        m_right = right;
        m_expiry = expiry;
        // defaultSize reads m_legData, so the leg data must be assigned before this line.
        m_quantity = defaultSize();
        // Any side already stored on the shared row is replaced with BUY_SIDE.
        legData.selectedSide( Side.BUY_SIDE);
    }

    @Override
    public String toString() {
        return "OptionChainSelectedLeg[" +
                "expiry=" + m_expiry +
                ", quantity=" + m_quantity +
                ", right=" + m_right +
                ", legData=" + m_legData +
                "]";
    }

    /**
     * For example, a buy price of 1.25 with quantity 2 and multiplier 100 gives 250, and the same
     * values as a sell give -250.
     */
    public double premium() throws InvalidDataException { return  price() * m_quantity * multiplier(); }
}
