/*
 * Loads chart study settings from the persistent config in a fixed order: group and study
 * defaults, then the user's own studies, then a one-time preselection of the first study. The
 * config records that preselection so it happens once.
 */
package com.lannelor.shared.chart;

import chart.StudiesSettings;

import com.lannelor.shared.persistent.Config;

public abstract class ChartSettingsStudiesHelper {

    public static void applyDefaults() {
        StudiesSettings.applyConfig(Config.INSTANCE.chartStudyGroupConfig(), Config.INSTANCE.chartStudyConfig());
        StudiesSettings.applyUserConfig(Config.INSTANCE.chartUserStudiesConfig());
        preselectFirstStudyIfNeeded();
    }

    public static void preselectFirstStudyIfNeeded() {
        // The flag is stored only when the preselection reports success, so a failed attempt is
        // retried on a later call. Once the flag is set, the short-circuit skips the call
        // entirely.
        if (!Config.INSTANCE.firstChartStudyPreselected() && StudiesSettings.preselectFirstStudy()) {
            Config.INSTANCE.firstChartStudyPreselected(true);
        }
    }

    public interface IChartNotifier {
        void notifySubscription();
    }
}
