package mktdata;

/**
 * The fund exchange types that market data field 616 (MktDataField.FUND_EXCHANGE_TYPE) carries; the
 * code is the value that Record.fundExchangeType() holds.
 */
public enum FundExchangeType {
    NATIVE_US_FUND("NATIVE_US_FUND");

    private final String m_code;

    FundExchangeType(String code) {
        m_code = code;
    }

    public String code() {
        return m_code;
    }
}
