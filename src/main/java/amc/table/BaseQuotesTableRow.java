/*
 * Base for quote rows that pair a fixed QuotePersistentItem with a live AbstractRecord, which is
 * set afterwards through record(AbstractRecord). Display text is derived from the quote item
 * according to security type. The description with its exchange suffix and the chart parameters
 * are cached after they are first computed. Whether a row can expand depends on the build type and
 * the record's chart restriction.
 */
package amc.table;

import amc.persistent.QuotePersistentItem;

import com.connection.util.BaseUtils;

import contract.ConidEx;
import contract.SecType;

import control.AbstractRecord;
import control.AllowedFeatures;
import control.Control;

import ui.table.CtExpanderChartParams;

public abstract class BaseQuotesTableRow extends NonActionableTableRow implements IRecordBasedRow {
    public CtExpanderChartParams    m_chartParams;
    public AbstractRecord           m_record;
    /**
     * Cache filled by getDescriptionForQuotes; once it is set, it is returned unchanged.
     */
    public String                   m_descriptionAndExchange;

    public final QuotePersistentItem m_quoteItem;

    @Override
    public boolean couldBeExpanded() {
        // Impact builds and rows without a record never expand. Otherwise restrictChart decides:
        // false gives true, true gives false, and null falls back to the base rule, which rejects
        // combo rows.
        if (!AllowedFeatures.impactBuild() && m_record != null) {
            Boolean restrictChart = m_record.restrictChart();
            if (restrictChart == null) {
                return super.couldBeExpanded();
            }
            return !restrictChart;
        }
        return false;
    }

    /**
     * A row is selectable exactly when it has a quote item.
     */
    public boolean selectable() {
        return quoteItem() != null;
    }

    @Override
    public boolean containsComboLegs() {
        ConidEx conidEx = m_quoteItem != null ? m_quoteItem.conidEx() : null;
        return conidEx != null && conidEx.isCombo();
    }

    public BaseQuotesTableRow(QuotePersistentItem quoteItem) {
        m_quoteItem = quoteItem;
    }

    public String getSymbolString() { return m_quoteItem.getSymbolString(); }
    public String getSymbolString(boolean addSecType) { return m_quoteItem.getSymbolString(addSecType); }

    /**
     * Order of choice: combos use description3, company-name types use companyName, and other rows
     * use description2, falling back to description1 when description2 fails isNotNull.
     */
    public String getDescription() {
        String secType = m_quoteItem.secType();

        if (containsComboLegs())            return m_quoteItem.description3();
        if (requiredCompany(secType) )      return m_quoteItem.companyName();

        String description = m_quoteItem.description2();

        if (!BaseUtils.isNotNull(description))
            description = m_quoteItem.description1();

        return description;
    }

    /**
     * FUT counts only while futures disambiguation is off; STK, CASH, IND and CRYPTO count
     * regardless.
     */
    public static boolean requiredCompany(String secType) {
        return          SecType.STK.keyEquals(secType) ||
                (       SecType.FUT.keyEquals(secType) && !Control.instance().allowedFeatures().allowFuturesDisambiguation()) ||
                        SecType.CASH.keyEquals(secType) ||
                        SecType.IND.keyEquals(secType) ||
                        SecType.CRYPTO.keyEquals(secType);
    }

    /**
     * Unlike getDescription, company-name types get null here, and other rows may get an exchange
     * suffix.
     */
    public String getDescriptionForQuotes() {
        String secType = m_quoteItem.secType();

        if (containsComboLegs())            return m_quoteItem.description3();
        if (requiredCompany(secType))       return null;
        if (!BaseUtils.isNull(m_descriptionAndExchange)) return m_descriptionAndExchange;

        String description = m_quoteItem.description2();

        if (BaseUtils.isNull(description))
            description = m_quoteItem.description1();

        if (BaseUtils.isNull(description)) return description;

        String listingExchangeOrExchange = m_quoteItem.getExchangeOrListingExchange(false);
        if (BaseUtils.isNull(listingExchangeOrExchange))                  return description;
        if (!Control.instance().allowedFeatures().allowFuturesDisambiguation()) return description;

        // Example: description "ABC Mar" with exchange "X" becomes "ABC Mar@X"; a description
        // already ending in "X" is kept as is.
        if (!description.endsWith(listingExchangeOrExchange) )
            description += '@' + listingExchangeOrExchange;
        // The cache is reached only when a description and an exchange exist and disambiguation is
        // on. The earlier returns store nothing, so those cases are recomputed on each call.
        m_descriptionAndExchange = description;

        return m_descriptionAndExchange;
    }

    @Override
    public CtExpanderChartParams chartParams() {
        // Once built, the value is reused; while the quote item is missing or uninitialized it
        // stays null and is tried again on the next call.
        if (m_chartParams != null) return m_chartParams;

        QuotePersistentItem quoteItem = quoteItem();
        if (quoteItem != null && quoteItem.isInitialized()) {
            AbstractRecord record = record();
            m_chartParams = new CtExpanderChartParams(
                    record != null ? record.getChartCapabilities() : null
                    , quoteItem.secType());
        }

        return m_chartParams;
    }

    /**
     * ScannerQuoteRow overrides this to return true.
     */
    public boolean forceAcceptDelayedData() { return false; }

    @Override
    public AbstractRecord getRecordForSorting() {
        return m_record;
    }

    public QuotePersistentItem quoteItem() { return m_quoteItem; }

    @Override
    public AbstractRecord record()                 { return m_record; }
    public void           record(AbstractRecord r) { m_record = r; }
}
