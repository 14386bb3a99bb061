/*
 * Names one requested file and its known version. WebDrivenDownloadPayload writes them as "FN"
 * and, when the version is non-null, "FV".
 */
package melneno;

public class WebDrivenFilePayload {
    public String m_name;
    public String m_version;

    public WebDrivenFilePayload(String name, String version) {
        m_name = name;
        m_version = version;
    }

    public String name() {
        return m_name;
    }

    public String version() {
        return m_version;
    }
}
