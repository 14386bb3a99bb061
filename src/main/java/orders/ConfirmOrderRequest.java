/*
 * Builds a confirmation prompt from a received message proxy. Its multi-valued tags are split on
 * the group separator into id, text, header and URL lists, and the prompt ids are registered in
 * ServerReportablePromptMessagesCache. A second constructor takes the ids, options and a display
 * status directly. toMessage writes the request id, order id, shown status and the embedded
 * ConfirmOrderMessage into an outgoing OrderSubmitMessage.
 */
package orders;

import com.connection.fix.FixUtils;
import com.connection.util.BaseUtils;

import control.ServerReportablePromptMessagesCache;

import java.util.ArrayList;
import java.util.List;

import messages.MessageProxy;
import messages.tags.FixTags;

import utils.ArString;
import utils.StringUtils;

public class ConfirmOrderRequest {
  public static final String MSG_ID_SEPARATOR = FixUtils.GRP_SEP;

  public final String m_requestID;
  public final Long m_orderID;
  public final ConfirmOrderMessage m_message;
  public final List m_urls = new ArrayList();
  public final List m_ids = new ArrayList();
  public final List m_texts = new ArrayList();
  public final List m_headers = new ArrayList();
  public final String m_options;

  /**
   * Display status written as the SHOWN tag; it stays 0 for requests parsed from a message unless
   * assigned later.
   */
  public int m_shown;
  public boolean m_advancedPrompt;

  public ConfirmOrderRequest(MessageProxy m) {
    m_requestID = FixTags.REQUEST_ID.get(m.idMap());
    m_orderID = FixTags.ORDER_ID.get(m.idMap());
    m_advancedPrompt = FixTags.ADVANCED_PROMPT.isTrue(m.idMap());

    String warningMsg = FixTags.WARNING_MESSAGE.get(m.idMap());
    // The warning tag holds several prompt ids joined by the group separator, and the unsplit
    // string also becomes the id of m_message below.
    List ids = StringUtils.split(warningMsg, MSG_ID_SEPARATOR);
    m_ids.addAll(ids);

    String message = FixTags.TEXT.get(m.idMap());
    List msgs = StringUtils.split(message, FixUtils.GRP_SEP);
    m_texts.addAll(msgs);

    String headerMsg = FixTags.ORDER_DESCRIPTION_WITH_CONTRACT.get(m.idMap());
    if (headerMsg != null) {
      List headers = StringUtils.split(headerMsg, FixUtils.GRP_SEP);
      m_headers.addAll(headers);
    }

    String urlMsg = FixTags.URL.get(m.idMap());
    if (!BaseUtils.isNull(urlMsg)) {
      List urls = StringUtils.split(urlMsg, FixUtils.GRP_SEP);
      m_urls.addAll(urls);
    }

    m_options = FixTags.MESSAGE_OPTIONS.get(m.idMap());

    // m_message keeps the whole warning string as its id and only the first text segment, so texts
    // "a" and "b" give it text "a"; an empty text list gives null.
    m_message = new ConfirmOrderMessage(warningMsg, !m_texts.isEmpty() ? (String) m_texts.get(0) : null, m_options);

    // Registering every parsed prompt id with the shared cache is a side effect of construction.
    ServerReportablePromptMessagesCache.addAll(m_ids);
  }

  /**
   * Builds a request from known values: m_message carries only the options, m_options stays null,
   * and the id, text, header and URL lists stay empty.
   */
  public ConfirmOrderRequest(String requestID, Long orderID, String options, int displayStatus) {
    m_requestID = requestID;
    m_orderID = orderID;
    m_message = new ConfirmOrderMessage(options);
    m_shown = displayStatus;
    m_options = null;
  }

  public boolean advancedPrompt() {
    return m_advancedPrompt;
  }

  /**
   * Reads m_options, which the four-argument constructor leaves null, while getOptions reads the
   * options held in m_message.
   */
  public boolean hasSuppress() {
    return StringUtils.isSuppressible(m_options);
  }

  public List headers() {
    return m_headers;
  }

  public List ids() {
    return m_ids;
  }

  public Long orderID() {
    return m_orderID;
  }

  public String requestID() {
    return m_requestID;
  }

  public List texts() {
    return m_texts;
  }

  public List urls() {
    return m_urls;
  }

  /**
   * Splits the options stored in m_message on ';' rather than on the group separator used
   * elsewhere.
   */
  public ArString getOptions() {
    String messageOptions = m_message.options();
    return StringUtils.stringSplit(messageOptions, ";");
  }

  public void toMessage(OrderSubmitMessage m) {
    m.add(FixTags.REQUEST_ID.mkTag(m_requestID));
    m.add(FixTags.ORDER_ID.mkTag(m_orderID));
    m.add(FixTags.SHOWN.mkTag(m_shown));
    if (m_message != null) {
      toMessage(m, m_message);
    }
  }

  /**
   * Adds id, text and options each only when BaseUtils.isNotNull accepts it, so absent parts
   * produce no tag at all.
   */
  public static void toMessage(OrderSubmitMessage m, ConfirmOrderMessage message) {
    String id = message.id();
    if (BaseUtils.isNotNull(id)) {
      m.add(FixTags.WARNING_MESSAGE.mkTag(id));
    }
    String text = message.text();
    if (BaseUtils.isNotNull(text)) {
      m.add(FixTags.TEXT.mkTag(text));
    }
    String options = message.options();
    if (BaseUtils.isNotNull(options)) {
      m.add(FixTags.MESSAGE_OPTIONS.mkTag(options));
    }
  }

  /**
   * Packs two flags into bits, with advanced prompt as 2 and suppress as 1. For example (true,
   * false) gives 2 and (true, true) gives 3, so results range from 0 to 3.
   */
  public static int calculateDisplayStatus(boolean advancedPromptOption, boolean hasSuppress) {
    int t = 0;
    t |= advancedPromptOption ? 2 : 0;
    t |= hasSuppress ? 1 : 0;
    return t;
  }


}
