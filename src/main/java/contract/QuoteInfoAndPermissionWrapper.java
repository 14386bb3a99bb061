/*
 * Sorts a semicolon-separated list of public values into five categories, using the shared
 * QuoteInfoPermissionDescriptor instance to classify each entry. Each entry is tested against the
 * categories in a fixed order and stored in the first one it matches. Entries that match none are
 * dropped, and a category with no entry stays null. Equality compares all five stored values.
 */
package contract;

import com.lannelor.shared.activity.contractdetails.QuoteInfoPermissionDescriptor;

import java.util.Objects;

public class QuoteInfoAndPermissionWrapper {

    public String m_tradingPermission;
    public String m_marketData;
    public String m_marginInformation;
    public String m_shortability;
    public String m_contractClarification;

    public QuoteInfoAndPermissionWrapper(String publicValuesString) {
        final String[] publicValues = publicValuesString.split(";");
        final QuoteInfoPermissionDescriptor qriDescriptor = QuoteInfoPermissionDescriptor.getInstance();

        // A later entry of the same category overwrites an earlier one, so "p1;p2", where both are
        // trading permissions, keeps p2.
        for (String s : publicValues) {
            // The if-else order settles overlaps: an entry that would match both trading
            // permission and market data is stored only in m_tradingPermission.
            if (qriDescriptor.isTradingPermission(s)) {
                m_tradingPermission = s;
            } else if (qriDescriptor.isMarketData(s)) {
                m_marketData = s;
            } else if (qriDescriptor.isShortAvailability(s)) {
                m_shortability = s;
            } else if(qriDescriptor.isMarginInfo(s)) {
                m_marginInformation = s;
            } else if(qriDescriptor.isContractClarification(s)) {
                m_contractClarification = s;
            }
        }
    }

    public String contractClarification() {
        return m_contractClarification;
    }

    public String marginInformation() {
        return m_marginInformation;
    }

    public String marketData() {
        return m_marketData;
    }

    public String shortability() {
        return m_shortability;
    }

    public String tradingPermission() {
        return m_tradingPermission;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        QuoteInfoAndPermissionWrapper that = (QuoteInfoAndPermissionWrapper) o;
        return  Objects.equals(m_tradingPermission, that.m_tradingPermission) &&
                Objects.equals(m_marketData, that.m_marketData) &&
                Objects.equals(m_marginInformation, that.m_marginInformation) &&
                Objects.equals(m_shortability, that.m_shortability) &&
                Objects.equals(m_contractClarification, that.m_contractClarification);
    }

}
