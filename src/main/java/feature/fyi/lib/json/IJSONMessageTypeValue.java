package feature.fyi.lib.json;

/**
 * A message type that has both a FIX-style int and a JSON string form.
 */
public interface IJSONMessageTypeValue {

    /**
     * map to equivalent java fixed int constants for interaction with peers
     * speaking "FIX like" protocols
     */
    int fixValue();

    /**
     * value used for message type encoding...
     */
    String jsonValue();

}
