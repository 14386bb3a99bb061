/*
 * Parses the server's group and study configuration strings into a list of study groups, each
 * holding its studies and their typed parameters. parse tokenizes each string on "|" and hands the
 * first token to parseMarkerToken, which dispatches on "#G", "#S" or "#T" and then recurses on
 * whatever marker token a section handler stops at. Groups must be read first because parseStudy
 * looks each study's group up in m_groups. Custom choice values are attached only after all input
 * is read, so "#T" sections may follow the studies that use them.
 */
package chart;

import com.connection.util.BaseUtils;
import com.connection.util.StringTokenizer;

import control.Control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import utils.ArString;
import utils.S;
import utils.StringUtils;

public final class StudiesConfigParser {
    private static final String STUDY_TOKEN = "#S";
    private static final String CUSTOM_TYPE_TOKEN = "#T";
    private static final String GROUP_TOKEN = "#G";

    private static final String DOUBLE_TOKEN = "D";
    private static final String INTEGER_TOKEN = "I";

    private static final String TOKEN_START = "#";
    private static final String TOKEN_PART_DELIM = "|";
    private static final String SUB_COMPONENT_DELIM = "/";

    /**
     * When set, parseStudy rewrites two short-description templates and assigns fixed service ids
     * to one study by name.
     */
    public static boolean SIMULATION_ON;
    /**
     * When set, inject rewrites one parameter range in the study config before it is tokenized.
     */
    public static boolean s_dbgInject;

    /**
     * Filled by addCustomType and read back only in postProcessCustomParams.
     */
    public Hashtable m_customTypes = new Hashtable();  //Hashtable<type_code, Hashtable<SecType, ArString(values)> >
    /**
     * StudyGroup objects that received at least one study, in the order of their first study; this
     * is the list parse returns.
     */
    public List m_studies = new ArrayList();
    /**
     * Group id to StudyGroup lookup; the empty id maps to the default group unless the group
     * config redefines it.
     */
    public Map m_groups = new HashMap();

    /**
     * The fields accumulate and are not cleared here, so calling parse again on the same instance
     * adds to the earlier results.
     */
    public List parse(String gropsConfig, String studiesConfig) {
        if (Control.logAll()) {
            S.debug("StudiesConfigParser.parse()");
            S.debug(" groupConfig=" + gropsConfig);
            S.debug(" studyConfig=" + studiesConfig);
        }

        // default group for studies without a known group
        StudyGroup defaultGroup = new StudyGroup("", "");
        // Registered before groups are parsed so parseStudy can fall back to it for studies with
        // no group or an unknown one.
        m_groups.put("", defaultGroup);

        // A null group config is allowed; every study then lands in the default group.
        if (BaseUtils.isNotNull(gropsConfig)) {
            final StringTokenizer groupsTok = new StringTokenizer(gropsConfig, TOKEN_PART_DELIM);
            if (groupsTok.hasMoreTokens()) {
                // parseGroups consumes every remaining token as id/name pairs, so nothing after a
                // '#G' section is dispatched as another marker.
                parseMarkerToken(groupsTok, groupsTok.nextToken());
            }
        }

        String injectedStudiesConfig = inject(studiesConfig);
        final StringTokenizer studiesTok = new StringTokenizer(injectedStudiesConfig, TOKEN_PART_DELIM);
        if (studiesTok.hasMoreTokens()) {
            // Chained sections such as '#T|...|#S|...|#S|...' are followed through the recursion
            // in parseMarkerToken.
            parseMarkerToken(studiesTok, studiesTok.nextToken());
        }

        // all studies without group should be added to the end
        if (!defaultGroup.studies().isEmpty()) {
            // remove and contains compare groups by id through StudyGroup.equals; the default
            // group was appended when its first study was seen, so removing and re-adding moves it
            // behind all named groups.
            m_studies.remove(defaultGroup);
            m_studies.add(defaultGroup);
        }
        // Runs last because custom types may be defined after the studies that reference them.
        postProcessCustomParams();
        return m_studies;
    }


    /**
     * Gives each custom choice parameter of every parsed study the secType-to-values table
     * registered under its custom type code.
     */
    public final void postProcessCustomParams() {
        for (Iterator iterator = m_studies.iterator(); iterator.hasNext(); ) {
            StudyGroup group = (StudyGroup) iterator.next();
            for (Iterator iterator1 = group.studies().iterator(); iterator1.hasNext(); ) {
                StudySettings studySettings = (StudySettings) iterator1.next();
                List params = studySettings.params();
                for (Iterator iterator2 = params.iterator(); iterator2.hasNext(); ) {
                    StudyParameter studyParameter = (StudyParameter) iterator2.next();
                    // custom choice parameter
                    if (studyParameter.type() == 4) {
                        StudyParameter.ParameterChoiceCustom choiceCustom = (StudyParameter.ParameterChoiceCustom) studyParameter;
                        String customType = choiceCustom.customType();
                        // null when no '#T' entry defined this code, and that null is passed on as
                        // is.
                        Hashtable values = (Hashtable) m_customTypes.get(customType);
                        choiceCustom.customValues(values);
                    }
                }
            }
        }
    }


    /**
     * Dispatches one section by its marker, then recurses on the marker the handler returned, so
     * one call is stacked per section. An unknown marker is logged and ends parsing because
     * nothing further is read; a null from a handler means the tokens ran out or the section
     * stopped on an error.
     */
    public final void parseMarkerToken(StringTokenizer tokenizer, String token) {
        final boolean logAll = Control.logAll();
        String markerToken = null;

        if (token.equals(STUDY_TOKEN)) {
            if (logAll) {
                S.debug("STUDY_TOKEN");
            }
            markerToken = parseSupportedStudyAndParameters(tokenizer);
        } else if (token.equals(CUSTOM_TYPE_TOKEN)) {
            if (logAll) {
                S.debug("CUSTOM_TYPE_TOKEN");
            }
            markerToken = parseCustomTypes(tokenizer);
        } else if (token.equals(GROUP_TOKEN)) {
            if (logAll) {
                S.debug("GROUP_TOKEN");
            }
            parseGroups(tokenizer);
        } else {
            S.err("unsupported MarkerToken='" + token + "'");
        }

        if (markerToken != null) {
            parseMarkerToken(tokenizer, markerToken);
        }
    }

    /**
     * Reads tokens strictly as id, name pairs until none remain, so a trailing id with no name is
     * dropped. A repeated id replaces the earlier group in m_groups, and an id of '' replaces the
     * default group there.
     */
    public final void parseGroups(StringTokenizer tokenizer) {
        //Logging
        final boolean logAll = Control.logAll();
        if (logAll) {
            S.debug(" parseGroups()");
        }

        //parse config
        while (tokenizer.hasMoreTokens()) {
            final String groupId = tokenizer.nextToken();
            if (logAll) {
                S.debug(" groupId=" + groupId);
            }

            if (tokenizer.hasMoreTokens()) {
                final String groupName = tokenizer.nextToken();
                if (logAll) {
                    S.debug("  groupName=" + groupName);
                }

                //create & cache
                final StudyGroup group = new StudyGroup(groupId, groupName);
                m_groups.put(groupId, group);
            }
        }
    }


    /**
     * Handles one '#S' section: the first token is the study header, each later token is a
     * parameter of that study, and the first token starting with '#' ends the section and is
     * returned. Example: '#S|study|p1|p2|#S|...' adds p1 and p2 and returns '#S'. A header that
     * parseStudy rejects returns null, which stops the whole parse.
     */
    public final String parseSupportedStudyAndParameters(StringTokenizer tokenizer) {
        final boolean logAll = Control.logAll();
        if (logAll) {
            S.debug("parseSupportedStudyAndParameters()");
        }

        //must have more tokens
        if (!tokenizer.hasMoreTokens()) {
            return null;
        }

        //study start
        final String token = tokenizer.nextToken();
        if (logAll) {
            S.debug(" token=" + token);
        }
        final StudySettings studySettings = parseStudy(token);
        if (studySettings == null) {
            return null;
        }

        //study parameters until the next marker token
        while (tokenizer.hasMoreTokens()) {
            final String config = tokenizer.nextToken();
            if (logAll) {
                S.debug(" config=" + config);
            }
            if (config.startsWith(TOKEN_START)) {
                //no more config, return the marker token
                if (logAll) {
                    S.debug("  TOKEN_START");
                }
                return config;
            }
            parseStudyParameter(config, studySettings);
        }
        return null;
    }

    /**
     * Splits the header on '/' into code, name, description and short description, optionally
     * followed by a worst-line attribute, a group id and service ids. Example: 'C/N/D/S/2/g1'
     * gives worstLineAttribute 2, group 'g1' and null serviceIds. Fewer than four parts logs an
     * error and returns null.
     */
    public final StudySettings parseStudy(String token) {
        if (Control.logAll()) {
            S.debug("parseStudy() token=" + token);
        }

        final ArString parts = StringUtils.stringSplit(token, SUB_COMPONENT_DELIM);
        final int length = parts.size();
        if (length >= 4) {
            String code = parts.getString(0);
            String name = parts.getString(1);
            String description = parts.getString(2);
            String shortDescription = parts.getString(3);

            if (Control.logAll()) {
                S.debug(" code=" + code + "; name=" + name + "; description=" + description + "; shortDescription=" + shortDescription);
            }

            if (SIMULATION_ON) {
                if (shortDescription.contains("ChiOsc(%PSA%,%PFA%)")) {
                    shortDescription = shortDescription.replace("ChiOsc(%PSA%,%PFA%)", "ChiOsc(%PSA%[,%PFA%])");
                }
                if (shortDescription.contains("CMF(%PRD%)")) {
                    shortDescription = shortDescription.replace("CMF(%PRD%)", "CMF([%PRD%])");
                }
            }

            int worstLineAttribute = 0;
            String groupName = "";
            String serviceIds = null;
            if (length > 4) {
                String worstLineAttributeStr = parts.getString(4);
                if (Control.logAll()) {
                    S.debug(" worstLineAttributeStr=" + worstLineAttributeStr);
                }
                // A non-numeric value throws NumberFormatException, which propagates out of parse.
                worstLineAttribute = Integer.parseInt(worstLineAttributeStr);

                if (length > 5) {
                    groupName = parts.getString(5);
                    if (Control.logAll()) {
                        S.debug(" group=" + groupName);
                    }

                    if (length > 6) {
                        serviceIds = parts.getString(6);
                        if (Control.logAll()) {
                            S.debug(" serviceIds=" + serviceIds);
                        }
                    }
                }
            }

            // Compared against the raw name, before unHexEncode runs on it below.
            if (SIMULATION_ON && name.equals("Accumulation Swing Index")) {
                serviceIds = "123;234";
            }

            //include study into its group, unknown groups fall back to the default group
            StudyGroup studyGroup = (StudyGroup) m_groups.get(groupName);
            if (studyGroup == null) {
                S.warning("study group '" + groupName + "' not found");
                studyGroup = (StudyGroup) m_groups.get("");
            }

            // code and serviceIds are passed as written; only the three text fields are
            // hex-decoded.
            final StudySettings settings = new StudySettings(code, StringUtils.unHexEncode(name),
                    StringUtils.unHexEncode(description), StringUtils.unHexEncode(shortDescription), worstLineAttribute,
                    studyGroup, serviceIds);

            studyGroup.addStudy(settings);
            if (!m_studies.contains(studyGroup)) {
                m_studies.add(studyGroup);
            }
            return settings;

        } else {
            S.err("unexpected Custom Type definition: '" + token + "'");
            return null;
        }
    }


    /**
     * Expects code/name/type/defaults split on '/'. Fewer than four parts logs an error and the
     * study simply lacks that parameter.
     */
    public static void parseStudyParameter(String config, StudySettings settings) {
        if (Control.logAll()) {
            S.debug("parseStudyParameter() config: " + config);
        }

        final ArString parts = StringUtils.stringSplit(config, SUB_COMPONENT_DELIM);
        if (parts.size() >= 4) {
            String code = parts.getString(0);
            String name = parts.getString(1);
            String type = parts.getString(2);
            String defaultsStr = parts.getString(3);

            if (Control.logAll()) {
                S.debug("  code: " + code + "; name: " + name + "; type: " + type + "; defaultsStr: " + defaultsStr);
            }

            final Hashtable defaults = toDefaultsMap(defaultsStr);
            addStudyParameter(code, name, type, defaults, settings);

        } else {
            S.err("unexpected Parameter definition: '" + config + "'");
        }
    }

    /**
     * Example: 'a:1;b:2' becomes {a=1, b=2}.
     */
    public static Hashtable toDefaultsMap(String defaultsStr) {
        final ArString parts = StringUtils.stringSplit(defaultsStr, ";");
        return toDefaultsMap(parts);
    }

    /**
     * Each part is split at its first ':', so 'k:x:y' maps k to 'x:y'; parts without ':' are
     * skipped, and a repeated key keeps its last value.
     */
    public static Hashtable toDefaultsMap(ArString parts) {
        final Hashtable defaults = new Hashtable();
        for (int i = 0; i < parts.size(); i++) {
            final String part = parts.getString(i);
            final int semiIdx = part.indexOf(":");
            if (semiIdx != -1) {
                defaults.put(part.substring(0, semiIdx), part.substring(semiIdx + 1));
            }
        }
        return defaults;
    }


    /**
     * The checks run in this order: 'I[...]' ranged integer, exactly 'I' unbounded integer,
     * 'D[...]' ranged double, any other type starting with 'D' a double with format '#0.0#' and
     * step 0.1, and everything else a custom choice keyed by the type string. So 'I5' becomes a
     * custom choice. param stays null only when a bracketed form has too few ';' parts.
     */
    public static void addStudyParameter(String code, String name, String type, Hashtable defaults, StudySettings settings) {
        final boolean logAll = Control.logAll();
        if (logAll) {
            S.debug("addStudyParameter() code=" + code + "; name=" + name + "; type=" + type);
        }

        StudyParameter param = null;
        if (type.startsWith(INTEGER_TOKEN) && type.endsWith("]")) {
            param = addIntegerParam(code, name, type, defaults);
        } else if (type.equals(INTEGER_TOKEN)) {
            if (logAll) {
                S.debug(" INTEGER_TOKEN");
            }
            param = new StudyParameter.ParameterInteger(code, name, defaults, Integer.MIN_VALUE, Integer.MAX_VALUE);
        } else if (type.startsWith(DOUBLE_TOKEN) && type.endsWith("]")) {
            param = addDoubleParam(code, name, type, defaults);
        } else if (type.startsWith(DOUBLE_TOKEN)) {
            if (logAll) {
                S.debug(" DOUBLE_TOKEN");
            }
            param = new StudyParameter.ParameterDouble(code, name, defaults, -Double.MAX_VALUE, Double.MAX_VALUE,
                    "#0.0#", 0.1);
        } else {
            param = new StudyParameter.ParameterChoiceCustom(code, name, defaults, type);
        }

        if (param != null) {
            settings.addParameter(param);
        } else {
            S.err("unexpected StudyParameter definition: " + "code=" + code + ", name=" + name + ", type=" + type + ", defaults=" + defaults);
        }
    }

    /**
     * Parses 'D[min;max;format;step]': substring(2) drops 'D[' and the step's last character, the
     * ']', is cut. Example: 'D[0;100;#0.00;0.5]' gives min 0, max 100, format '#0.00', step 0.5.
     * An empty min or max means no bound, a bad step throws, and fewer than four parts returns
     * null.
     */
    public static StudyParameter addDoubleParam(String code, String name, String type, Hashtable defaults) {
        if (Control.logAll()) {
            S.debug(" DOUBLE_TOKEN [] type=" + type);
        }
        final ArString tparts = StringUtils.stringSplit(type, ";");
        StudyParameter param = null;
        if (tparts.size() >= 4) {
            // format: D[min;max;format;step]
            String minStr = tparts.getString(0).substring(2);
            String maxStr = tparts.getString(1);
            final String format = tparts.getString(2);
            String stepStr = tparts.getString(3);

            try {
                stepStr = stepStr.substring(0, stepStr.length() - 1);
                final double min = minStr.length() == 0 ? -Double.MAX_VALUE : Double.parseDouble(minStr);
                final double max = maxStr.length() == 0 ? Double.MAX_VALUE : Double.parseDouble(maxStr);
                final double step = Double.parseDouble(stepStr);
                if (Control.logAll()) {
                    S.debug("  minStr=" + minStr + "; maxStr=" + maxStr + "; format=" + format + "; stepStr=" + stepStr
                            + "; stepStr'=" + stepStr + "; min=" + min + "; max=" + max + "; step=" + step);
                }
                param = new StudyParameter.ParameterDouble(code, name, defaults, min, max, format, step);
            } catch (NumberFormatException e) {
                // Rethrown unchecked, so a bad type aborts the whole parse instead of leaving a
                // half-built study.
                throw new RuntimeException("Invalid study parameter type '" + type + "': " + e);
            }
        }
        return param;
    }

    /**
     * Same scheme for 'I[min;max]': 'I[1;1000]' gives min 1 and max 1000, and 'I[;]' gives the
     * full int range. Fewer than two parts returns null, which addStudyParameter logs.
     */
    public static StudyParameter addIntegerParam(String code, String name, String type, Hashtable defaults) {
        if (Control.logAll()) {
            S.debug(" INTEGER_TOKEN [] type=" + type);
        }
        final ArString tparts = StringUtils.stringSplit(type, ";");
        StudyParameter param = null;
        if (tparts.size() >= 2) {
            // format: I[min;max]
            String minStr = tparts.getString(0).substring(2);
            String maxStr = tparts.getString(1);

            try {
                maxStr = maxStr.substring(0, maxStr.length() - 1);
                final int min = minStr.length() == 0 ? Integer.MIN_VALUE : Integer.parseInt(minStr);
                final int max = maxStr.length() == 0 ? Integer.MAX_VALUE : Integer.parseInt(maxStr);
                if (Control.logAll()) {
                    S.debug("  minStr=" + minStr + "; maxStr=" + maxStr + "; maxStr'=" + maxStr + "; min=" + min + "; max=" + max);
                }
                param = new StudyParameter.ParameterInteger(code, name, defaults, min, max);
            } catch (NumberFormatException e) {
                throw new RuntimeException("Invalid study parameter type '" + type + "'" + e);
            }

        }
        return param;
    }


    /**
     * Handles a '#T' section: every token up to the next one starting with '#' is a custom type
     * definition, and that marker is returned; null means the tokens ran out.
     */
    public final String parseCustomTypes(StringTokenizer tokenizer) {
        //Logging
        final boolean logAll = Control.logAll();
        if (logAll) {
            S.debug("parseCustomTypes()");
        }

        //parse config
        String token = null;
        while (tokenizer.hasMoreTokens()) {
            token = tokenizer.nextToken();
            if (logAll) {
                S.debug(" token=" + token);
            }

            if (token.startsWith(TOKEN_START)) {
                //TOKEN_START found, return unparsed
                return token;
            }
            parseCustomType(token);
        }
        return null;
    }

    /**
     * Expects code/secType/values split on '/', with values separated by ';'. Example:
     * 'T1/STK/a;b' stores [a, b] for STK under T1. Fewer than three parts logs an error and skips
     * the token.
     */
    public final void parseCustomType(String token) {
        if (Control.logAll()) {
            S.debug("parseCustomType() token=" + token);
        }

        final ArString parts = StringUtils.stringSplit(token, SUB_COMPONENT_DELIM);
        if (parts.size() >= 3) {
            String code = parts.getString(0);
            String secType = parts.getString(1);
            String valuesStr = parts.getString(2);

            if (Control.logAll()) {
                S.debug(" code=" + code + "; secType=" + secType + "; valuesStr=" + valuesStr);
            }

            final ArString values = StringUtils.stringSplit(valuesStr, ";");
            addCustomType(code, secType, values);
        } else {
            S.err("unexpected Custom Type definition: '" + token + "'");
        }
    }

    /**
     * The inner table for a code is created on first use; a repeated code and sec type pair
     * replaces the earlier values.
     */
    public final void addCustomType(String code, String secType, ArString values) {
        Hashtable values2 = (Hashtable) m_customTypes.get(code);
        if (values2 == null) {
            values2 = new Hashtable();
            m_customTypes.put(code, values2);
        }
        values2.put(secType, values);
    }

    /**
     * When s_dbgInject is set, raises the lower bound of the 'PRD/Period' parameter from 1 to 5 by
     * exact text replacement; otherwise, or when that text is absent, the config comes back
     * unchanged.
     */
    public static String inject(String studiesConfig) {
        if (s_dbgInject) {
            S.err("studyConfig injected");
            String studyCode = "PRD";

            studiesConfig = studiesConfig.replace(
                    studyCode + "/Period/I[1;1000]/*:9",
                    studyCode + "/Period/I[5;1000]/*:9");
        }
        return studiesConfig;
    }
}
