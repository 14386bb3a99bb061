/*
 * Holds a scanner's id, name and read-only flag together with its result list. The list reference
 * is stored as passed in, so its contents can still change even though the fields are final.
 */
package scanner;

import java.util.List;

public class ScannerContentWithResults {

    public final String m_id;
    public final String m_name;
    public final boolean m_readOnly;
    public final List m_scannerResult;


    public ScannerContentWithResults(String id, String name, boolean readOnly, List scannerResult) {
        m_id = id;
        m_name = name;
        m_readOnly = readOnly;
        m_scannerResult = scannerResult;
    }

    public String id() {
        return m_id;
    }

    public String name() {
        return m_name;
    }

    public boolean readOnly() {
        return m_readOnly;
    }

    public List scannerResult() {
        return m_scannerResult;
    }

}
