/*
 * Callback interface that receives an HTML string on success.
 */
package AlvoVik;

public interface ContactHTMLCallback extends IBaseCallback {
  void successHTML(final String html);
}
