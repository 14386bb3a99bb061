/*
 * Portfolio table row that derives its description, exchange display, FIX field values and expand
 * and click rules from the row's Position; subclasses supply position(), secType() and
 * isCashRow().
 */
package amc.datamodel.portfolio;

import amc.table.BaseQuotesTableRow;
import amc.table.BaseTableRow;

import android.content.Context;

import com.lannelor.shared.columnchooser.FixFieldDataProviderParams;
import com.lannelor.shared.interfaces.IFixFieldDataProvider;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import contract.SecType;

import control.AbstractRecord;
import control.Control;
import control.SharedAbstractRecordData;

import portfolio.IPortfolioRow;
import portfolio.Position;

public abstract class CommonPortfolioRow extends BaseTableRow implements IPortfolioRow, IFixFieldDataProvider {
    
    public String m_descriptionAndExchange;

    /**
     * A built "description@exchange" string is cached and returned from then on; the cache is
     * never cleared here. When futures disambiguation is off, the sec type is null or it needs a
     * company name, contractDescription2 is returned as is, with no fallback. Otherwise
     * contractDescription is used when contractDescription2 is empty. The exchange is the directed
     * exchange if set, or else the exchange or listing exchange, so "ES Mar" at "CME" gives "ES
     * Mar@CME". CASH rows and rows without an exchange get the bare description, which is not
     * cached.
     */
    @Override
    public String getDescription() {
        if (!BaseUtils.isNull(m_descriptionAndExchange)) {
            return m_descriptionAndExchange;
        }
        SecType secType = secType();
        Position p = position();
        if (p == null) {
            return null;
        }
        boolean complexFutureName = Control.instance().allowedFeatures().allowFuturesDisambiguation() 
                && secType != null && !BaseQuotesTableRow.requiredCompany(secType.key());
        if (!complexFutureName) {
            return p.contractDescription2();
        }
        String description = p.contractDescription2();
        if (BaseUtils.isNull(description)) {
            description = p.contractDescription();
        }
        if (BaseUtils.isNull(description)) {
            return description;
        }
        String exchange = secType == SecType.CASH ? "" :  (BaseUtils.isNull(p.directedExchange()) ? SharedAbstractRecordData.getExchangeOrListingExchange(p.exch(), p.listingExchange()) : p.directedExchange());
        if (BaseUtils.isNull(exchange)) {
            return description;
        }
        m_descriptionAndExchange = description + "@" + exchange;
        return m_descriptionAndExchange;
    }

    @Override
    public CharSequence getExchangeForDisplay(Context context) {
        Position  p = position();

        
        if (p != null) {
            return BaseUIUtil.getExchangeForDisplay(context, p);
        }
        // Without a position, the display helper is still called, with every argument null.
        return  BaseUIUtil.getExchangeForDisplay(context, (SecType) null, (String)null, (String)null, (String)null);
    }

    @Override
    public String getFixValue(int fix, FixFieldDataProviderParams params) {
        // The position's own string value comes first; only an empty result falls back to the
        // record's value for the FIX tag, and a null position gives null.
        Position p = position();
        String res = p != null ? p.getStringValue(fix) : null;
        if (BaseUtils.isNull(res) && p != null) {
            AbstractRecord r = p.record();
            if (r != null) {
                res = r.getValueByFixTag(fix);
            }
        }
        return res;
    }

    @Override
    public boolean couldBeExpanded() {
        // Funds, cash rows, total cash positions and cash header rows never expand.
        return super.couldBeExpanded() && !SecType.isFund(secType())
                && (Control.instance().allowedFeatures().allowBelteVia() || !isCashRow())
                && (position() == null || (!position().isTotalCashPosition() && !position().isCashHeaderRow()))
                && !isCashRow();
    }
    
    /**
     * True means the click is blocked: a null row, cash rows when the feature is off, total cash
     * or cash header positions, cash rows already expanded, and non-cash rows whose sec type is
     * unknown.
     */
    public static boolean restrictClickOnRow(CommonPortfolioRow r) {
        return r == null 
        || (!Control.instance().allowedFeatures().allowBelteVia() && r.isCashRow())
        ||  (r.position() != null &&  ( r.position().isTotalCashPosition() || r.position().isCashHeaderRow())) 
        || (r.isCashRow() && r.expanded())
        || (  !r.isCashRow() && r.position() != null && SecType.isUnknown(r.position().secType()));
    }

    
}
