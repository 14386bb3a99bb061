/*
 * Holds the five string fields read from a combo identifier reply;
 * OptionChainComboIdentifierCommand fills it from tag values and hands it to
 * IOptionChainComboIdentifierProcessor.onComboIdentifier.
 */
package chain;

public class ComboIdentifier {

    public final String m_conidex;
    public final String m_contractDescription;
    public final String m_strategyName;
    public final String m_comboPremium;
    public final String m_comboMultiplier;

    public ComboIdentifier(String conidex, String contractDescription, String strategyName,
                           String comboPremium, String comboMultiplier) {
        m_conidex = conidex;
        m_contractDescription = contractDescription;
        m_strategyName = strategyName;
        m_comboPremium = comboPremium;
        m_comboMultiplier = comboMultiplier;
    }

    /**
     * Only the conidex has an accessor; the other values are read through their public final
     * fields.
     */
    public String conidex() {return m_conidex;}
}
