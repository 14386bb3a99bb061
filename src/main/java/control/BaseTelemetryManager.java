/*
 * Common telemetry support: a single shared executor running on one minimum-priority thread,
 * access to the Control singleton, a check that the connection is up and logged in before sending,
 * and a builder for the window-close interrupt message in JSON.
 */
package control;

import com.connection.dumper.ThreadDumpable;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import lombok.SneakyThrows;

import org.json.JSONObject;

/**
 * This class contains the common functionality of telemetry module
 */
public abstract class BaseTelemetryManager {

    /**
     * Static and single-threaded, so telemetry tasks from every subclass run one at a time in the
     * order they were submitted.
     */
    final static public ScheduledExecutorService s_lowPrioExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new ThreadDumpable(r, "TelemetryManager");
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
    });

    public static Control control() {
        return Control.instance();
    }

    public static void execute(Runnable runnable) {
        s_lowPrioExecutor.execute(runnable);
    }

    public boolean isReadyToSendIntoAuthChannel() {
        final Control control = control();
        return control.isConnected() && control.isLoggedIn();
    }

    /**
     * SneakyThrows lets any checked exception from JSONObject.put escape without a throws clause.
     */
    @SneakyThrows
    public static JSONObject composeCloseWindowMessage(String connectionId) {
        return new JSONObject()
                .put("a", "process_interrupt")
                .put("c", connectionId)
                .put("reason", "WindowClose");
    }
}
