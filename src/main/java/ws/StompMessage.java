/*
 * Parses one received STOMP frame in the constructor. Everything before the first blank line (LF
 * or CRLF) is the command line and the headers, and everything after it, cut at the first NUL, is
 * the body. Malformed input throws ParseException; the getters only read the parsed fields.
 */
package ws;

import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A STOMP frame received over the web socket: the command ("action"), its headers and its body.
 */
public class StompMessage {
  private final String m_action;
  private final Map<String, String> m_headers = new LinkedHashMap<>();
  private final String m_body;

  private static final Pattern HEADERS_END = Pattern.compile("\r?\n\r?\n");

  public StompMessage(String text) throws ParseException {
    Matcher headersMatch = HEADERS_END.matcher(text);
    // Headers end where the blank line starts, and the body begins after it: "SEND\nid:1\n\n{}\0"
    // gives headersEnd 9, body start 11 and body "{}".
    int headersEnd = headersMatch.find() ? headersMatch.start() : -1;
    if (headersEnd < 0) {
      throw new ParseException("no end of headers", text.length());
    }
    String[] lines = text.substring(0, headersEnd).split("\r?\n");
    m_action = lines[0].trim();
    if (m_action.isEmpty()) {
      throw new ParseException("no command", 0);
    }
    for (int i = 1; i < lines.length; i++) {
      // Only the first colon splits, so a header value may itself contain colons.
      int colon = lines[i].indexOf(':');
      if (colon < 0) {
        throw new ParseException("bad header: " + lines[i], headersEnd);
      }
      // STOMP: the first of repeated headers counts
      m_headers.putIfAbsent(lines[i].substring(0, colon), lines[i].substring(colon + 1));
    }
    String body = text.substring(headersMatch.end());
    int nul = body.indexOf('\0');
    m_body = nul < 0 ? body : body.substring(0, nul);
  }

  public String getAction() {
    return m_action;
  }

  public String getHeader(String name) {
    return m_headers.get(name);
  }

  public String getBody() {
    return m_body;
  }

  @Override
  public String toString() {
    return m_action + m_headers;
  }
}
