/*
 * Builds the description of one combo leg from a tag map. The base class reads the common contract
 * fields, and this class adds the strike, leg conidex, company name, leg multiplier and a market
 * data snapshot, all from the same map.
 */
package combo;

import contract.ContractDescription;
import contract.SecType;

import messages.MapIntToString;
import messages.tags.FixTags;

/**
 * Contract description of a single combo leg, with its snapshot market data.
 */
public class LegContractDescription extends ContractDescription {
    public final String m_strike;
    public final String m_legConidex;
    public final String m_companyName;
    public final String m_legMultiplier;
    public final LegSnapshotData m_snapshotData;

    public LegContractDescription(MapIntToString data) {
        super( data);
        m_strike = FixTags.STRIKE.fromStream( data);
        m_legConidex = FixTags.LEG_CONIDEX.fromStream( data);
        m_companyName = FixTags.COMPANY_NAME.fromStream( data);
        m_legMultiplier = FixTags.LEG_MULTIPLIER.fromStream( data);
        // The snapshot reads the same map, so the leg's identity and its prices come from one
        // group of tags.
        m_snapshotData = new LegSnapshotData( data);
    }

    @Override
    public String toString() {
        // Fields that are null are left out of the output. The conid is shown only when positive.
        // The security type is shown only when present and supported by SecType.isSupported.
        return "LegContractDescription[" +
                (m_legConidex == null ? "" : "legConidex=" + m_legConidex) +
                (m_companyName == null ? "" : ", companyName=" + m_companyName) +
                (m_strike == null ? "" : ", strike=" + m_strike) +
                (m_legMultiplier == null ? "" : ", legMultiplier=" + m_legMultiplier) +
                (conid() <= 0 ? "" : ", conid=" + conid()) +
                (description1() == null ? "" : ", description1=" + description1()) +
                (description2() == null ? "" : ", description2=" + description2()) +
                (listingExchange() == null ? "" : ", listingExchange=" + listingExchange()) +
                (marketDataAvailability() == null ? "" : ", marketDataAvailability=" + marketDataAvailability()) +
                (secType() == null || !SecType.isSupported( secType())	? "" : ", secType=" + secType().toString()) +
                (symbol() == null ? "" : ", symbol=" + symbol()) +
                "]";
    }

    public String getLegConidex() {
        return m_legConidex;
    }

    public String getLegMultiplier() {
        return m_legMultiplier;
    }

    public LegSnapshotData getSnapshotData() {
        return m_snapshotData;
    }

    public String getStrike() {
        return m_strike;
    }
}
