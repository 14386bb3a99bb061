/*
 * Immutable holder of five strings read from tags by OptionChainPerformanceDetailsBasicCommand;
 * the values stay raw text and are not parsed into numbers.
 */
package chain;

public class OptionChainPerformanceDetailsBasicDataModel {
    public final String m_profitProbabilityExplanation;
    public final String m_maxLoss;
    public final String m_breakEven;
    public final String m_maxReturn;
    public final String m_profitProbability;

    /**
     * All five parameters are Strings, so a wrong argument order still compiles; the explanation
     * comes first and the profit probability last.
     */
    public OptionChainPerformanceDetailsBasicDataModel(String profitProbabilityExplanation,
                                                       String maxLoss, String breakEven, String maxReturn,
                                                       String profitProbability) {
        m_profitProbabilityExplanation = profitProbabilityExplanation;
        m_maxLoss = maxLoss;
        m_breakEven = breakEven;
        m_maxReturn = maxReturn;
        m_profitProbability = profitProbability;
    }

    public String breakEven() {
        return m_breakEven;
    }

    public String maxLoss() {
        return m_maxLoss;
    }

    public String maxReturn() {
        return m_maxReturn;
    }

    public String profitProbability() {
        return m_profitProbability;
    }

    public String profitProbabilityExplanation() {
        return m_profitProbabilityExplanation;
    }
}
