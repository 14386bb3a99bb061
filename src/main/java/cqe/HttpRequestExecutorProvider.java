package cqe;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class HttpRequestExecutorProvider {
    public static enum RequestType {
        COMPANY_LOGO, IA_PARTITION, CHARITY, CARBON, FRIENDS_REFERRAL, LOGIN, SEARCH, NEWS2_LANGUAGES, UAR, IBKR_COST_REPORT_PDF, CQE;

        public ExecutorService getExecutor() {
            // Each call returns a new single-thread executor. Requests sharing a cached executor
            // therefore run one at a time.
            return Executors.newSingleThreadExecutor();
        }
    }

    public static HashMap s_executorsMap = new HashMap();

    /**
     * Creates one executor lazily for each request type and caches it. The map is a plain HashMap
     * whose check-then-put runs under the class lock, so concurrent first calls share one
     * executor.
     */
    public static synchronized ExecutorService httpRequestExecutor(RequestType requestType) {
        if(s_executorsMap.containsKey(requestType)) {
            return (ExecutorService)s_executorsMap.get(requestType);
        } else {
            ExecutorService executorService = requestType.getExecutor();
            s_executorsMap.put(requestType, executorService);
            return executorService;
        }
    }
}
