/*
 * Turns one scanner result record into a quote table row. The static factory builds a
 * QuotePersistentItem from the record and its contract details, and that item becomes the row's
 * fixed quote item. The constructor then stores the record itself, so the row can be matched to
 * later record changes and its chart capabilities can be read.
 */
package amc.scanner;

import amc.persistent.QuotePersistentItem;
import amc.table.BaseQuotesTableRow;

import contract.ConidEx;
import contract.ContractDetails;

import scanner.ScannerRecord;

public class ScannerQuoteRow extends BaseQuotesTableRow {
    public ScannerQuoteRow( ScannerRecord record ) {
        super( createQuote( record ) );
        // The record is set after the super call because the quote item must exist first;
        // ScannerQuotesLogic later finds this row by comparing record() to a changed record by
        // identity.
        record( record );
    }

    public static QuotePersistentItem createQuote( ScannerRecord record ) {
        ContractDetails cd = record.contractDetails();

        return new QuotePersistentItem.Builder(record.conidExchObj())
                .underlying              (cd.underlying())
                .companyName             (cd.companyName())
                .secType                 (record.secType())
                .chartPeriods            (record.availChartPeriods())
                .symbol                  (cd.underlying())
                .description             (
                        record.contractDescription1(),
                        record.contractDescription2(),
                        record.contractDescription3(),
                        record.contractDescription4())
                .listingExch             (cd.listingExchange())
                .availableComboTypes     (record.availComboTypes())
                .build();
    }

    @Override
    public ConidEx expanderSubscriptionKey() {
        QuotePersistentItem item = quoteItem();
        // Gives null while the quote item is missing or not yet initialized, so no key is offered
        // for a half-built contract.
        return (item != null && item.isInitialized()) ? item.conidEx() : null;
    }

    @Override
    public String expanderSubscriptionKeyString() {
        ConidEx conidEx = expanderSubscriptionKey();
        // An empty string rather than null means "no key" here; the base row's default returns
        // null.
        return (conidEx != null) ? conidEx.conIdExchange() : "";
    }

    @Override
    public boolean forceAcceptDelayedData() {
        // Scanner rows accept delayed data, unlike the base quote row default of false.
        return true;
    }
}
