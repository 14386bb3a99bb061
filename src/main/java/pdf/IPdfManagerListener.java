/*
 * Callback contract for parsed PDF replies, with one method per reply kind, plus onError, which
 * carries the failing message's type, code and proxy.
 */
package pdf;

import messages.MessageProxy;

public interface IPdfManagerListener {

    void onContractChanged(PdfContractChangeReplyMessage reply);

    void onMktUpdate(PdfMktUpdate reply);

    void onPdfChart(PdfChartReply reply);

    void onPerformanceUpdate(PdfPerformanceReply reply);

    void onStrategiesUpdate(PdfStrategiesReply reply);

    void onStrategyDetails(PdfStrategyDetailsReply reply);

    void onError(String type, String msg, Integer errorCode, boolean isProblabError, MessageProxy msgProxy);

}
