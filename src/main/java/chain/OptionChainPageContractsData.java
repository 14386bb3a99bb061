/*
 * Links one strike row to its owning OptionChainPageData, which creates one per row in its
 * contracts list.
 */
package chain;

public class OptionChainPageContractsData {

    public final OptionChainPageData m_optionChainPageData;
    public final OptionChainStrikeContractsData m_contractsData;

    public OptionChainPageContractsData(OptionChainPageData optionChainPageData,
                                        OptionChainStrikeContractsData contractsData) {
        m_optionChainPageData = optionChainPageData;
        m_contractsData = contractsData;
    }
}
