/*
 * Parses a space-separated list of chart bars, each written as strike|marketPdf|customPdf, into
 * PdfBar objects, then derives per-bar strike widths and the strike range. The constructor runs
 * three steps in order: it parses every bar, fills blank strike strings by extending the last
 * known strike step, and calls init() to compute widths, minimum and maximum from the now
 * completed strikes. PDF values are divided by 10^scaleExp and also multiplied by the reference
 * strike width into axe values, whose maximum getPdfAxeMax reports. Fields are public and mutable,
 * and init() can be run again.
 */
package com.lannelor.activity.pdf;

import android.util.Log;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

public class PdfChartData {

	/**
	 * Shared US-locale parser for strikes and prices, so '.' is the decimal separator.
	 */
	public static final NumberFormat NF = NumberFormat.getInstance( Locale.US);
	
	/**
	 * Width given to the last bar, and the factor that turns each PDF value into its axe value.
	 */
	public final double m_refStrikeWidth; // might be any
	public final double m_volIncrement;
	public final PdfBar[] m_bars;
	
	/**
	 * Set by init(); if no strike parses, the minimum stays Double.MAX_VALUE and the maximum stays
	 * 0.
	 */
	public double m_strikeMax;
	public double m_strikeMin;

	// scaleExp=N means that all prices in props
	// are multiplied by 10^N
	public PdfChartData( final String props, final int scaleExp, final double refStrikeWidth, final double volIncrement) {
		m_refStrikeWidth = refStrikeWidth;
		m_volIncrement = volIncrement;
		// A scaleExp of 2 gives a factor of 100, so a price field '338' becomes 3.38; strikes are
		// parsed separately and never scaled.
		final double scaleFactor = Math.pow( 10D, scaleExp);
		String[] barsStr = props.split( " ");
		int n = barsStr.length;

		// parse bars
		m_bars = new PdfBar[ n];
		// Bars keep their input order, which init() relies on when it computes widths from
		// neighbouring strikes.
		for (int i = 0; i < n; i++) {
			String barStr = barsStr[ i];
			m_bars[ i] = new PdfBar( barStr, scaleFactor, m_refStrikeWidth);
		}

		// find empty strikes and set the values
		fillEmptyStrikes( props);

		// init inner grid values
		init();
	}
	
	/**
	 * Recomputes the strike range and widths from the current strike strings. Only bars whose
	 * strike parses count toward the minimum and maximum.
	 */
	public final void init() {
		double strikeMin = Double.MAX_VALUE;
        double strikeMax = 0;
        int n = m_bars.length;
		double marketPdfMax = 0;
		double marketPdfAxeMax = 0;
		double marketPdfMin = Double.MAX_VALUE;
		double marketPdfAxeMin = Double.MAX_VALUE;
		
        for (int i = 0; i < n; i++) {
        	PdfBar bar = m_bars[i];
        	
            Double clMarketPdf = bar.marketPdf();
            if (clMarketPdf != null) {
                marketPdfMin = Math.min(marketPdfMin, clMarketPdf);
                marketPdfMax = Math.max(marketPdfMax, clMarketPdf);
            }

            Double marketPdfAxe = bar.marketPdfAxe();
            if (marketPdfAxe != null) {
            	marketPdfAxeMin = Math.min(marketPdfAxeMin, marketPdfAxe);
            	marketPdfAxeMax = Math.max(marketPdfAxeMax, marketPdfAxe);
            }

            // strike
            Double clStrike = bar.getStrike();
            if (clStrike != null) {
            	strikeMin = Math.min(strikeMin, clStrike);
                strikeMax = Math.max(strikeMax, clStrike);
            	
                // A bar's width is the next bar's strike minus its own, set only when both parse.
                // For example, strikes 100, 105 and 110 give widths 5 and 5, and refStrikeWidth
                // for the last bar. A bar next to an unparsed strike keeps its earlier width,
                // which is null if it was never set.
                if (i > 0) {
                    PdfBar prevBar = m_bars[i - 1];
                    Double prevStrike = prevBar.getStrike();
                    if (prevStrike != null) {
                        prevBar.strikeWidth(clStrike - prevStrike);
                    }
                }
            }
        }

        // recalc widths
        if (n > 0) {
        	// last const for last element
            PdfBar pdfBar = m_bars[n - 1];
            // The last bar has no following strike, so it takes refStrikeWidth.
            pdfBar.strikeWidth( m_refStrikeWidth);
        }
        m_strikeMin = strikeMin;
        m_strikeMax = strikeMax;
	} // update widths


	public double getPdfAxeMax() {
		return getPdfAxeMax( m_bars);
	}

    /**
     * Largest market or custom axe value across all bars, skipping nulls; it starts at 0, so an
     * empty array or all-null values give 0.
     */
    public static double getPdfAxeMax( PdfBar[] bars) {
    	double res = 0D;
    	final int n = bars.length;
    	for (int i = 0; i < n; i++) {
    		PdfBar bar = bars[ i];
    		Double pdfMarketAxe = bar.marketPdfAxe();
    		if (pdfMarketAxe != null) {
    			res = Math.max( res, pdfMarketAxe);
    		}
    		Double pdfCustomAxe = bar.customPdfAxe();
    		if (pdfCustomAxe != null) {
    			res = Math.max( res, pdfCustomAxe);
    		}
    	}
    	return res;
    }

    /**
     * Fills blank strike strings from the last known strike plus the last observed step, so runs
     * of blanks continue the sequence: '100', '105', '', '' become '110' and '115'. Leading blanks
     * stay blank because there is no earlier strike, and a blank right after the first strike
     * repeats that strike because the step is still 0.
     */
    public void fillEmptyStrikes( String props) {
    	int maxDecimals = calcMaxDecimalsInStrikes( m_bars);
    	// Pattern length: no decimals give '0'; two decimals, as in '187.25', give 2 + 2 = 4
    	// characters, '0.00', so filled strikes match the widest precision in the input.
    	maxDecimals = maxDecimals == 0? 1 : maxDecimals + 2; // "0" plus separator plus decimals, at least one decimal
    	String formatStr = "0.000000000000000000".substring( 0, maxDecimals);
        NumberFormat strikeFormat = new DecimalFormat( formatStr, new DecimalFormatSymbols( Locale.US));
        
        double strikeStep = 0D;
        int n = m_bars.length;
        String lastStrikeStr = null;
        for (int i = 0; i < n; i++) {
        	PdfBar bar = m_bars[ i];
        	String curStrikeStr = bar.strikeStr();
        	
        	// fill step
        	if (isNotNull( lastStrikeStr) && isNotNull( curStrikeStr)) {
        		double lastStrike;
        		try {
					lastStrike = NF.parse( lastStrikeStr).doubleValue();
				} catch (Exception e) {
					err( "error parsing lastStrike '" + lastStrikeStr + "'; i='" + i + "'; props='" +
						 props + "'");
					continue;
				}
        		double curStrike;
        		try {
					curStrike = NF.parse( curStrikeStr).doubleValue();
				} catch (Exception e) {
					err( "error parsing strike '" + curStrikeStr + "'; i='" + i + "'; props='" +
						 props + "'");
					continue;
				}
				strikeStep = curStrike - lastStrike;
        	}
        	
        	// fill strike
        	if (isNull( curStrikeStr) && isNotNull( lastStrikeStr)) {
				double lastStrike;
				try {
					lastStrike = NF.parse( lastStrikeStr).doubleValue();
				} catch (Exception e) {
					err( "error parsing lastStrike '" + lastStrikeStr + "'; i='" + i + "'; props='" +
						 props + "'");
					continue;
				}       		
				// The filled value becomes lastStrikeStr below, so the next blank adds the same
				// step again.
				curStrikeStr = strikeFormat.format( lastStrike + strikeStep);
        		bar.strikeStr( curStrikeStr);
        	}
        	
        	lastStrikeStr = curStrikeStr;
        }
    } // fill strikes

    /**
     * Counts the characters after the first '.', so '187.25' gives 2; strings without a dot count
     * as 0.
     */
    public static int calcMaxDecimalsInStrikes( PdfBar[] bars) {
    	int res = 0;
    	for (PdfBar bar : bars) {
    		String strikeStr = bar.strikeStr();
    		if (isNotNull( strikeStr)) {
    			int idx1 = strikeStr.indexOf( '.');
    			if (idx1 != -1) {
    				int decimals = strikeStr.length() - idx1 - 1;
    				res = Math.max( res, decimals);
    			}
    		}
    	}
    	return res;
    }

	/**
	 * Empty strings are treated the same as null throughout parsing.
	 */
	public static boolean isNotNull( String str) {
		return str != null && str.length() > 0;
	}

	public static boolean isNull( String str) {
		return str == null || str.length() == 0;
	}

	public static void err( String msg) {
		Log.e( "PdfChartData", msg);
	}

    /**
     * One bar: its raw strike and PDF strings plus parsed values; the strike is parsed lazily and
     * the width is assigned later by init().
     */
    public static class PdfBar {

		public final String m_marketPdfStr;
		public final String m_customPdfStr;

		public String m_strikeStr;
    	public Double m_strike;
    	public Double m_strikeWidth;
        public final Double m_marketPdf;
        public Double m_marketPdfAxe;
        public final Double m_customPdf;
        public Double m_customPdfAxe;
        
        public void strikeWidth( double width) {
        	m_strikeWidth = width;
        }
    	
        public PdfBar( String pairStr, double scaleFactor, double refStrikeWidth) {
			// '187|3.38|2.63'
    		String[] prices = pairStr.split( "\\|", -1);
    		String strikeStr = prices[ 0];
    		m_strikeStr = strikeStr;

    		// market
    		String marketPdfStr = prices[ 1];
    		m_marketPdfStr = marketPdfStr;
    		m_marketPdf = parse( marketPdfStr, "marketPdf", scaleFactor, pairStr);
    		if (m_marketPdf != null) {
    			// The axe value is the scaled PDF times the reference strike width; it stays null
    			// when the PDF is blank or unparsable.
    			m_marketPdfAxe = m_marketPdf * refStrikeWidth;
    		}

    		// custom
    		String customPdfStr = prices[ 2];
    		m_customPdfStr = customPdfStr;
    		m_customPdf = parse( customPdfStr, "customPdf", scaleFactor, pairStr);
    		if (m_customPdf != null) {
    			m_customPdfAxe = m_customPdf * refStrikeWidth;
    		}
		}

        public Double getStrike() {
        	// Caches the strike after the first successful parse. A failure is swallowed and
        	// leaves m_strike null, so later calls try again; once fillEmptyStrikes has set the
        	// string, a formerly blank strike can then resolve.
        	if (m_strike == null) {
        		try {
					double strike = NF.parse( m_strikeStr).doubleValue();
					m_strike = strike;
				} catch (Exception e) {
				}
        	}
			return m_strike;
		}

        /**
         * Returns the parsed value divided by scaleFactor, or null for blank input; unparsable
         * input logs an error and also returns null.
         */
        public static Double parse( String priceStr, String name, double scaleFactor, String pairStr) {
			if (isNotNull( priceStr)) {
				try {
					Number num = NF.parse( priceStr);
					double price = num.doubleValue();
					return new Double( price / scaleFactor);
				} catch (Exception e) {
					err( "error parsing " + name + " '" + priceStr + "; prop='" + pairStr + "'");
				}
			}
			return null;
		}

		public String toString() {
			return "PdfBar[strike=" + m_strike + "; marketPdf=" + m_marketPdfAxe + "; customPdf=" + m_customPdfAxe + "]";
		}

		public Double customPdfAxe() {
			return m_customPdfAxe;
		}

		public Double marketPdf() {
			return m_marketPdf;
		}

		public Double marketPdfAxe() {
			return m_marketPdfAxe;
		}

		public String strikeStr() {
			return m_strikeStr;
		}

		public void strikeStr( String strikeStr) {
			m_strikeStr = strikeStr;
		}

		public Double strikeWidth() {
			return m_strikeWidth;
		}
    } // PdfBar

    public PdfBar[] bars() {
    	return m_bars;
    }

	public double refStrikeWidth() {
		return m_refStrikeWidth;
	}

	public double strikeMax() {
		return m_strikeMax;
	}

	public double strikeMin() {
		return m_strikeMin;
	}

	public double volIncrement() {
		return m_volIncrement;
	}
} // PdfChartData
