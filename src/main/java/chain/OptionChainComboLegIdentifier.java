package chain;

import utils.PairData;

// conidex + quantity for a leg of the complex entity
public class OptionChainComboLegIdentifier extends PairData<String, Integer> {

    /**
     * Quantity is boxed, so a null size is accepted here and passed on to the request.
     */
    public OptionChainComboLegIdentifier(String conidex, Integer quantity) {
        super(conidex, quantity);
    }

    public String conidex() {
        return m_valOne;
    }

    public  Integer size() {
        return m_valTwo;
    }
}
