/*
 * Holds the contracts of one expiration page within an OptionChainDataModel. requestContracts asks
 * Control for contracts using the expiration id. On success it stores the currency and rows,
 * rebuilds m_pageContracts with one entry per row, and sets m_contractsRequested so later calls
 * answer ok without a new request. On fail nothing changes, so a later call sends the request
 * again; the callback may be null.
 */
package chain;

import control.Control;

import java.util.ArrayList;
import java.util.List;

public class OptionChainPageData {

    public final OptionChainDataModel m_optionChainDataModel;
    public final OptionChainExpirationData m_expirationData;

    public final List<OptionChainPageContractsData> m_pageContracts = new ArrayList<>();

    /**
     * Null until the first successful contracts reply.
     */
    public List<OptionChainStrikeContractsData> m_contractsData;
    public String m_currency;

    public boolean m_contractsRequested;

    public OptionChainPageData(OptionChainDataModel optionChainDataModel,
                               OptionChainExpirationData expirationData) {
        m_optionChainDataModel = optionChainDataModel;
        m_expirationData = expirationData;
    }

    public void requestContracts(IOkFailCallback callback) {
        if (m_contractsRequested) {
            if (callback != null) callback.ok();
            return;
        }

        OptionChainDataRequest req = OptionChainDataRequest.createContractsRequest(m_expirationData.id());

        Control.instance().requestOptionChainContracts(req, new IOptionChainContractsProcessor() {

            @Override
            public void fail(String txt) {
                if (callback != null)
                    callback.fail(txt);
            }

            @Override
            public void onContracts(String currency, List<OptionChainStrikeContractsData> contractsData) {
                m_currency = currency;
                m_contractsData = contractsData;

                m_pageContracts.clear();

                for (OptionChainStrikeContractsData contracts : contractsData) {
                    OptionChainPageContractsData pageContracts = new OptionChainPageContractsData(
                            OptionChainPageData.this, contracts);
                    m_pageContracts.add(pageContracts);
                }

                m_contractsRequested = true;
                if (callback != null)
                    callback.ok();
            }
        });
    }

    /**
     * Returns null before contracts have loaded; afterwards, the list the processor received.
     */
    public List<OptionChainStrikeContractsData> contractsData() {
        return m_contractsData;
    }

    /**
     * Null before loading; afterwards, the reply's currency, which is empty if the JSON had none.
     */
    public String currency() {return m_currency;}
}
