/*
 * Wraps the PdfPerformanceScannerType used for a PDF performance chart.
 */
package ui.table;

import pdf.PdfPerformanceScannerType;

public class PdfExpanderPerformanceChartParams {

    public final PdfPerformanceScannerType m_priceScannerType;
    
    /**
     * The scannerType string is not kept; only the scanner type object is stored.
     */
    public PdfExpanderPerformanceChartParams (String scannerType, PdfPerformanceScannerType priceScannerType) {
        m_priceScannerType = priceScannerType;
    }
    
    public PdfPerformanceScannerType priceScannerType() {
        return m_priceScannerType;
    }
}
