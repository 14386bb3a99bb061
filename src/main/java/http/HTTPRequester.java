package http;

import com.connection.dumper.ThreadDumpable;
import com.connection.util.ILog;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import utils.ICallback;
import utils.NamedLogger;
import utils.S;

/**
 * Sends configured HTTP requests to server and handles results of its processing.
 * Designed to manage basic flow of request and errors handling.
 * Manages {@link #m_callBacks} for consumers to return state of their requests.
 * Manages basic errors therefore maintains counter for authorisation error attempts {@link #m_authReqAttempts}
 * Manages life cycle of network tasks {@link #m_activeTasks}
 */
public class HTTPRequester {
    public static final HTTPRequester s_instance = new HTTPRequester();
    /**
     * Three low-priority threads run all tasks, so a task sleeping between reconnects holds one of
     * them.
     */
    public final ExecutorService m_executorService = Executors.newFixedThreadPool(3, runnable -> {
        final Thread thread = new ThreadDumpable(runnable, "HTTP Requester");
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
    });
    public final Map<String, Integer> m_authReqAttempts = new ConcurrentHashMap<>();
    public final Map<String, List<ICallback>> m_callBacks = new ConcurrentHashMap<>();
    public final ILog m_logger = new NamedLogger(getClass().getSimpleName());
    public final Set<BaseHTTPRequestTask> m_activeTasks = new CopyOnWriteArraySet<>();

    /**
     * Make request to server.
     *
     * @param task request configuration to pass onto server
     * @param callback receives the result of the request
     */
    public void sendRequest(BaseHTTPRequestTask task, ICallback callback) {
        String key = task.key();
        // Tasks with an equal key share one callback list, so callers of a request already pending
        // are notified together with the first; the same callback is added only once.
        m_callBacks.compute(key, (k, callbacks) -> {
            if (callbacks == null) {
                callbacks = new CopyOnWriteArrayList<>();
            }
            if (!callbacks.contains(callback)) {
                callbacks.add(callback);
            }
            return callbacks;
        });

        // The task is queued even when one with the same key is already running, so both may
        // notify the shared list; the first notification removes it and the second finds no
        // callbacks.
        sendRequest(task);
    }

    public void sendRequest(BaseHTTPRequestTask task) {
        m_activeTasks.add(task);
        m_executorService.execute(task);
    }

    /**
     * Clears the authorization attempts and the active tasks.
     */
    public void cleanup() {
        m_authReqAttempts.clear();
        // Callbacks are left in place; only attempt counters and the active task set are cleared.
        m_activeTasks.clear();
        // the executor is kept to be able to send requests later
    }

    /////////////////// Notify Methods ////////////////////////////

    /**
     * Allows to notify HTTPRequester that a response has errors or failed.
     *
     * @param error text describing a reason of failure
     */
    public void notifyError(BaseHTTPRequestTask task, String error) {
        final String key = task.key();
        // Any final outcome resets the auth counter for the key, so a later request starts again
        // from one attempt.
        m_authReqAttempts.put(key, 0);
        List<ICallback> callbacks = m_callBacks.get(key);
        if (callbacks != null) {
            for (ICallback callback : callbacks) callback.fail(error);
        } else {
            m_logger.err(".notifyError no callbacks for task with key = " + key);
        }
        // Callbacks are dropped after one notification, so each is called at most once per
        // request.
        m_callBacks.remove(key);
    }

    /**
     * Allows to notify callbacks listening to the response that it has been processed successfully.
     * Byte array should be processed and converted into object
     * by implementation of {@link ICallback} interface
     *
     * @param responseAsBytes byte array containing obtained response
     */
    public void notifySuccess(BaseHTTPRequestTask task, byte[] responseAsBytes) {
        final String key = task.key();
        m_authReqAttempts.put(key, 0);
        List<ICallback> callbacks = m_callBacks.get(key);
        if (callbacks != null) {
            for (ICallback callback : callbacks) callback.done(responseAsBytes);
        } else {
            m_logger.err(".notifySuccess no callbacks for task with key = " + key);
        }
        m_callBacks.remove(key);
    }

    public void notifyTaskFinished(BaseHTTPRequestTask task) {
        m_activeTasks.remove(task);
    }

    public int increaseAuthAttempt(BaseHTTPRequestTask task) {
        // A missing entry counts as 0, so the first 401 for a key returns 1.
        final int attempt = S.safeUnbox(m_authReqAttempts.get(task.key()), 0) + 1;
        m_authReqAttempts.put(task.key(), attempt);
        return attempt;
    }

    public static HTTPRequester getInstance() { return s_instance; }
}
