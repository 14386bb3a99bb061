/*
 * Defines a fixed set of performance scanner types, PnL and the Greeks. Each pairs a localized
 * caption with the code sent in requests and read from replies, and a code can be mapped back to
 * its type.
 */
package pdf;

import java.util.HashMap;
import java.util.Map;

import lang.CL;

public class PdfPerformanceScannerType {
	/**
	 * Must stay declared before the constants: static fields initialise in textual order, and each
	 * constructor registers itself in this map.
	 */
	final public static Map ALL = new HashMap();

	public final static PdfPerformanceScannerType PNL = new PdfPerformanceScannerType(CL.get(CL.PnL), "1");
	public final static PdfPerformanceScannerType DELTA = new PdfPerformanceScannerType(CL.get(CL.DELTA), "2");
	public final static PdfPerformanceScannerType GAMMA = new PdfPerformanceScannerType(CL.get(CL.GAMMA), "3");
	public final static PdfPerformanceScannerType VEGA = new PdfPerformanceScannerType(CL.get(CL.VEGA), "4");
	public final static PdfPerformanceScannerType THETA = new PdfPerformanceScannerType(CL.get(CL.THETA), "5");
	public final static PdfPerformanceScannerType RHO = new PdfPerformanceScannerType(CL.get(CL.RHO), "6");

	final public String m_code;
	final public String m_caption;

	/**
	 * Registers the instance under its code, so a second instance with the same code replaces the
	 * first in lookups.
	 */
	public PdfPerformanceScannerType(String caption, String code) {
		m_code = code;
		m_caption = caption;
		ALL.put(code, this);
	}

	/**
	 * Returns null for an unknown code.
	 */
	public static PdfPerformanceScannerType findByCode(String code) {
		return (PdfPerformanceScannerType)ALL.get(code);
	}

	public String caption() {
		return m_caption;
	}

	public String code() {
		return m_code;
	}

}
