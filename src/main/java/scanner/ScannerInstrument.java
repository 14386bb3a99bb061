/*
 * An instrument code and text together with the scan, filter and exchange types it supports. All
 * three lists stay null until populate is called, which the response parser does after reading
 * each instrument group.
 */
package scanner;

import java.util.List;

public class ScannerInstrument extends CodeText {

	public List m_scanTypes;
	public List m_filterTypes;
	public List m_exchangeTypes;

    public ScannerInstrument(String tagCode) { super(tagCode); }

    public List exchangeTypes() { return m_exchangeTypes; }

    public List filterTypes() { return m_filterTypes; }

    public void populate(List scanTypes, List filterTypes, List exchangeTypes) {
        m_scanTypes = scanTypes;
        m_filterTypes = filterTypes;
        m_exchangeTypes = exchangeTypes;
    }

    public List scanTypes() { return m_scanTypes; }

}
