/*
 * Manages one WebSocket connection that authenticates with single-sign-on data, finds its server
 * host from a cached link list, and routes incoming STOMP frames to registered services by their
 * x-target header. Connecting is a chain: startConnecting moves DISCONNECTED to CONNECTING and
 * queues startConnection2, whose SSO callback queues startConnection3, which looks up the rest_api
 * link and calls startConnection4 to open the socket. OkHttp listener callbacks hand their work to
 * one single-thread executor, so state changes, message dispatch and sends run one at a time in
 * order. After a disconnect the services are told, the HTTP client is shut down, and a
 * reconnection thread may retry after a growing delay.
 */
package ws;

import com.connection.connect.CommunicationFailure;
import com.connection.util.BaseUtils;

import control.Control;
import control.LinksCache;

import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.URL;
import java.text.ParseException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import links.ILinksProcessor;
import links.LinkData;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import ssoserver.ISSOAuthCallback;
import ssoserver.SsoAction;

import utils.CoreSettings;
import utils.ListenersList;
import utils.MultiTargetLogger;

import ws.services.BaseWebSocketService;

public class WebSocketConnection {
  public final MultiTargetLogger m_logger = new MultiTargetLogger("WS-Connection");

  /**
   * Set only after a socket has been requested in startConnection4; shutdownHttpClient cancels
   * that socket and stops this client's dispatcher threads before clearing it.
   */
  public OkHttpClient m_client;
  /**
   * The live socket or null; sendMessage and dropConnection check it, and only dropConnection
   * clears it.
   */
  public WebSocket m_webSocket;
  /**
   * Created by initExecutor and discarded by cleanup; null means tasks given to scheduleTaskExec
   * are logged and dropped instead of run.
   */
  public ExecutorService m_executor = null;
  /**
   * Guards creation, use and shutdown of m_executor so execute is never called between cleanup's
   * shutdownNow and the field being cleared.
   */
  public final Object m_executorLock = new Object();

  /**
   * Every entry is cast to IWebSocketConnectionListener when notified, so only that type may be
   * added.
   */
  public final ListenersList m_connectionStateListeners = new ListenersList();

  /**
   * Keyed by serviceName, the same key that onSocketMessage matches against the x-target header of
   * each incoming frame.
   */
  public final Map<String, BaseWebSocketService> m_servicesMap = new ConcurrentHashMap<>();

  /**
   * CONNECTING after startConnecting, CONNECTED on open, ERROR when SSO data fails, DISCONNECTED
   * after close, failure or cleanup.
   */
  public State m_state = State.DISCONNECTED;

  //reconnect 0-30s
  public long m_reconnectTimeout = 0;
  /**
   * Static and shared across instances, used only to give each reconnection thread a distinct
   * name.
   */
  public static final AtomicInteger s_reconnectCounter = new AtomicInteger();
  /**
   * At most one reconnection thread is kept; it is replaced or cleared only while holding the lock
   * on the WsSocketReconnectionThread class.
   */
  public WsSocketReconnectionThread m_reconnectThread;

  /**
   * Set when the handshake returns 401 and passed to getR2SSOAuthData on the next attempt; cleared
   * once SSO data arrives.
   */
  public boolean m_renewToken = false;

  /**
   * When true, the next connection appends "?" to the token once and then resets the flag.
   */
  public static boolean s_breakToken = false; //debug only

  /**
   * The outer check skips locking once the executor exists; the inner check stops two threads from
   * each creating one.
   */
  public final void initExecutor() {
    if (m_executor == null) {
      synchronized (m_executorLock) {
        if (m_executor == null) {
          m_executor = Executors.newSingleThreadExecutor();
        }
      }
    }
  }

  /**
   * Holding the lock while calling execute means cleanup cannot discard the executor between the
   * null check and the call; late tasks are logged, not thrown.
   */
  public final void scheduleTaskExec(Runnable task) {
    synchronized (m_executorLock) {
      if (m_executor != null) {
        m_executor.execute(task);
      } else {
        m_logger.err(".scheduleTaskExec can't execute task. Executor is null.");
      }
    }
  }

  /**
   * Connects only when some service already has clients; startConnecting itself also ignores the
   * call unless the state is DISCONNECTED.
   */
  public void onUserLoggedIn() {
    m_logger.log(".onUserLoggedIn");
    //auto connect if has active ws commands
    if (hasClients()) {
      startConnecting();
    } else {
      m_logger.log(".onUserLoggedIn no active commands - skipped connecting");
    }
  }

  /**
   * Returns true at the first service reporting clients; an empty map gives false.
   */
  public final boolean hasClients() {
    for (BaseWebSocketService webSocketService : m_servicesMap.values()) {
      if (webSocketService.hasClients()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Runs on the executor after onOpen; resetting the delay makes the next drop retry after one
   * second again.
   */
  public final void onSocketConnected() {
    m_logger.log(".onSocketConnected");
    setState(State.CONNECTED);
    m_reconnectTimeout = 0;
    for (BaseWebSocketService webSocketService : m_servicesMap.values()) {
      webSocketService.onSocketConnected();
    }
  }

  /**
   * Runs on the executor after a close, a failure or an SSO error. State goes to DISCONNECTED
   * before anything else so a later startConnecting is accepted, and the old client is shut down
   * so the next attempt builds a fresh one. A retry is scheduled only while Control is connected
   * and some service has clients.
   */
  public final void onSocketDisconnected() {
    m_logger.log(".onSocketDisconnected");
    setState(State.DISCONNECTED);
    for (BaseWebSocketService webSocketService : m_servicesMap.values()) {
      webSocketService.onSocketDisconnected();
    }
    shutdownHttpClient();
    //reconnect if we have any active request (Control.isConnected)
    if (Control.instance().isConnected()) {
      if (hasClients()) {
        startReconnectingToWebSocket();
      } else {
        m_logger.log(".onSocketDisconnected skipped reconnecting since no active ws commands");
      }
    } else {
      m_logger.log(".onSocketDisconnected skipped reconnecting since Control is not connected");
    }
  }

  /**
   * The delay grows by one second per call and is capped: 0 becomes 1000, 29000 becomes 30000, and
   * 30000 stays 30000 until onSocketConnected resets it to 0.
   */
  public final void startReconnectingToWebSocket() {
    //not exponential  - add 1 sec to previous timeout
    long timeout = m_reconnectTimeout + 1000;
    if (timeout > 30000) timeout = 30000;

    m_logger.log(" reconnectTimeout: " + m_reconnectTimeout + " -> " + timeout);
    m_reconnectTimeout = timeout;

    //start thread
    synchronized (WsSocketReconnectionThread.class) {
      // Stopping the previous thread first keeps at most one pending attempt; its interrupt ends
      // its sleep and it exits without connecting.
      if (m_reconnectThread != null) {
        m_reconnectThread.stopThread();
      }
      m_reconnectThread = new WsSocketReconnectionThread();
      m_reconnectThread.start();
    }
  }

  /**
   * One-shot thread that sleeps for m_reconnectTimeout as read when run starts, then calls
   * startConnecting only if still active and Control is connected.
   */
  public class WsSocketReconnectionThread extends Thread {
    /**
     * Cleared by stopThread or after the attempt, so stopThread interrupts only a thread that has
     * not yet finished.
     */
    public boolean m_active = true;

    public WsSocketReconnectionThread() {
      super("WsSocketReconnectionThread-" + s_reconnectCounter.getAndIncrement());
      if (Control.logAll()) {
        m_logger.log(" " + this.getName() + " created");
      }
    }

    @Override
    public void run() {
      try {
        m_logger.log(" " + this.getName() + " run()  sleep " + m_reconnectTimeout + "ms...");

        // An interrupt from stopThread ends the sleep with InterruptedException, which skips the
        // connection attempt.
        Thread.sleep(m_reconnectTimeout);

        if (m_active) {
          if (Control.instance().isConnected()) {
            startConnecting();
          } else {
            m_logger.log(" do nothing - Control is not connected");
          }
        } else {
          m_logger.log(" do nothing - WsSocketReconnectionThread is inactive");
        }
        // Marks the thread finished so a later stopThread logs but does not interrupt it.
        m_active = false;
      } catch (InterruptedException e) {
        m_logger.err(" " + this.getName() + " interrupted");
      }
    }

    public void stopThread() {
      m_logger.log(" " + this.getName() + " stopThread() m_active=" + m_active);
      if (m_active) {
        m_active = false;
        this.interrupt();
      }
    }
  }

  /**
   * Nothing happens without a client. Shutting down the dispatcher's executor service lets
   * OkHttp's worker threads for the discarded client end.
   */
  public final void shutdownHttpClient() {
    //cleanup
    if (m_client != null) {
      if (Control.logAll()) m_logger.log(".shutdownHttpClient shutdown old OkHttpClient");
      if (m_webSocket != null) {
        dropConnection();
      }
      m_client.dispatcher().executorService().shutdown();
      m_client = null;
    }
  }

  /**
   * Listeners hear only real changes; the returned flag tells the caller whether the state moved,
   * which onSSOError uses to queue onSocketDisconnected once.
   */
  public final boolean setState(State state) {
    m_logger.log(".setState: currentState=" + m_state + " -> state=" + state);
    if (m_state != state) {
      m_state = state;
      m_connectionStateListeners.notifyListeners(listener -> {
        ((IWebSocketConnectionListener) listener).stateChanged(m_state);
      });
      return true;
    }
    return false;
  }

  /**
   * Synchronized so two callers cannot both see DISCONNECTED and start two chains; initExecutor
   * runs first so the queued task has an executor even after cleanup.
   */
  public synchronized void startConnecting() {
    m_logger.log(".startConnecting: m_state=" + m_state);
    initExecutor();
    if (m_state == State.DISCONNECTED) {
      setState(State.CONNECTING);

      scheduleTaskExec(this::startConnection2);
    } else {
      m_logger.log(".startConnecting ignored since m_state=" + m_state);
    }
  }

  /**
   * Runs on the executor. The callback's own m_active flag lets only the first of onSSOReceived or
   * onSSOError act; any later call is logged and ignored.
   */
  public final void startConnection2() {
    m_logger.log(".startConnection2: m_state=" + m_state + "; m_renewToken=" + m_renewToken);
    //get new sso data
    CoreSettings.getR2SSOAuthData(
        new ISSOAuthCallback() {
          public boolean m_active = true;

          @Override
          public void onSSOReceived(String userId, String xyzabToken) {
            m_logger.log(
                ".startConnection2 onSSOReceived: userId="
                    + userId
                    + " xyzabToken="
                    + (xyzabToken != null ? "***" : null)
                    + "; m_active="
                    + m_active);
            if (m_active) {
              m_active = false;
              m_renewToken = false;
              // The next step is queued on the executor instead of running on the callback's
              // thread.
              scheduleTaskExec(() -> startConnection3(userId, xyzabToken));
            } else {
              m_logger.log(
                  ".startConnection2.onSSOReceived: inactive - ignore duplicate onSSOReceived call");
            }
          }

          @Override
          public void onSSOError(String error) {
            m_logger.err(".startConnection2.onSsoError: error=" + error + "; m_active=" + m_active);
            if (m_active) {
              m_active = false;
              // If the state is already ERROR, setState returns false and no second disconnect is
              // queued; onSocketDisconnected then moves to DISCONNECTED and may retry.
              if (setState(State.ERROR)) {
                scheduleTaskExec(WebSocketConnection.this::onSocketDisconnected);
              }
            } else {
              m_logger.log(
                  ".startConnection2.onSsoError: inactive - ignore duplicate onSSOError call");
            }
          }
        },
        m_renewToken);
  }

  /**
   * Both failure paths and a link without a usable url fall back to DEF_REST_API, so the chain
   * always reaches startConnection4.
   */
  public final void startConnection3(String userId, String xyzabToken) {
    m_logger.log(".startConnection3 request REST_API...");

    ILinksProcessor linksProcessor =
        new ILinksProcessor() {
          @Override
          public void onLinks(Map links) {
            final LinkData linkData =
                LinksCache.getSingleLinkFromCache("rest_api", links);
            final String url = (linkData != null) ? linkData.url() : null;
            m_logger.log(
                ".startConnection3.requestLinks requestLinks="
                    + linkData
                    + "; url="
                    + url);
            if (BaseUtils.isNotNull(url)) {
              startConnection4(userId, xyzabToken, url);
            } else {
              onFail(
                  ".startConnection3 error:  provided link does not contain REST_API link; fallback to def url: "
                      + DEF_REST_API);
            }
          }

          @Override
          public void fail(String error) {
            onFail(
                ".startConnection3 error requesting REST_API links: "
                    + error
                    + "; fallback to def url: "
                    + DEF_REST_API);
          }

          // Shared by both failure paths: logs the reason and continues with the default base URL.
          public final void onFail(String message) {
            m_logger.err(message);
            startConnection4(userId, xyzabToken, DEF_REST_API);
          }
        };

    LinksCache.instance().requestLinks("rest_api", linksProcessor);
  }

  public final void startConnection4(String userId, String xyzabToken, String baseUrl) {
    m_logger.log(".startConnection4. baseUrl: " + baseUrl);
    String host;
    int port;

    try {
      URL url = new URL(baseUrl);
      host = url.getHost();
      port = url.getPort();
      if (port == -1) {
        port = url.getDefaultPort();
      }
    } catch (MalformedURLException ex) {
      // The fallback host is everything after "://" in DEF_REST_API, with port fixed at 443.
      host = DEF_REST_API.substring(DEF_REST_API.indexOf("://") + 3);
      port = 443;
      m_logger.err(
          ".startConnection4. error parsing baseUrl="
              + baseUrl
              + ", fallback to def parameters:"
              + " host="
              + host
              + "; port="
              + port);
    }

    String endpointUrl = "wss://" + host + ":" + port + "/tws.proxy/ws";
    m_logger.log(".startConnection4. endpointUrl: " + endpointUrl);

    // A new client per attempt; onSocketDisconnected shuts the old one down.
    OkHttpClient client = new OkHttpClient();

    // for debug - invalid token
    if (s_breakToken) {
      m_logger.log(" debug using invalid xyzabToken");
      xyzabToken = xyzabToken + "?";
      s_breakToken = false;
    }

    final Request.Builder requestBuilder =
        new Request.Builder()
            .url(endpointUrl)
            .addHeader("X-SERVICE", SsoAction.WEB_APP_ACTION.action())
            .addHeader("X-USERID", userId)
            .addHeader("X-XYZAB", xyzabToken);

    // A User-Agent header is added only when the http.agent system property passes
    // BaseUtils.isNotNull.
    String httpAgent = System.getProperty("http.agent");
    if (Control.logAll()) m_logger.log(" System[http.agent]=" + httpAgent);
    if (BaseUtils.isNotNull(httpAgent)) {
      requestBuilder.addHeader("User-Agent", httpAgent);
    }
    Request request = requestBuilder.build();

    IntOkHttpWebSocketListener webSocketListener = new IntOkHttpWebSocketListener();

    // newWebSocket returns at once; the handshake runs in the background and its result arrives on
    // the listener.
    m_webSocket = client.newWebSocket(request, webSocketListener);

    m_client = client;
  }

  private static final String DEF_REST_API = "https://api.ibkr.com";

  /**
   * Callbacks run on OkHttp threads; each hands its work to the executor except onClosing, which
   * replies on the spot.
   */
  public class IntOkHttpWebSocketListener extends WebSocketListener {
    @Override
    public void onOpen(WebSocket webSocket, Response response) {
      //  open the websocket

      if (Control.logAll()) {
        m_logger.log("IntOkHttpWebSocketListener.onOpen: ");
        m_logger.log(" webSocket=" + webSocket);
        m_logger.log(" response=" + response);
      }
      scheduleTaskExec(WebSocketConnection.this::onSocketConnected);
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
      // When a message is received from the server it will be signalled in this callback.
      m_logger.log("IntOkHttpWebSocketListener.onMessage: text=" + text);
      scheduleTaskExec(() -> onSocketMessage(text));
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
      // connection about to be closed
      m_logger.log("IntOkHttpWebSocketListener.onClosing: code=" + code + "; reason=" + reason);
      // Echoes the close with 1000 (normal closure) to finish the close handshake. Reconnection is
      // driven by onClosed or onFailure.
      webSocket.close(1000, null);
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
      // The connection with the server has been terminated.  (webSocket.close)
      m_logger.log("IntOkHttpWebSocketListener.onClosed: code=" + code + "; reason=" + reason);
      // After cleanup has discarded the executor, a close no longer leads to onSocketDisconnected
      // or a retry.
      if (m_executor != null) {
        scheduleTaskExec(WebSocketConnection.this::onSocketDisconnected);
      }
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
      // Socket and protocol errors are logged without a stack trace; any other throwable is logged
      // with it.
      if (t instanceof SocketException) {
        m_logger.log("IntOkHttpWebSocketListener.onFailure: response=" + response + "; t=" + t);
      } else if (t instanceof ProtocolException) {
        m_logger.log("IntOkHttpWebSocketListener.onFailure: response=" + response + "; t=" + t);
        // A 401 in the failed handshake's response makes the next startConnection2 ask for a fresh
        // token.
        if (response != null && response.code() == 401) {
          m_logger.log("401 Unauthorized response; will renew sso Token on reconnect");
          m_renewToken = true;
        }
      } else {
        m_logger.err(
            "IntOkHttpWebSocketListener.onFailure: response=" + response + "; t=" + t, t);
      }
      // When an error occurs, this will be signalled onto this callback.
      if (m_executor != null) {
        scheduleTaskExec(WebSocketConnection.this::onSocketDisconnected);
      }
    }
  }

  /**
   * putIfAbsent keeps the first service registered under a name; a later one with the same name is
   * not stored and does not replace it.
   */
  public void addServiceIfNeeded(BaseWebSocketService service) {
    String name = service.serviceName();
    if (Control.logAll()) {
      m_logger.log(".addServiceIfNeeded name=" + name + "; service=" + service);
    }
    BaseWebSocketService oldService = m_servicesMap.putIfAbsent(name, service);
    if (Control.logAll()) {
      if (oldService == null) {
        m_logger.log(".addServiceIfNeeded service with name=" + name + " added");
      } else {
        m_logger.log(".addServiceIfNeeded service with name=" + name + " already exist");
      }
    }
  }

  /**
   * The socket is checked before queuing and again on the executor, since it may be dropped in
   * between; the send string is built on the executor.
   */
  public void sendMessage(StompRequest message) {
    m_logger.log(".sendMessage message=" + message);
    if (m_webSocket != null) {
      scheduleTaskExec(
          () -> {
            String sendString = message.getSendString();
            m_logger.log(".sendMessage str=" + sendString);
            // Read into a local so the null check and send use the same socket.
            WebSocket webSocket = m_webSocket;
            if (webSocket != null) {
              webSocket.send(sendString);
            } else {
              m_logger.err(".sendMessage: unable to sent message - null webSocket");
            }
          });
    } else {
      m_logger.err(".sendMessage: unable to sent message - null webSocket");
    }
  }

  /**
   * Runs on the executor. Frames that fail to parse, lack an x-target header or name an
   * unregistered service are logged and dropped.
   */
  public final void onSocketMessage(final String text) {
    if (Control.logAll()) m_logger.log(".onSocketMessage");
    try {
      final StompMessage message = new StompMessage(text);

      final String topic = message.getHeader("x-target");
      if (Control.logAll()) m_logger.log(" topic=" + topic);

      if (BaseUtils.isNotNull(topic)) {
        final BaseWebSocketService service = m_servicesMap.get(topic);
        if (service != null) {
          service.onMessage(message);
        } else {
          m_logger.err(
              ".onSocketMessage StompMessage for unknown x-target: " + topic + "; for text: " + text);
        }
      } else {
        m_logger.err(".onSocketMessage StompMessage has no x-target header: " + text);
      }
    } catch (ParseException ex) {
      m_logger.err(
          ".onSocketMessage StompMessage parse error: " + ex.getMessage() + "; for text: " + text,
          ex);
    }
  }

  /**
   * Only cancels the socket; any reconnect is left to the listener callbacks and
   * onSocketDisconnected.
   */
  public void onControlDisconnected(CommunicationFailure commFailure) {
    m_logger.log(".onControlDisconnected error=" + commFailure);
    dropConnection();
  }

  /**
   * cancel drops the socket at once without a close handshake; clearing the field makes
   * sendMessage refuse further sends.
   */
  public void dropConnection() {
    if (m_webSocket != null) {
      m_logger.log(".dropConnection() cancelling webSocket...");
      m_webSocket.cancel();
      m_webSocket = null;
    } else {
      m_logger.log(".dropConnection() do nothing: state=" + state() + "; m_webSocket=" + m_webSocket);
    }
  }

  /**
   * The executor is shut down first so later listener callbacks cannot queue reconnect work.
   * Listeners are cleared before setState, so none hears the final DISCONNECTED. Services are
   * cleaned up and removed, so they must be added again before reuse.
   */
  public void cleanup() {
    m_logger.log(".cleanup");

    if (m_executor != null) {
      synchronized (m_executorLock) {
        m_executor.shutdownNow();
        m_executor = null;
      }
    }

    m_connectionStateListeners.clear();

    shutdownHttpClient();

    setState(State.DISCONNECTED);

    //stop reconnect thread if any
    if (m_reconnectThread != null) {
      synchronized (WsSocketReconnectionThread.class) {
        if (m_reconnectThread != null) {
          m_reconnectThread.stopThread();
          m_reconnectThread = null;
        }
      }
    }

    for (BaseWebSocketService webSocketService : m_servicesMap.values()) {
      webSocketService.cleanup();
    }
    m_servicesMap.clear();
  }

  /**
   * ERROR is entered only from an SSO failure and is followed by DISCONNECTED when
   * onSocketDisconnected runs.
   */
  public enum State {
    CONNECTING, CONNECTED, DISCONNECTED, ERROR
  }

  /**
   * Called only when the state actually changes, on whichever thread called setState.
   */
  public interface IWebSocketConnectionListener {
    void stateChanged(State state);
  }

  public MultiTargetLogger logger() {
    return m_logger;
  }

  public State state() {
    return m_state;
  }
}
