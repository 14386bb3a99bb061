/*
 * Holds the option chain state for one conidex: the exchanges, the expirations and one
 * OptionChainPageData per expiration. requestExpirations sends a request through Control. On
 * success it replaces those fields, rebuilds m_pages and sets m_expirationsRequested, so later
 * calls answer ok at once without a new request. The callback may be null; fail leaves the
 * previous state and the flag untouched, so a later call sends the request again.
 */
package chain;

import com.connection.util.BaseUtils;

import control.Control;

import java.util.ArrayList;
import java.util.List;

public class OptionChainDataModel {

    public final String m_conidex;
    public final String m_toShowConidex;
    public final String m_secType;

    public final List<OptionChainPageData> m_pages = new ArrayList<>();

    public List<String> m_exchanges;
    public String m_currentExchange;
    public List<OptionChainExpirationData> m_expirations = new ArrayList<>();
    public OptionChainExpirationData m_currentExpiration;

    /**
     * Set only after a successful reply; requestExpirations checks it to avoid repeat requests.
     */
    public boolean m_expirationsRequested;

    public OptionChainDataModel(String conidex, String toShowConidex, String secType,
                                String currentExchange) {
        m_conidex = conidex;
        m_toShowConidex = toShowConidex;
        m_secType = secType;
        m_currentExchange = currentExchange;
    }

    public void requestExpirations(boolean rollover, IOkFailCallback callback) {
        if (m_expirationsRequested) {
            if (callback != null) callback.ok();
            return;
        }

        OptionChainDataRequest req;

        // Rollover requests use m_conidex and ignore m_toShowConidex, the sec type and the
        // exchange.
        if (rollover)
            req = OptionChainDataRequest.createRolloverRequest(m_conidex);
        else {
            // m_toShowConidex takes precedence when BaseUtils.isNotNull accepts it; for example,
            // with conidex A and toShowConidex B the request carries B.
            String reqConidex = BaseUtils.isNotNull(m_toShowConidex) ? m_toShowConidex : m_conidex;
            req = OptionChainDataRequest.createExpirationsRequest(reqConidex, m_secType, m_currentExchange);
        }

        Control.instance().requestOptionChainExpirations(req, new IOptionChainExpirationsProcessor() {

            @Override
            public void fail(String txt) {
                if (callback != null)
                    callback.fail(txt);
            }

            @Override
            public void onExpirations(List<String> exchanges, String currentExchange,
                                      List<OptionChainExpirationData> expirations,
                                      OptionChainExpirationData currentExpiration) {
                m_exchanges = exchanges;
                m_currentExchange = currentExchange;
                m_expirations = expirations;
                m_currentExpiration = currentExpiration;

                // Pages are rebuilt from the new list, each pointing back to this model, so
                // m_pages stays in step with m_expirations.
                m_pages.clear();

                for (OptionChainExpirationData expData : expirations) {
                    OptionChainPageData pd = new OptionChainPageData(OptionChainDataModel.this, expData);
                    m_pages.add(pd);
                }

                m_expirationsRequested = true;
                if (callback != null)
                    callback.ok();
            }
        });
    }

    // can be null
    public String currentExchange() {
        return m_currentExchange;
    }

    public OptionChainExpirationData currentExpiration() {return m_currentExpiration;}

    // can be null
    public List<String> exchanges() {
        return m_exchanges;
    }

    // not null
    public List<OptionChainExpirationData> expirations() {return m_expirations;}

    public List<OptionChainPageData> pages() { return m_pages; }
}
