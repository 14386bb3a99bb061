/*
 * Callbacks for config key updates and removals, plus a UI-thread preference.
 */
package control;

public interface IConfigListener {

    boolean invokeInUiThread();

    void afterUpdate(String key, Object value);

    default void beforeRemove(String key) {
    }
}
