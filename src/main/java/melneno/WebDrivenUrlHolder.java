package melneno;

/**
 * The URL a web driven screen loads, with the form of it that may go to the log (no tokens), and
 * whether the WebView must be renewed before loading.
 */
public class WebDrivenUrlHolder {
    public String m_url;
    public final String m_urlForLogging;
    public boolean m_webViewReloadRequired;

    public WebDrivenUrlHolder(String url) {
        this(url, url);
    }

    public WebDrivenUrlHolder(String url, String urlForLogging) {
        m_url = url;
        m_urlForLogging = urlForLogging;
    }

    public String url() { return m_url; }

    public void url(String url) { m_url = url; }

    public boolean webViewReloadRequired() { return m_webViewReloadRequired; }

    public WebDrivenUrlHolder webViewReloadRequired(boolean reloadRequired) {
        m_webViewReloadRequired = reloadRequired;
        return this;
    }

    @Override
    public String toString() {
        return "WebDrivenUrlHolder[url=" + m_urlForLogging + ", reload=" + m_webViewReloadRequired + "]";
    }
}
