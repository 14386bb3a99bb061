/*
 * Base for the callbacks handed to APdfManager. Each listener fixes at construction the data-type
 * keys it accepts; acceptData tests a key against that set, and subclasses implement onError and
 * onUpdate. The static fields hold the key strings the listeners use.
 */
package com.lannelor.activity.pdf;

import java.util.HashSet;
import java.util.Set;

import messages.MessageProxy;

import pdf.PdfMktUpdate;
import pdf.PdfStrategiesReply;
import pdf.PdfStrategyDetailsReply;

public abstract class PdfDataListener {
	
	public static String MARKET_DATA = PdfMktUpdate.TYPE;
	
	public static String UNDERLYING_EXPIRY = "PU";
	
	public static String PDF_CHART = "PM_PC";
	
	public static String STRATEGIES = PdfStrategiesReply.TYPE;
	
	public static String STRATEGY_DETAILS = PdfStrategyDetailsReply.TYPE;
	
	public static String PERFORMANCE = "PP";
	
	/**
	 * The field initializer below runs before this constructor body even though it is declared
	 * later. Duplicate keys collapse into one, and an empty array accepts nothing.
	 */
	public PdfDataListener(final String dataTypes[]) {
		for (final String dt : dataTypes)
			m_acceptableDataTypes.add(dt);
	}

	public final Set<String> m_acceptableDataTypes = new HashSet<String>();
	
	public final boolean acceptData(final String dataType) {
		return m_acceptableDataTypes.contains(dataType);
	}

	public abstract void onError(final String dataType, final String errorMsg, final Integer errorCode, final boolean failedMessage, final MessageProxy message);
	public abstract void onUpdate(final String dataType);
}
