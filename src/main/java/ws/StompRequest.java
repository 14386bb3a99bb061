package ws;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A STOMP frame sent over the web socket: command line, "name:value" header lines, an empty line,
 * the body and a NUL. The "x-target" header names the service the frame is for.
 */
public abstract class StompRequest {
  private final String m_command;
  private final Map<String, String> m_headers = new LinkedHashMap<>();
  private final String m_body;

  protected StompRequest(String command, String serviceName, String body) {
    m_command = command;
    m_body = body;
    addHeader("x-target", serviceName);
  }

  public void addHeader(String name, String value) {
    m_headers.put(name, value);
  }

  public String getSendString() {
    StringBuilder sb = new StringBuilder(m_command).append('\n');
    for (Map.Entry<String, String> header : m_headers.entrySet()) {
      sb.append(header.getKey()).append(':').append(header.getValue()).append('\n');
    }
    sb.append('\n');
    if (m_body != null) {
      sb.append(m_body);
    }
    return sb.append('\0').toString();
  }

  @Override
  public String toString() {
    return m_command + m_headers;
  }

  /** Connects a service; the server answers with a CONNECTED frame. */
  public static class ConnectionRequest extends StompRequest {
    public ConnectionRequest(String serviceName) {
      super("CONNECT", serviceName, null);
      addHeader("accept-version", "1.2");
    }
  }

  /** A request to a service; its replies carry the request id in their "subscription" header. */
  public static class MessageRequest extends StompRequest {
    private final String m_requestId;

    public MessageRequest(String requestId, String serviceName, String content) {
      super("SEND", serviceName, content);
      m_requestId = requestId;
      addHeader("id", requestId);
      addHeader("content-type", "application/json");
    }

    public String requestId() {
      return m_requestId;
    }
  }
}
