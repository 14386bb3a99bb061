/*
 * Lists the application builds. Each has an app name, a source site and a subcategory string, and
 * returns its own name for external services. currentApp chooses the build from feature checks in
 * a fixed priority order and defaults to ATWS. Only ATWS overrides the defaults to allow
 * pending-task popups and bulletins and to return portfolio totals flags; every other build gets
 * false, false and null.
 */
package control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import portfolio.PartitionAllocationDataAdapter;

public enum AppType {
    IMPACT("impact-app", "impact-app", "1642") {
        @Override
        public String nameForExternalService(AppServiceType serviceType) {
            switch (serviceType) {
                case TELEMETRY:
                case AB_FEATURE_REST:
                    // Telemetry and the AB feature REST service share one name; any other service
                    // type gets a placeholder name.
                    return "aImpact";
                default:
                    return "unknownServiceForImpact";
            }
        }
    }, GLOBAL_TRADER("globaltrader-app", "global-trader", "1651") {
        @Override
        public String nameForExternalService(AppServiceType serviceType) {
            switch (serviceType) {
                case TELEMETRY:
                case AB_FEATURE_REST:
                    return "aGT";
                default:
                    return "unknownServiceForGT";
            }
        }
    }, ATWS("atws-app", "tws-android", "1612") {
        @Override
        public String nameForExternalService(AppServiceType serviceType) {
            switch (serviceType) {
                case TELEMETRY:
                case AB_FEATURE_REST:
                    return "aTWS";
                default:
                    return "unknownServiceForATWS";
            }
        }

        @Override
        public boolean pendingTasksPopupAllowed() {
            return true;
        }

        @Override
        public boolean bulletinsAllowed() {
            return true;
        }

        @Override
        public List<String> portfolioTotalsFlags() {
            List<String> allTotalsFlags = new ArrayList<>();
            allTotalsFlags.addAll(PartitionAllocationDataAdapter.ATWS_PORTFOLIO_TOTALS_NAVMENU_FLAGS);
            allTotalsFlags.addAll(PartitionAllocationDataAdapter.ATWS_PORTFOLIO_TOTALS_TRADE_FLAGS);
            // A new unmodifiable list is built on each call, with the nav-menu flags first and the
            // trade flags after them.
            return Collections.unmodifiableList(allTotalsFlags);
        }
    }, HSBC(GLOBAL_TRADER.m_appName, GLOBAL_TRADER.m_srcSite, GLOBAL_TRADER.m_subCat) {
        @Override
        public String nameForExternalService(AppServiceType serviceType) {
            return GLOBAL_TRADER.nameForExternalService(serviceType);
        }
    };

    private final String m_appName;
    private final String m_srcSite;
    private final String m_subCat;

    AppType(String appName, String srcSite, String subCat) {
        m_appName = appName;
        m_srcSite = srcSite;
        m_subCat = subCat;
    }

    /**
     * The order matters: a build for which both useHsbcUi and globalTrader are true resolves to
     * HSBC.
     */
    public static AppType currentApp() {
        if (AllowedFeatures.useHsbcUi()) {
            return HSBC;
        }
        if (AllowedFeatures.globalTrader()) {
            return GLOBAL_TRADER;
        }
        if (AllowedFeatures.impactBuild()) {
            return IMPACT;
        }
        return ATWS;
    }

    public String appName() {
        return m_appName;
    }

    public String srcSite() {
        return m_srcSite;
    }

    public String subCat() {
        return m_subCat;
    }

    public boolean pendingTasksPopupAllowed() {
        return false;
    }

    public boolean bulletinsAllowed() {
        return false;
    }

    public abstract String nameForExternalService(AppServiceType serviceType);

    public List<String> portfolioTotalsFlags() {
        // The default is null rather than an empty list, so callers must check for it.
        return null;
    }
}
