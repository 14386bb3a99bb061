/*
 * A scanner marked as coming from the cloud, holding a name and a blob string; its display text is
 * the name.
 */
package scanner;

public class CloudScanner extends Scanner {

    public String m_name;
    public String m_blob;

    public CloudScanner(String name, String blob) {
        super(true);
        m_name = name;
        m_blob = blob;
        // Display text is copied from the name here; changing m_name later does not update it
        // until updateText runs again.
        updateText();
    }

    public void updateText() {
        text(m_name);
    }

    public String blob() {
        return m_blob;
    }

    public void blob(String blob) {
        this.m_blob = blob;
    }

    public String name() {
        return m_name;
    }

}
