package history;

/**
 * The screen part that asks for a time series; sent with the request (tag time_series_source_widget).
 */
public enum SourceWidget {
    QUOTE_DETAILS(1),
    EXPANDED_ROW(2);

    private final int m_reqId;

    SourceWidget(int reqId) {
        m_reqId = reqId;
    }

    public int reqId() {
        return m_reqId;
    }
}
