/*
 * Holds process-wide study state: the parsed catalog of study groups in DEF_STUDIES and the chosen
 * studies in SELECTED_STUDIES. queryConfig fetches the raw group and study strings from the
 * server, applyConfig parses them into the catalog, and getById and findFirstStudy supply catalog
 * entries whose copies fill the selection. Each method here that touches SELECTED_STUDIES locks on
 * it, while DEF_STUDIES is replaced as a whole reference. getStudiesConfig serializes the
 * selection and applyUserConfig rebuilds it.
 */
package chart;

import com.connection.util.BaseUtils;

import contract.SecType;

import control.Control;

import custom.CustomString;
import custom.ICustomStringProcessor;

import history.StudyLineData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import utils.ArString;
import utils.S;
import utils.StringUtils;

public abstract class StudiesSettings {
    /**
     * Set by the queryConfig callback even when the reply is unusable, so later queryConfig calls
     * skip the request until reset clears it.
     */
    public static boolean s_configReceived = false;
    public static String s_groupConfig = null;
    /**
     * Raw strings of the last config that parsed without an exception; unchanged when parsing
     * fails.
     */
    public static String s_studyConfig = null;

    public static final int SUPPORTED_LINE_PLACEMENT = StudyLineData.StudyLinePlacement.SEPARATE_CHART.id();
    /**
     * Not final: applyConfig swaps in a new list instead of mutating this one, so a reader
     * iterating the old list is not affected.
     */
    public static List DEF_STUDIES = new ArrayList();    //List<StudyGroup>
    /**
     * Filled with copy() results in preselectFirstStudy and applyUserConfig; addSelectedStudy adds
     * whatever it is given.
     */
    public static final List SELECTED_STUDIES = new ArrayList();   //List<StudySettings>

    /**
     * A null study config changes nothing; any exception from parsing, such as a bad number in a
     * parameter type, is logged and the previous catalog stays.
     */
    public static void applyConfig(String groupConfig, String studyConfig) {
        if (BaseUtils.isNotNull(studyConfig)) {
            final StudiesConfigParser strategyFactory = new StudiesConfigParser();
            try {
                DEF_STUDIES = strategyFactory.parse(groupConfig, studyConfig);
                StudiesSettings.s_studyConfig = studyConfig;
                StudiesSettings.s_groupConfig = groupConfig;
            } catch (Exception e) {
                S.err("error parsing studies config: " + e + ".config: '" + studyConfig + "' :", e);
            }
        }
    }

    /**
     * Acts only when nothing is selected and a catalog exists, so a restored user selection is
     * never overridden; the copy gets STK defaults and true reports that it was added.
     */
    public static boolean preselectFirstStudy() {
        synchronized (SELECTED_STUDIES) {
            if (SELECTED_STUDIES.isEmpty() && DEF_STUDIES.size() > 0) {
                final StudySettings firstStudy = findFirstStudy();
                if (firstStudy != null) {
                    final StudySettings settings = firstStudy.copy();
                    settings.applyDefaults(SecType.STK.key());
                    SELECTED_STUDIES.add(settings);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The inner loop returns its first element, so this yields the first study of the first group
     * that has one.
     */
    public static StudySettings findFirstStudy() {
        for (Iterator iterator = DEF_STUDIES.iterator(); iterator.hasNext(); ) {
            StudyGroup studyGroup = (StudyGroup) iterator.next();
            List studies = studyGroup.studies();
            for (Iterator iterator1 = studies.iterator(); iterator1.hasNext(); ) {
                return (StudySettings) iterator1.next();
            }
        }
        return null;
    }

    /**
     * Linear search in catalog order; the first match wins and null means an unknown id.
     */
    public static StudySettings getById(String id) {
        for (Iterator iterator = DEF_STUDIES.iterator(); iterator.hasNext(); ) {
            final StudyGroup studyGroup = (StudyGroup) iterator.next();
            final List studies = studyGroup.studies();
            for (Iterator iterator1 = studies.iterator(); iterator1.hasNext(); ) {
                StudySettings studySettings = (StudySettings) iterator1.next();
                if (studySettings.id().equals(id)) {
                    return studySettings;
                }
            }
        }
        return null;
    }

    /**
     * The prefix counts enabled studies only: with [A on, B off, C on] and real-time charts
     * allowed, A's entry gets '0/' and C's gets '1/'. Returns null, not an empty list, when none
     * is enabled.
     */
    public static List studyConfig(String secType) {
        final List studyConfigs = new ArrayList();
        synchronized (SELECTED_STUDIES) {
            int index = 0;
            for (Iterator iterator = SELECTED_STUDIES.iterator(); iterator.hasNext(); ) {
                final StudySettings studySettings = (StudySettings) iterator.next();
                if (studySettings.enabled()) {
                    String studyConfig = studySettings.idConfig(secType);
                    if (Control.instance().allowedFeatures().allowRealtimeCharts()) {
                        studyConfig = index + "/" + studyConfig;
                    }
                    studyConfigs.add(studyConfig);
                    ++index;
                }
            }
        }
        return studyConfigs.isEmpty() ? null : studyConfigs;
    }


    /**
     * Writes 'enabled|idConfig||' for every selected study, disabled ones included, using the
     * separators applyUserConfig splits on.
     */
    public static String getStudiesConfig() {
        final StringBuilder sb = new StringBuilder();
        synchronized (SELECTED_STUDIES) {
            for (Iterator iterator = SELECTED_STUDIES.iterator(); iterator.hasNext(); ) {
                StudySettings studySettings = (StudySettings) iterator.next();
                sb.append(studySettings.enabled()).append("|").append(studySettings.idConfig()).append("||");
            }
        }
        return sb.toString();
    }

    /**
     * Entries split on '||', fields on '|': first field 'true' enables, second is a catalog id,
     * the rest are 'key=value' pairs split at the first '='. Entries with fewer than two fields
     * are skipped and unknown ids are dropped. The list is built outside the lock and swapped in
     * at once; null keeps the current selection.
     */
    public static void applyUserConfig(String userConfig) {
        S.log("apply last user selected config: '" + userConfig + "'", true);
        if (userConfig != null) {
            final List selectedStudies = new ArrayList();
            final ArString configParts = StringUtils.stringSplit(userConfig, "||");
            for (Iterator iterator = Arrays.asList(configParts.toStrArray()).iterator(); iterator.hasNext(); ) {
                final String configPart = (String) iterator.next();
                final List studyConfigProps = Arrays.asList(StringUtils.stringSplit(configPart, "|").toStrArray());
                if (studyConfigProps.size() < 2) {
                    continue;
                }

                final boolean enabled = BaseUtils.equals("true", (String) studyConfigProps.get(0));
                final String studyDefId = (String) studyConfigProps.get(1);
                final StudySettings settingsDef = StudiesSettings.getById(studyDefId);
                if (settingsDef != null) {
                    final Map params = new HashMap();
                    for (int i = 2; i < studyConfigProps.size(); i++) {
                        final String paramConfig = (String) studyConfigProps.get(i);
                        int index = paramConfig.indexOf("=");
                        if (index != -1) {
                            params.put(paramConfig.substring(0, index), paramConfig.substring(index + 1));
                        }
                    }
                    StudySettings settings = settingsDef.copy();
                    settings.enabled(enabled);
                    settings.applyUserConfig(params);
                    selectedStudies.add(settings);
                } else {
                    S.err("user study config entry '" + configPart + "' ignored - no such study");
                }
            }
            synchronized (SELECTED_STUDIES) {
                SELECTED_STUDIES.clear();
                SELECTED_STUDIES.addAll(selectedStudies);
            }
        }
    }

    /**
     * The catalog is applied only when both values arrive without error, yet every reply sets the
     * received flag and runs the runnable, so callers must cope with an unchanged catalog.
     */
    public static void queryConfig(final Runnable runnable) {
        if (StudiesSettings.s_configReceived) {
            runnable.run();
        } else {
            S.log("requesting STUDY_CONFIG & GROUP_CONFIG from server...", true);
            final ArrayList cpList = new ArrayList();
            cpList.add(new CustomString("STUDY_CONFIG"));
            cpList.add(new CustomString("GROUP_CONFIG"));
            Control.instance().requestCustomStrings(cpList, new ICustomStringProcessor() {
                @Override
                public void onCustomStringsReceived(List customParams) {
                    //parse
                    StudiesSettings.s_configReceived = true;
                    if (customParams != null) {
                        String studyConfig = null;
                        String groupConfig = null;
                        CustomString customString;
                        for (Iterator iterator = customParams.iterator(); iterator.hasNext(); ) {
                            customString = (CustomString) iterator.next();
                            if (BaseUtils.isNull(customString.error())) {
                                String value = customString.value();
                                String key = customString.key();
                                if (key.equals("STUDY_CONFIG")) {
                                    studyConfig = value;
                                } else if (key.equals("GROUP_CONFIG")) {
                                    groupConfig = value;
                                }
                            }
                        }
                        if ((studyConfig != null) && (groupConfig != null)) {
                            StudiesSettings.applyConfig(groupConfig, studyConfig);
                        }
                    }
                    //loaded
                    runnable.run();
                }
            });
        }
    }

    public static void addSelectedStudy(StudySettings settings) {
        synchronized (SELECTED_STUDIES) {
            SELECTED_STUDIES.add(settings);
        }
    }

    /**
     * Removes only the first element equal to settings; one that is absent is ignored.
     */
    public static void removeSelectedStudy(StudySettings settings) {
        synchronized (SELECTED_STUDIES) {
            int index = SELECTED_STUDIES.indexOf(settings);
            if (index != -1) {
                SELECTED_STUDIES.remove(index);
            }
        }
    }

    /**
     * Returns a snapshot array so callers iterate without holding the lock.
     */
    public static StudySettings[] getSelectedStudies() {
        synchronized (SELECTED_STUDIES) {
            return (StudySettings[]) SELECTED_STUDIES.toArray(new StudySettings[SELECTED_STUDIES.size()]);
        }
    }

    public static boolean configReceived() {
        return s_configReceived;
    }

    /**
     * Clears the flag so the next queryConfig asks the server again; DEF_STUDIES and the selection
     * are kept.
     */
    public static void reset() {
        StudiesSettings.s_configReceived = false;
        StudiesSettings.s_studyConfig = null;
        StudiesSettings.s_groupConfig = null;
    }
}
