/*
 * Loads the pending account disclaimers once through a custom-string request and shares them with
 * every caller. m_sendReqStatus moves from 0 to 10 when the first caller sends the request, and to
 * 20 when the reply is parsed. Callers arriving at 10 are queued in m_processors; callers arriving
 * at 20 are answered at once. The reply value is split by DISCLAIMERS_SEPARATOR into
 * "region=disclaimer" pairs stored with the region upper-cased.
 */
package custom;

import com.connection.util.BaseUtils;

import control.Control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicInteger;

import utils.S;

public class PendingAccountsDisclaimersHolder {

    public static final String DISCLAIMERS_SEPARATOR = Character.toString((char) 30);
    /**
     * Static, so every holder instance fills and hands out the same map.
     */
    public static final Map<String, String> s_pendingAccountDisclaimers = new HashMap<>();
    public final Object m_lock = new Object();
    public final AtomicInteger m_sendReqStatus = new AtomicInteger(0);  // 0 - not loaded, 10 - in request, 20 - loaded

    public final List<ICustomPendAccoDisclaimersProcessor> m_processors = new ArrayList<>();

    public void requestPendingAccountDisclaimers(ICustomPendAccoDisclaimersProcessor customPendAccoDisclaimersProcessor) {
        boolean isRequestNeeded = false;
        boolean isAlreadyReceived = false;
        synchronized (m_lock) {
            // Status checks and queueing happen under m_lock so only one caller moves the status
            // from 0 and sends the request.
            if (m_sendReqStatus.get() == 0) {
                m_processors.add(customPendAccoDisclaimersProcessor);
                m_sendReqStatus.set(10);
                isRequestNeeded = true;
            } else if (m_sendReqStatus.get() == 10) {
                m_processors.add(customPendAccoDisclaimersProcessor);
            } else {
                isAlreadyReceived = true;
            }
        }
        // The request is sent outside the lock.
        if (isRequestNeeded) {
            Control.instance().requestCustomStrings(CustomString.PENDING_ACCOUNT_DISCLAIMERS, new ICustomStringProcessor() {
                @Override
                public void onCustomStringsReceived(List<CustomString> list) {
                    for (CustomString customString : list) {
                        StringTokenizer crTokenizer;
                        // Entries without a value, such as rejected keys, add nothing.
                        if (BaseUtils.isNotNull(customString.value())) {
                            crTokenizer = new StringTokenizer(customString.value(), DISCLAIMERS_SEPARATOR);
                        } else {
                            crTokenizer = null;
                        }
                        while (crTokenizer != null && crTokenizer.hasMoreTokens()) {
                            // StringTokenizer merges consecutive delimiters, so "us=Text" gives
                            // key "US" and value "Text", and "us=a=b" keeps only "a".
                            StringTokenizer strTokenizer = new StringTokenizer(crTokenizer.nextToken(), "=");
                            String region = strTokenizer.hasMoreTokens() ? strTokenizer.nextToken() : null;
                            String disclaimer = strTokenizer.hasMoreTokens() ? strTokenizer.nextToken() : null;
                            if (BaseUtils.isNotNull(region) && BaseUtils.isNotNull(disclaimer)) {
                                s_pendingAccountDisclaimers.put(region.toUpperCase(), disclaimer);
                            } else {
                                S.err(String.format("PendingAccountsDisclaimersHolder: wrong format in response'%s'", customString.value()));
                            }
                        }
                    }
                    synchronized (m_lock) {
                        // Setting 20 before notifying makes later callers take the immediate
                        // branch.
                        m_sendReqStatus.set(20);
                    }
                    // Each queued processor gets the same map instance, then the queue is emptied.
                    for (ICustomPendAccoDisclaimersProcessor customPendAccoDisclaimersProcessor : m_processors) {
                        customPendAccoDisclaimersProcessor.onPendingAccountDisclaimers(s_pendingAccountDisclaimers);
                    }
                    m_processors.clear();
                }
            });
        } else if (isAlreadyReceived) {
            customPendAccoDisclaimersProcessor.onPendingAccountDisclaimers(s_pendingAccountDisclaimers);
        }
    }

}
