/*
 * Caches algo configuration in a shared singleton and fetches through Control on a miss. Algo
 * lists are cached per ConidEx, and single algo details are cached under a key built from the algo
 * id and the exchange. A cache hit calls the handler at once on the caller's thread. Fetched
 * results are stored and delivered on the UI thread, and failures go straight to the handler with
 * nothing cached. cleanup() clears both caches on the UI thread.
 */
package orders;

import com.lannelor.shared.app.BaseTwsPlatform;
import com.connection.util.BaseUtils;

import contract.ConidEx;

import control.Control;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import utils.S;

public class AlgoConfigMgr {
    public static AlgoConfigMgr s_instance = new AlgoConfigMgr();

    /**
     * Maps keys of the form IBALGO_<algoId>_<exchange> to the Algo parsed for that key.
     */
    public final Map m_algos = Collections.synchronizedMap(new HashMap());
    public final Map m_mapToAlgosList = Collections.synchronizedMap(new HashMap<ConidEx, Collection<AlgoConfigResponse.Algo>>());

    public void cleanup() {
        BaseTwsPlatform.invokeInUIThread(() -> {
            m_algos.clear();
            m_mapToAlgosList.clear();
        });
    }

    /**
     * Returns null on a cache hit; otherwise it returns whatever Control's requestAlgoConfig
     * returns.
     */
    public String requestIbAlgoList(final ConidEx conidex, final IIbalgoConfigDataHandler processor) {
        final Collection<AlgoConfigResponse.Algo> algosList = (Collection<AlgoConfigResponse.Algo>) m_mapToAlgosList.get(conidex);
        if (!S.isNull(algosList)) {
            processor.onIbAlgoList(algosList);
            return null;
        }


        // Sends no algo id list and sets both the description and parameters flags to false, so
        // the request carries no INCLUDE_ALGOS tag.
        return Control.instance().requestAlgoConfig(conidex, null, false, false, new IAlgoConfigProcessor() {
            @Override
            public void fail(String errorMessage) {
                processor.fail(errorMessage);
            }

            @Override
            public void onAlgoConfig(AlgoConfigResponse response) {
                BaseTwsPlatform.invokeInUIThread(() -> {
                    m_mapToAlgosList.put(conidex, response.algos());
                    processor.onIbAlgoList(response.algos());

                });
            }
        });
    }

    public void requestIbAlgoParameters(final ConidEx conidex, String exchange, final String ibAlgoId, final IIbalgoConfigDataHandler processor) {
        // The explicit exchange takes precedence, and the ConidEx's own exchange string is the
        // fallback. For example, id "X" with a null exchange gives "IBALGO_X_" followed by the
        // ConidEx string.
        final String key = String.format("IBALGO_%s_%s", ibAlgoId, BaseUtils.isNotNull(exchange) ? exchange : conidex.conIdExchange());

        AlgoConfigResponse.Algo algo = (AlgoConfigResponse.Algo) m_algos.get(key);
        if (algo != null) {
            processor.onIbAlgoDetails(algo);
            return;
        }

        S.log("AlgoConfigMgr.requestIbAlgoParameters for " + key);
        // Asks for this single algo with its parameters but without its description.
        Control.instance().requestAlgoConfig(conidex, new ArrayList<>(Collections.singletonList(ibAlgoId)), false, true,
                new IAlgoConfigProcessor() {
                    @Override
                    public void fail(String errorMessage) {
                        processor.fail(errorMessage);
                    }

                    @Override
                    public void onAlgoConfig(AlgoConfigResponse response) {
                        BaseTwsPlatform.invokeInUIThread(() -> {
                            // If the response lacks this id, null is stored, and a later get on
                            // that key misses and triggers a new request.
                            AlgoConfigResponse.Algo algo = response.getAlgo(ibAlgoId);
                            m_algos.put(key, algo);
                            processor.onIbAlgoDetails(algo);

                        });
                    }
                });

    }

    public static AlgoConfigMgr instance() {
        return s_instance;
    }

    public interface IIbalgoConfigDataHandler {
        void fail(String errorMessage);

        void onIbAlgoList(Collection<AlgoConfigResponse.Algo> ibAlgoList);

        void onIbAlgoDetails(AlgoConfigResponse.Algo ibAlgo);
    }


}
