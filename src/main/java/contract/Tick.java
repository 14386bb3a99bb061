package contract;

/**
 * Provides basic tick directions and logic depending on a given tick direction.
 */
public enum Tick {
    /**
     * NONE is the only direction built with decorate false, because the no-arg constructor
     * defaults to true.
     */
    UP, DOWN, NONE(false);

    private final boolean m_decorate;

    private Tick() {
        this(true);
    }

    private Tick(final boolean decorate) {
        m_decorate = decorate;
    }

    /**
     * Only the sign matters: 5 gives UP, -3 gives DOWN, and 0 gives NONE.
     */
    public static Tick tickByDirection(final int direction) {
        return direction == 0 ? Tick.NONE : direction > 0 ? Tick.UP : Tick.DOWN;
    }

    public boolean decorate() {
        return m_decorate;
    }

    public boolean up() {
        return this == UP;
    }
}
