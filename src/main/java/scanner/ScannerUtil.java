/*
 * Static helpers for the scanner text format and for list searches. parseFilters and
 * filtersToString convert between a list of CodeText pairs and a "code=text;code=text" string,
 * using appendStrToBuf as the shared writer. indexOf is a linear search driven by an ICriteria,
 * and scannerIndex and indexOfCode build their criteria on top of it.
 */
package scanner;

import com.connection.util.BaseUtils;
import com.connection.util.StringTokenizer;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import utils.ICriteria;

public abstract class ScannerUtil {
	/**
	 * Appends to the given list and returns that same list. Each token is split at its first '=',
	 * and tokens with no '=' are skipped. For example, "a=1;b;c=x=y" adds (a,"1") and (c,"x=y").
	 */
	public static List parseFilters(List filters, String fltrsStr) {
		if (BaseUtils.isNotNull(fltrsStr)) {
			StringTokenizer st = new StringTokenizer(fltrsStr, ";");
			while (st.hasMoreTokens()) {
				String ctcs = st.nextToken();
				int delimPos = ctcs.indexOf('=');
				if (delimPos >= 0)
					filters.add(new CodeText(ctcs.substring(0, delimPos), ctcs.substring(++delimPos)));
			}
		}
		return filters;
	}
	/**
	 * Entries whose text fails isNotNull are left out. The ';' is decided by position, so for
	 * [(a,"1"),(b,null)] the result is "a=1;".
	 */
	public static StringBuffer filtersToString(List filters, StringBuffer buf) {
		for (int i = 0, count = filters.size(); i < count; i++) {
			CodeText ctxt = (CodeText) filters.get(i);
			if (BaseUtils.isNotNull(ctxt.text())) {
				appendStrToBuf(buf, ctxt.code(), "=");
				appendStrToBuf(buf, ctxt.text(), i < count - 1 ? ";" : "");
			}
		}
		return buf;
	}
	/**
	 * A null str is written as nothing, and the delimiter is added only when it passes isNotNull.
	 */
	public static void appendStrToBuf(StringBuffer buf, String str, String delim) {
		buf.append(str == null ? "" : str);
		if (BaseUtils.isNotNull(delim))
			buf.append(delim);
	}
	/**
	 * @param scanners if {@link LocalScanner}, then keys would be scannerContent().name() and scannerContent().instrument()<br>
	 * 		  if {@link CloudScanner} then name key only<br>
	 * 		  if {@link ScannerContent} then name and instrument
	 */
	public static int scannerIndex(List scanners, String key1, String key2) {
		// Objects of any other type never match.
		return indexOf(scanners, new utils.ICriteria() {
			public boolean accept(Object obj) {
				if (obj instanceof LocalScanner) {
					ScannerContent sc = ((LocalScanner)obj).scannerContent();
					return BaseUtils.equals(key1, sc.name()) && BaseUtils.equals(key2, sc.instrument());
				}
				if (obj instanceof CloudScanner)
					return BaseUtils.equals(key1, ((CloudScanner)obj).name());
				if (obj instanceof ScannerContent) {
					ScannerContent sc = (ScannerContent)obj;
					return BaseUtils.equals(key1, sc.name() ) && BaseUtils.equals(key2, sc.instrument());
				}
				return false;
			}
		});
	}
	public static int indexOfCode(Collection col, final String code) {
		return indexOf(col, new utils.ICriteria() {
			public boolean accept(Object obj) { return BaseUtils.equals(		((CodeText)obj).code(), code); }
		});
	}
	/**
	 * Returns the position, in iteration order, of the first accepted element, or -1. indexOfCode
	 * casts each element, so its collection must hold only CodeText.
	 */
	public static int indexOf(Collection col, utils.ICriteria crit) {
		int i = 0;
		for (Iterator it = col.iterator(); it.hasNext(); ++i)
			if (crit.accept(it.next()))
				return i;
		return -1;
	}
}
