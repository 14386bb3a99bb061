/*
 * Base for connection wrappers; instances come from a static factory, and each wrapper carries a
 * telemetry flag.
 */
package connect;

import com.connection.connect.ConnectionParams;
import com.connection.connect.ConnectionWrapper;

public abstract class BaseConnectionWrapper extends ConnectionWrapper {

    public static IConnectionFactory s_factory;

    /**
     * s_factory stays null until setFactory runs, so the factory must be set before any call here.
     */
    public static BaseConnectionWrapper instance(ConnectionParams params) {
        return s_factory.instance(params);
    }

    public static void setFactory(IConnectionFactory factory) {
        s_factory = factory;
    }

    public interface IConnectionFactory {
        BaseConnectionWrapper instance(ConnectionParams connectionParams);
    }

    /**
     * Set by Connection from its own constructor argument when it creates the wrapper.
     */
    public boolean m_sendTelemetry;

    public BaseConnectionWrapper(ConnectionParams params) {
        super(params);
    }

    public void sendTelemetry(boolean value) {
        m_sendTelemetry = value;
    }

    public boolean sendTelemetry() {
        return m_sendTelemetry;
    }

}
