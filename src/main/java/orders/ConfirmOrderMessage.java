/*
 * Holds one confirmation prompt's id, text and options in final fields; ConfirmOrderRequest builds
 * it and writes it into order submit messages.
 */
package orders;

public class ConfirmOrderMessage {
  public final String m_id;
  public final String m_options;
  public final String m_text;


  public ConfirmOrderMessage(String id, String text, String options) {
    m_id = id;
    m_text = text;
    m_options = options;
  }

  /**
   * Options-only form: the id is empty and the text is null.
   */
  public ConfirmOrderMessage(String options) {
    m_id = "";
    m_options = options;
    m_text = null;
  }

  public String id() {
    return m_id;
  }

  public String options() {
    return m_options;
  }

  public String text() {
    return m_text;
  }
}
