/*
 * Variant of ContractDetails4FundamentalsWebappFragment that only changes the name used for
 * logging.
 */
package com.lannelor.activity.contractdetails4.section;

public final class ContractDetails4FundamentalsFundMetricsWebappFragment extends ContractDetails4FundamentalsWebappFragment {
    @Override
    public String loggerName() {
        return "ContractDetails4FundamentalsFundMetricsWebappFragment";
    }
}
