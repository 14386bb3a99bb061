/*
 * Owns the user's scanner definitions and the instrument catalogue that decides which of them can
 * run. Definitions are stored as newline-separated "name|instrument|scanType|exchangeType|filters"
 * lines through the abstract scannersStr and saveConfig hooks. load reads them during
 * construction, and save writes them back. subscribeScanners fetches the catalogue once through
 * Control. processScannerInstrument stores the catalogue, may replace the definitions with
 * predefined ones from the response, and rebuilds m_scanners from the definitions the catalogue
 * accepts. addScanner and removeScanner keep m_scanners and m_scannerContents in step.
 */
package scanner;

import com.connection.util.BaseUtils;
import com.connection.util.StringTokenizer;

import control.Control;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class ScannersManager {
	public static interface Callback {
		void onScannerInstruments();
		void fail(String msg);
	}

	public ScannersManager() {
		// load runs inside this constructor, so subclass versions of scannersStr and resetScanners
		// are called before the subclass's own field initializers and constructor body run.
		load();
		s_instance = this;
	}
	public abstract boolean cloudScannerFailed();
	public abstract void resetScanners(boolean val);
	public abstract boolean resetScanners();
	public abstract String scannersStr();
	public abstract void scannersStr(String value);
	public abstract List cloudScannerList();
	public abstract void saveConfig();
	/**
	 * Lines are joined without a trailing newline. resetScanners(false) is set before saving so
	 * that the next load reads this string back.
	 */
	public void save() {
		StringBuffer buf = new StringBuffer();
		for (int i = 0, count = m_scannerContents.size(); i < count; ++i) {
			scannerContentToStr(buf, (ScannerContent)m_scannerContents.get(i));
			if (i < count - 1)
				buf.append("\n");
		}
		scannersStr(buf.toString());
		resetScanners(false);
		saveConfig();
	}
	/**
	 * The catalogue is requested only while it is missing. Once it is cached, the callback runs at
	 * once on the calling thread. The request flag is true when no stored definitions were loaded.
	 */
	public void subscribeScanners(final Callback callback) {
		if (m_scannerInstruments == null)
			Control.instance().requestScannerInstrument(!m_predefinedContractsReceived, new IScannerInstrumentProcessor() {
				public void onScannerInstrument(ScannerInstrumentResponseMessage msg) {
					processScannerInstrument(msg);
					callback.onScannerInstruments();
				}
				public void fail(String msg) { callback.fail(msg); }});
		else
			callback.onScannerInstruments();
	}
	/**
	 * A scanner is built only when its instrument is in the catalogue, its scan type is listed for
	 * that instrument, and its exchange type is empty, "All", or listed.
	 */
	public LocalScanner createLocalScanner(ScannerContent sc) {// returns null if scanner doesn't belong to m_scannerInstruments
		int idx = ScannerUtil.indexOfCode(m_scannerInstruments, sc.instrument());
		if (idx != -1) {
			ScannerInstrument si = (ScannerInstrument)m_scannerInstruments.get(idx);
			String exchTyp = sc.exchangeType();
			if (    ScannerUtil.indexOfCode(si.scanTypes(), sc.scanType()) != -1
				 && (BaseUtils.isNull(	  exchTyp)
				  || BaseUtils.equals("All", exchTyp)
				  || ScannerUtil.indexOfCode(si.exchangeTypes(), exchTyp) != -1))
				 return new LocalScanner(sc, si);
		}
		return null;
	}
	/**
	 * index refers to m_scanners. The content is placed just after the content of the preceding
	 * scanner, so the saved order follows the on-screen order even when m_scannerContents holds
	 * definitions that have no LocalScanner.
	 */
	public void addScanner(LocalScanner s, int index) {
		m_scanners.add(index, s);
		m_scannerContents.add(0 == index
				? 0 : m_scannerContents.indexOf(((LocalScanner)m_scanners.get(index - 1)).scannerContent()) + 1, s.scannerContent());
	}
	public void removeScanner(LocalScanner s) { m_scanners.remove(s); m_scannerContents.remove(s.scannerContent()); }
	public void removeAll()					  { m_scanners.clear();	 m_scannerContents.clear();				  }
	/**
	 * The scanner's scan type must be listed for its instrument, as createLocalScanner ensures;
	 * otherwise idx is -1 and get fails.
	 */
	public String generateName(LocalScanner scnr) {
		ScannerContent sc = scnr.scannerContent();
		int idx = ScannerUtil.indexOfCode(scnr.instrument().scanTypes(), sc.scanType());
		return generateNameImpl(((CodeText)scnr.instrument().scanTypes().get(idx)).text(), sc.instrument(), 0);
	}
	public boolean scannerContentExists(final String nm, final String instrm) {
		return ScannerUtil.scannerIndex(m_scannerContents, nm, instrm) > -1;
	}
	public List scannerInstruments()		{ return m_scannerInstruments; 	}
	public List scanners()					{ return m_scanners;	 		}
	/**
	 * Rejects only one case: a realtime scanner paired with a block deliverable that is not
	 * realtime.
	 */
	public boolean acceptFilter(Deliverable blockDlvrb, Deliverable scnrDlvrb) {
		 return null == blockDlvrb
		 	 || Delivery.REALTIME != scnrDlvrb.delivery()
		 	 || Delivery.REALTIME == blockDlvrb.delivery();
	}
	public static void destroy() {
		s_instance = null;
	}
	public final void scannerContentToStr(StringBuffer buf, ScannerContent sc) {
		ScannerUtil.appendStrToBuf(buf, sc.name()		, "|");
		ScannerUtil.appendStrToBuf(buf, sc.instrument()	, "|");
		ScannerUtil.appendStrToBuf(buf, sc.scanType()	, "|");
		ScannerUtil.appendStrToBuf(buf, sc.exchangeType(), "|");
		ScannerUtil.filtersToString(sc.filters(), buf);
	}
	/**
	 * Tries suffix, then "suffix 1", "suffix 2" and so on for the same instrument. With "Gainers"
	 * and "Gainers 1" taken, it returns "Gainers 2".
	 */
	public final String generateNameImpl(String suffix, String instrm, int count) {
		String name = suffix + (count > 0 ? (" " + count) : "");
		return scannerContentExists(name, instrm) ? generateNameImpl(suffix, instrm, count + 1) : name;
	}
	/**
	 * Each line must carry all five fields in the order shown, as written by scannerContentToStr.
	 */
	public static ScannerContent strToScannerContent(String scnrStr) {
		StringTokenizer st = new StringTokenizer(scnrStr, "|"); //name | instrument | scanType | exchangeType | filters
		String nm  = st.nextToken();
		String ins = st.nextToken();
		String scnTyp = st.nextToken();
		String exchTyp= st.nextToken();
		List filters= ScannerUtil.parseFilters(new CopyOnWriteArrayList(), st.nextToken());
		return new ScannerContent(nm, ins, scnTyp, exchTyp, filters);
	}
	public static List unmarshallScanner(String scannersStr) {
		List list = new ArrayList();
		if (BaseUtils.isNotNull(scannersStr)) {
			StringTokenizer st = new StringTokenizer(scannersStr, "\n");
			while (st.hasMoreTokens())
				list.add(strToScannerContent(st.nextToken()));
		}
		return list;
	}

	/**
	 * Stored definitions are used only when a string exists and no reset is pending. Otherwise the
	 * list starts empty and m_predefinedContractsReceived is false, which subscribeScanners passes
	 * on to its request.
	 */
	public final void load() {
		String content = scannersStr();
		m_scannerContents = new CopyOnWriteArrayList();
		m_predefinedContractsReceived = content != null && !resetScanners();
		if (m_predefinedContractsReceived)
			m_scannerContents.addAll(unmarshallScanner(content));
	}
	/**
	 * Predefined scanners in the response replace the local definitions and are saved immediately.
	 * Definitions that fail createLocalScanner stay in m_scannerContents but get no LocalScanner.
	 */
	public final void processScannerInstrument(ScannerInstrumentResponseMessage scnrMsg) {
		m_scannerInstruments = scnrMsg.instruments();
		if (scnrMsg.predefinedScanners() != null) {
			m_scannerContents = scnrMsg.predefinedScanners();
			m_predefinedContractsReceived = true;
			save();
		}
		List list = new CopyOnWriteArrayList();
		for (int i = 0, count = m_scannerContents.size(); i < count; ++i) {
			LocalScanner ls = createLocalScanner((ScannerContent)m_scannerContents.get(i));
			if (ls != null)
				list.add(ls);
		}
		m_scanners.clear();
		m_scanners.addAll(list);
	}

	public			 List			m_scannerInstruments;
	public final	 List			m_scanners = new CopyOnWriteArrayList();
	public			 List			m_scannerContents;
	public			 boolean		m_predefinedContractsReceived;

	/**
	 * Set by each constructor call and cleared by destroy.
	 */
	public static ScannersManager s_instance;
}
