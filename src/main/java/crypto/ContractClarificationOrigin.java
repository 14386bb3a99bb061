package crypto;

/**
 * Where a contract clarification is asked for: sent with the request and part of the cache key.
 */
public enum ContractClarificationOrigin {
    CONTRACT("contract"),
    ORDER("order"),
    POSITION("position");

    private final String m_origin;

    ContractClarificationOrigin(String origin) {
        m_origin = origin;
    }

    public String origin() {
        return m_origin;
    }
}
