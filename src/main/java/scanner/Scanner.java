/*
 * Base for scanners, recording whether one came from the cloud and holding its display text.
 */
package scanner;

public abstract class Scanner {

	public boolean m_fromCloud;
	public String m_text;
	
	public Scanner(boolean cloud) {
		m_fromCloud = cloud;
	}

	public boolean fromCloud() {
		return m_fromCloud;
	}

	public String text() {
		return m_text;
	}

	public void text(String text) {
		m_text = text;
	}

}
