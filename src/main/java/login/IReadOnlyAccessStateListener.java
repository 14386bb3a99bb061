package login;

/**
 * Notified when read-only access changes; both the active state and the user setting are reported
 * together.
 */
public interface IReadOnlyAccessStateListener {
    /**
     * @param active is a current active state of the client read-only access
     * @param enabled is a flag set by user
     */
    void onStateChanged(boolean active, boolean enabled);
}
