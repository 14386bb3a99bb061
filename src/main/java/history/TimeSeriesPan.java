package history;

/**
 * Pan direction of a chart request. Each constant carries the key that TimeSeriesQueryMessage
 * sends in the DIRECTION tag; the static isPan treats null as no pan.
 */
public enum TimeSeriesPan {
    NONE(0), FORWARD(1), BACKWARD(-1);
    private final int m_directionKey;

    TimeSeriesPan(final int directionKey) {
        m_directionKey = directionKey;
    }

    public int directionKey() {
        return m_directionKey;
    }

    public boolean isBackward() {
        return this == BACKWARD;
    }

    public boolean isPan() {
        return this != NONE;
    }

    public static boolean isPan(final TimeSeriesPan pan) {
        return pan != null && pan.isPan();
    }

}
