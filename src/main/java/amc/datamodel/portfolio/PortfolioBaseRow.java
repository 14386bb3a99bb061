/*
 * Portfolio row whose accessors all delegate to a PositionData, so rows sharing one PositionData
 * see the same position. The Position constructor stores the position in this row's own
 * PositionData. The PositionData constructor adopts the given instance directly rather than
 * copying it. Cash, cash header and metals header checks are false when there is no position, and
 * the expander keys come from the PositionData's conidEx.
 */
package amc.datamodel.portfolio;

import contract.ConidEx;
import contract.SecType;

import portfolio.Position;
import portfolio.PositionData;

public abstract class PortfolioBaseRow extends CommonPortfolioRow {

     /**
      * The initializer runs before either constructor body, so the PositionData constructor
      * discards this fresh instance.
      */
     public  PositionData m_positionData = new PositionData();

    public PortfolioBaseRow(Position p) {
        m_positionData.position(p);
    }

    public PortfolioBaseRow(PositionData pairedPositionData) {
        m_positionData = pairedPositionData;
    }

    @Override public SecType secType() {
        return m_positionData.secType();
    }

    @Override public Position position() {
        return m_positionData.position();
    }

    @Override public boolean isCashRow() {
        return m_positionData.position() != null && m_positionData.position().isCash();
    }

    public boolean isCashHeaderRow() {
        return m_positionData.position() != null && m_positionData.position().isCashHeaderRow();
    }

    public boolean isMetalsHeaderRow() {
        return m_positionData.position() != null && m_positionData.position().isMetalsHeaderRow();
    }

    /**
     * Replaces the position inside the shared PositionData, which changes it for any other row
     * holding the same instance.
     */
    public void position(Position p) {
        m_positionData.position(p);
    }

    @Override public ConidEx expanderSubscriptionKey() {
        return m_positionData.conidEx();
    }

    @Override public String expanderSubscriptionKeyString() {
        // Null when the PositionData has no conidEx.
        return m_positionData.conidEx() == null ? null : m_positionData.conidEx().conIdExchange();
    }

    @Override public String getExchangeOrListingExchange() {
        return m_positionData.getExchangeOrListingExchange();
    }

    @Override public String getSymbolStr() {
        return m_positionData.getSymbolStr();
    }    
    
    @Override public String extPosHolder() {
        return m_positionData.extPosHolder();
    }

    @Override public String directedExchange() {
        return m_positionData.directedExchange();
    }

    public PositionData positionData() {
        return m_positionData;
    }

}
