/*
 * A non-cloud scanner built from a scanner content and the instrument it targets. Its display text
 * is made from both of them.
 */
package scanner;

import com.connection.util.BaseUtils;

public class LocalScanner extends Scanner {
	
	public final ScannerContent m_scannerContent;
	public final ScannerInstrument m_instrument;

    public LocalScanner(ScannerContent config, ScannerInstrument instrument) {
        super(false);
        m_scannerContent = config;
        m_instrument = instrument;
        updateText();
    }

    public void updateText() {
        // Uses the scan type when the content has no name. A content named "Top" on an instrument
        // with text "Stocks" shows "Top - Stocks".
        final String name = BaseUtils.isNotNull(m_scannerContent.name()) ? m_scannerContent.name() : m_scannerContent.scanType();
        text(name + " - " + m_instrument.text());
    }

    /**
	 * @return the instrument
	 */
	public ScannerInstrument instrument() {
		return m_instrument;
	}

	/**
	 * @return the scanner content
	 */
	public ScannerContent scannerContent() {
		return m_scannerContent;
	}
}
