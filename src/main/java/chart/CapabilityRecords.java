/*
 * Parses a capability string into sections of records keyed by marker, then answers chart
 * questions from them: which time periods, bar sizes and indicators a security type may use, its
 * default source price, annotation keys, and study and ORTH support. The constructor fills
 * m_capabilities. The typed lookup tables and the combined period and bar-size lists are built
 * lazily from it on first access and then cached, so edits to m_capabilities after that are not
 * seen. Queries combine three filters (the security-type record, the source-price record and the
 * time-period records), and "*" in a list means no restriction.
 */
package chart;

import com.connection.util.BaseUtils;

import java.util.AbstractCollection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import messages.AbstractMapIntToString;

import utils.ArString;
import utils.ArrayList;
import utils.OrderedHashtable;
import utils.StringUtils;

public class CapabilityRecords {
    /**
     * Cached result of supportsORTH; stays null until a single-record ORTH section has been read.
     */
    public Boolean m_supportsORTH;
    /**
     * Study names gathered on the first supportsStudies call and not rebuilt afterwards.
     */
    public ArString m_supportsStudies;
    /**
     * Lazy caches behind getAllBarSizes and getAllTimePeriods.
     */
    public ArString m_allBarSizes;
    public ArString m_allTimePeriods;

    /**
     * Maps each section marker (a token starting with "#") to the list of CapabilityRecord objects
     * that followed it in the capability string.
     */
    public final Hashtable m_capabilities = new Hashtable();
    /**
     * Reads only the cache, so it returns 0 until getAllTimePeriods has built the list, either
     * directly or through a query.
     */
    public int allTimePeriodsSize() {
        return m_allTimePeriods != null ? m_allTimePeriods.size() : 0;
    }

    /**
     * Per-section tables from record key to record, built on first use. Order matters for the two
     * ordered tables: getDefaultSourcePrice takes the first source-price key, and period and
     * bar-size lists follow time-period enumeration order.
     */
    public OrderedHashtable m_timePeriods;
    public OrderedHashtable m_sourcePrices;
    public Hashtable m_secTypes;
    public Hashtable m_indicators;
    public Hashtable m_annotations;

    /**
     * Section markers; each must appear as its own "|"-separated token for paresCapabilities to
     * start that section.
     */
    public static String INDICATORS_MARKER = "#I";
    public static String TIME_PERIOD_MARKER = "#T";
    public static String SEC_TYPE_MARKER = "#P";
    public static String SOURCE_PRICE_MARKER = "#S";
    public static String ANNOTATIONS_MARKER = "#A";
    public static String SUPPORT_STUDIES_MARKER = "#D";
    public static String ORTH_MARKER = "#R";

    public CapabilityRecords(String capabilities) {
        this(null, capabilities);
    }

    /**
     * The parent's sections are copied first. Any section named again in capabilities then
     * replaces the parent's list for that marker as a whole, while the record lists that are not
     * replaced stay shared with the parent, not cloned.
     */
    public CapabilityRecords(CapabilityRecords parent, String capabilities) {
        if (parent != null) {
            m_capabilities.putAll(parent.m_capabilities);
        }
        if (!BaseUtils.isNull(capabilities)) {
            paresCapabilities(m_capabilities, capabilities);
        }
    }

    /**
     * Joins chart periods for secType with commas, keeping only names in availablePeriods, or all
     * of them when it is null. For example, periods [A, B, C] with available {B, C} give "B,C",
     * and no match gives an empty string.
     */
    public String getAvailableChartPeriods(String secType, ArrayList availablePeriods) {
        ArString timePeriods = getChartPeriods(secType);
        StringBuffer buffer = new StringBuffer();
        int count = 0;
        for (int i = 0; i < timePeriods.size(); i++) {
            String timePeriod = (String) timePeriods.get(i);
            if (availablePeriods == null || availablePeriods.contains(timePeriod)) {
                if (count != 0) {
                    buffer.append(",");
                }
                buffer.append(timePeriods.get(i));
                count++;
            }
        }
        return buffer.toString();
    }

    public ArString getChartPeriods(String secType) {
        return getChartPeriods(secType, getDefaultSourcePrice(secType));
    }

    /**
     * True when at least one bar size other than a lone "l" remains for the period: [l] and []
     * give false, while [x] or [l, x] give true. The "l" entry is kept here (removeLine false) so
     * the size-one check can see it.
     */
    public boolean isBarSizeSupported(String secType, String timePeriod) {
        ArString barSizes = getBarSizes(secType, timePeriod, getDefaultSourcePrice(secType), false);
        return barSizes.size() > 1 || barSizes.size() == 1 && !barSizes.contains("l");
    }

    /**
     * Walks chart periods in order and keeps overwriting, so the result is the last supported
     * period, or null when none is.
     */
    public String findLastTimePeriodWithBarSupport(String secType) {
        String lastSupportedPeriod = null;
        ArString timePeriods = getChartPeriods(secType);
        for (int i = 0; i < timePeriods.size(); i++) {
            String timePeriod = timePeriods.getString(i);
            if (isBarSizeSupported(secType, timePeriod))
                lastSupportedPeriod = timePeriod;
        }
        return lastSupportedPeriod;
    }

    public ArString getBarSizes(String secType) {
        return getBarSizes(secType, null, getDefaultSourcePrice(secType), true);
    }

    /**
     * Uses group 0 of the security-type record. When that is absent or "*", it falls back to the
     * first key of the source-price table, and returns null if that table is empty. The null check
     * on secType is needed because Hashtable.get(null) throws.
     */
    public String getDefaultSourcePrice(String secType) {
        String defaultSourcePrice = null;

        CapabilityRecord secTypeDescr = secType == null ? null :
                (CapabilityRecord) secTypes().get(secType);
        if (secTypeDescr != null)
            defaultSourcePrice = secTypeDescr.getDataString(0, 0);
        if (defaultSourcePrice == null || "*".equals(defaultSourcePrice)) {
            Enumeration keys = sourcePrices().keys();
            if (keys.hasMoreElements()) {
                defaultSourcePrice = (String) keys.nextElement();
            }
        }
        return defaultSourcePrice;
    }

    /**
     * Keys of the annotations section, in Hashtable enumeration order, which is unspecified.
     */
    public ArString getAnnotations() {
        ArString result = new ArString();
        for (Enumeration keys = annotations().keys(); keys.hasMoreElements(); ) {
            result.add((String) keys.nextElement());
        }
        return result;
    }

    public boolean supportsVolume(String secType) {
        ArString indicators = getIndicators(secType);
        return indicators.contains("v") || indicators.contains("*");
    }

    public ArString getIndicators(String secType) {
        return getIndicators(secType, getDefaultSourcePrice(secType));
    }

    /**
     * Only an ORTH section with exactly one record sets the cache. Otherwise the cache stays null,
     * the section is re-read on every call, and the answer is false.
     */
    public boolean supportsORTH() {
        if (m_supportsORTH == null) {
            ArrayList records = (ArrayList) m_capabilities.get(ORTH_MARKER);
            if (records != null && records.size() == 1) {
                m_supportsORTH = AbstractMapIntToString.getBoolean(((CapabilityRecord) records.get(0)).getDataString(0, 0));
            }
        }
        return m_supportsORTH != null ? m_supportsORTH.booleanValue() : false;
    }

    /**
     * These bar sizes keep "l"; a line is allowed when the list is exactly ["*"] or contains "l".
     */
    public boolean lineAllowed(String secType) {
        ArString barSizes = getBarSizes(secType, null, getDefaultSourcePrice(secType), false);
        return barSizes.size() == 1 && "*".equals(barSizes.get(0)) || barSizes.contains("l");
    }

    /**
     * Candidates are the security type's group 1 period names, or every known period name when the
     * type has no record or its group is exactly ["*"]. Each candidate must match a time-period
     * record by name; when the source price has a record, that period's key must also appear in
     * the source price's group 1. For example, type periods [A, B], records t1 named A and t2
     * named B, and source-price group 1 [t2] give [B]. A record that lacks group 1 yields an empty
     * list and so no periods.
     */
    public final ArString getChartPeriods(String secType, String sourcePriceKey) {

        @SuppressWarnings( {"deprecation"}) Hashtable secTypes = secTypes();
        CapabilityRecord secTypeDescr = BaseUtils.isNull(secType) ? null :
                (CapabilityRecord) secTypes.get(secType);
        ArString possiblePeriods;
        if (secTypeDescr == null) {
            possiblePeriods = getAllTimePeriods();
        } else {
            possiblePeriods = secTypeDescr.getDataStrings(1);
            if (possiblePeriods.size() == 1 && "*".equals(possiblePeriods.get(0))) {
                possiblePeriods = getAllTimePeriods();
            }
        }
        ArString availablePeriods = new ArString();
        if (possiblePeriods != null) {
            @SuppressWarnings( {"deprecation"}) OrderedHashtable sourcePrices = sourcePrices();
            CapabilityRecord sourcePriceDesr = BaseUtils.isNull(sourcePriceKey) ? null :
                    (CapabilityRecord) sourcePrices.get(sourcePriceKey);
            ArString defaultTimePeriods = null;
            if (sourcePriceDesr != null) {
                defaultTimePeriods = sourcePriceDesr.getDataStrings(1);
            }

            for (int i = 0; i < possiblePeriods.size(); i++) {
                String possibleTimePeriodName = (String) possiblePeriods.get(i);
                CapabilityRecord possibleTimePeriod = findTimePeriodByName(possibleTimePeriodName);
                if (possibleTimePeriod != null)
                    if (defaultTimePeriods == null || defaultTimePeriods.contains(possibleTimePeriod.key())) {
                        availablePeriods.add(possibleTimePeriodName);
                    }
            }
        }
        return availablePeriods;
    }

    /**
     * Candidates come from the type's group 2, or from all bar sizes when the type has no record
     * or the group is exactly ["*"]. Each candidate, in order, must appear in the named period's
     * group 1 list (this check is skipped when the period is unknown or its list holds "*"
     * anywhere). It must also appear in some time period listed in the source price's group 1, and
     * must not be "l" when removeLine is set.
     */
    public final ArString getBarSizes(String secType, String timePeriod, String sourcePriceKey, boolean removeLine) {

        @SuppressWarnings( {"deprecation"}) Hashtable secTypes = secTypes();
        CapabilityRecord secTypeDescr = BaseUtils.isNull(secType) ? null :
                (CapabilityRecord) secTypes.get(secType);
        ArString possibleBarSizes;
        if (secTypeDescr == null) {
            possibleBarSizes = getAllBarSizes();
        } else {
            possibleBarSizes = secTypeDescr.getDataStrings(2);
            if (possibleBarSizes.size() == 1 && "*".equals(possibleBarSizes.get(0))) {
                possibleBarSizes = getAllBarSizes();
            }
        }
        CapabilityRecord periodDescr = BaseUtils.isNull(timePeriod) ? null :
                findTimePeriodByName(timePeriod);
        ArString periodBarSizes = periodDescr == null ? null : periodDescr.getDataStrings(1);
        @SuppressWarnings( {"deprecation"}) OrderedHashtable sourcePrices = sourcePrices();
        CapabilityRecord sourcePriceDesr = BaseUtils.isNull(sourcePriceKey) ? null :
                (CapabilityRecord) sourcePrices.get(sourcePriceKey);
        ArString defaultBarSizes = null;
        if (sourcePriceDesr != null) {
            defaultBarSizes = sourcePriceDesr.getDataStrings(1);
        }
        if (periodBarSizes != null && periodBarSizes.contains("*")) {
            periodBarSizes = null;
        }

        ArString availableBarSizes = new ArString();
        for (int i = 0; i < possibleBarSizes.size(); i++) {
            String possibleBarSize = possibleBarSizes.getString(i);
            if (periodBarSizes == null || periodBarSizes.contains(possibleBarSize))
                if (defaultBarSizes == null || isBarSizeInTimePeriods(possibleBarSize, defaultBarSizes))
                    if (!removeLine || !"l".equals(possibleBarSize))
                        availableBarSizes.add(possibleBarSize);
        }
        return availableBarSizes;
    }

    /**
     * Takes time-period keys, not names; unknown keys are skipped, and an empty list gives false.
     */
    public final boolean isBarSizeInTimePeriods(String barSize, ArString defaultTimePeriods) {
        for (int k = 0; k < defaultTimePeriods.size(); k++) {
            String timePeriodKey = (String) defaultTimePeriods.get(k);
            CapabilityRecord timePeriodDescr = (CapabilityRecord) timePeriods().get(timePeriodKey);
            if (timePeriodDescr != null && timePeriodDescr.getDataStrings(1).contains(barSize))
                return true;
        }
        return false;
    }

    /**
     * Linear scan matching group 0 entry 0 of each record; the first match in table order wins.
     * Every time-period record must have that entry, because a missing one makes getDataString
     * return null and equals then throws.
     */
    public final CapabilityRecord findTimePeriodByName(String possibleTimePeriodName) {
        for (Enumeration keys = timePeriods().keys(); keys.hasMoreElements(); ) {
            String key = (String) keys.nextElement();
            @SuppressWarnings( {"deprecation"}) CapabilityRecord record = (CapabilityRecord) timePeriods().get(key);
            if (record.getDataString(0, 0).equals(possibleTimePeriodName)) {
                return record;
            }
        }
        return null;
    }

    /**
     * Starts from all indicator keys and drops any not listed in the type's group 3 or the source
     * price's group 2. A "*" anywhere in a list, a null argument or a missing record disables that
     * filter, while a record that lacks the group filters out everything. Result order follows
     * Hashtable enumeration.
     */
    public final ArString getIndicators(String secType, String sourcePriceKey) {

        CapabilityRecord secTypeDescr = secType == null ? null :
                (CapabilityRecord) secTypes().get(secType);
        CapabilityRecord sourcePriceDesr = sourcePriceKey == null ? null :
                (CapabilityRecord) sourcePrices().get(sourcePriceKey);
        ArString secTypeIndicators = secTypeDescr == null ? null :
                secTypeDescr.getDataStrings(3);
        ArString sourcePriceIndicators = sourcePriceDesr == null ? null :
                sourcePriceDesr.getDataStrings(2);

        if (secTypeIndicators != null && secTypeIndicators.contains("*")) {
            secTypeIndicators = null;
        }
        if (sourcePriceIndicators != null && sourcePriceIndicators.contains("*")) {
            sourcePriceIndicators = null;
        }

        ArString availableIndicators = new ArString();
        @SuppressWarnings( {"deprecation"}) Hashtable indicators = indicators();
        for (Enumeration keys = indicators.keys(); keys.hasMoreElements(); ) {
            String possibleIndicator = (String) keys.nextElement();
            if (secTypeIndicators != null && !secTypeIndicators.contains(possibleIndicator))
                continue;
            if (sourcePriceIndicators != null && !sourcePriceIndicators.contains(possibleIndicator))
                continue;

            availableIndicators.add(possibleIndicator);
        }
        return availableIndicators;
    }

    /**
     * Union of every time period's group 1 bar sizes, without duplicates, in first-seen order. It
     * is computed once and the same list object is returned on every call, so callers must not
     * modify it.
     */
    public final ArString getAllBarSizes() {
        if (m_allBarSizes == null) {
            @SuppressWarnings( {"deprecation"}) OrderedHashtable timePeriods = timePeriods();
            ArString barSizes = new ArString();
            for (Enumeration keys = timePeriods.keys(); keys.hasMoreElements(); ) {
                String key = (String) keys.nextElement();
                @SuppressWarnings( {"deprecation"}) CapabilityRecord record = (CapabilityRecord) timePeriods().get(key);
                ArString data = record.getDataStrings(1);
                if (data != null) {
                    for (int i = 0; i < data.size(); i++) {
                        String barSize = data.getString(i);
                        if (!barSizes.contains(barSize)) {
                            barSizes.add(barSize);
                        }
                    }
                }
            }
            m_allBarSizes = barSizes;
        }
        return m_allBarSizes;
    }

    /**
     * Distinct period names from group 0 of each time-period record, in table order; cached like
     * getAllBarSizes.
     */
    public final ArString getAllTimePeriods() {
        if (m_allTimePeriods == null) {
            @SuppressWarnings( {"deprecation"}) OrderedHashtable timePeriods = timePeriods();
            ArString availableTimePeriods = new ArString();
            for (Enumeration keys = timePeriods.keys(); keys.hasMoreElements(); ) {
                String key = (String) keys.nextElement();
                @SuppressWarnings( {"deprecation"}) CapabilityRecord record = (CapabilityRecord) timePeriods().get(key);
                String timePeriod = record.getDataString(0, 0);
                if (!availableTimePeriods.contains(timePeriod)) {
                    availableTimePeriods.add(timePeriod);
                }
            }
            m_allTimePeriods = availableTimePeriods;
        }
        return m_allTimePeriods;
    }

    public final OrderedHashtable timePeriods() {
        if (m_timePeriods == null) {
            m_timePeriods = getCapabilityTypeMapOrdered(m_capabilities, TIME_PERIOD_MARKER);
        }
        return m_timePeriods;
    }

    public final OrderedHashtable sourcePrices() {
        if (m_sourcePrices == null) {
            m_sourcePrices = getCapabilityTypeMapOrdered(m_capabilities, SOURCE_PRICE_MARKER);
        }
        return m_sourcePrices;
    }

    public final Hashtable secTypes() {
        if (m_secTypes == null) {
            m_secTypes = getCapabilityTypeMap(m_capabilities, SEC_TYPE_MARKER);
        }
        return m_secTypes;
    }

    public final Hashtable indicators() {
        if (m_indicators == null) {
            m_indicators = getCapabilityTypeMap(m_capabilities, INDICATORS_MARKER);
        }
        return m_indicators;
    }

    public final Hashtable annotations() {
        if (m_annotations == null) {
            m_annotations = getCapabilityTypeMap(m_capabilities, ANNOTATIONS_MARKER);
        }
        return m_annotations;
    }

    /**
     * Builds a key-to-record map for one section. A missing section gives an empty map, and a
     * repeated key keeps the later record. Records without a key (no "=") cannot be stored because
     * Hashtable rejects null keys, so sections read through these maps need keyed records.
     */
    public static Hashtable getCapabilityTypeMap(Hashtable capabilities, String markerKey) {
        Hashtable hashTable = new Hashtable();
        ArrayList list = (ArrayList) capabilities.get(markerKey);
        if (list != null)
            for (int i = 0; i < list.size(); i++) {
                CapabilityRecord record = (CapabilityRecord) list.get(i);
                hashTable.put(record.key(), record);
            }
        return hashTable;
    }

    /**
     * Same as getCapabilityTypeMap, but fills an OrderedHashtable.
     */
    public static OrderedHashtable getCapabilityTypeMapOrdered(Hashtable capabilities, String markerKey) {
        OrderedHashtable hashTable = new OrderedHashtable();
        ArrayList list = (ArrayList) capabilities.get(markerKey);
        if (list != null)
            for (int i = 0; i < list.size(); i++) {
                CapabilityRecord record = (CapabilityRecord) list.get(i);
                hashTable.put(record.key(), record);
            }
        return hashTable;
    }

    /**
     * Splits on "=" into a key and a data part, using only the first two pieces; without "=" the
     * key is null. It then splits the data on ":" into groups and each group on ",". For example,
     * "K=a:b,c" gives key "K" and groups [[a], [b, c]]. Groups rejected by BaseUtils.isNotNull are
     * dropped, which shifts later groups to lower indexes.
     */
    public static CapabilityRecord decode(String capability) {
        String key = null;
        String dataStr = null;
        ArString elements = StringUtils.stringSplit(capability, "=");
        if (elements.size() > 1) {
            key = elements.getString(0).trim();
            dataStr = elements.getString(1).trim();
        } else {
            dataStr = elements.getString(0).trim();
        }
        ArString data = StringUtils.stringSplit(dataStr, ":");
        ArrayList newData = new ArrayList();
        for (int i = 0; i < data.size(); i++) {
            String subData = data.getString(i);
            if (BaseUtils.isNotNull(subData)) {
                newData.add(StringUtils.stringSplit(subData, ","));
            }
        }
        return new CapabilityRecord(key, newData);
    }

    /**
     * A token starting with "#" opens a new section under that marker, and each later token
     * becomes a record in it until the next marker. Tokens before the first marker are ignored,
     * and a repeated marker replaces the earlier section with a fresh list. For example,
     * "#T|t1=A:x|#S|s1" gives #T -> [t1] and #S -> [s1].
     */
    public static void paresCapabilities(Hashtable capabilities, String capabilitiesStr) {
        if (!BaseUtils.isNull(capabilitiesStr)) {
            ArString capArray = StringUtils.stringSplit(capabilitiesStr, "|");
            ArrayList supportList = null;
            for (int i = 0; i < capArray.size(); i++) {
                String curapStr = capArray.getString(i);
                if (curapStr.startsWith("#")) {
                    supportList = new ArrayList();
                    capabilities.put(curapStr, supportList);
                } else if (supportList != null) {
                    CapabilityRecord record = CapabilityRecords.decode(curapStr);
                    supportList.add(record);
                }
            }
        }
    }

    /**
     * The first call fills the cache with every group 0 name of every record in the studies
     * section. Later calls only test membership, so the section is read at most once.
     */
    public boolean supportsStudies(String studyName) {
        if (m_supportsStudies == null) {
            m_supportsStudies = new ArString();
            if (BaseUtils.isNotNull(studyName)) {
                ArrayList records = (ArrayList) m_capabilities.get(SUPPORT_STUDIES_MARKER);
                if (records != null)
                    for (CapabilityRecords.CapabilityRecord record : (AbstractCollection<CapabilityRecords.CapabilityRecord>) records) {
                        ArString studyNames = record.getDataStrings(0);
                        m_supportsStudies.addAll(studyNames);
                    }
            }
        }
        return m_supportsStudies.contains(studyName);
    }

    /**
     * Like findLastTimePeriodWithBarSupport, but returns every supported period in chart-period
     * order as a java.util.ArrayList.
     */
    public List getSupportedTimePeriodsForBarChart(String secType) {
        List supportedTimePeriods = new java.util.ArrayList();
        ArString interestedTimePeriods = getChartPeriods(secType);
        for (int idx = 0; idx < interestedTimePeriods.size(); idx++)
        {
            String timePeriod = interestedTimePeriods.getString(idx);
            if (isBarSizeSupported(secType, timePeriod))
            {
                supportedTimePeriods.add(timePeriod);
            }
        }
        return supportedTimePeriods;
    }


    /**
     * One decoded capability entry: an optional key and an ordered list of ArString groups.
     */
    public static class CapabilityRecord {
        public final String m_key;
        public final ArrayList m_data;

        public CapabilityRecord(String key, ArrayList data) {
            super();
            m_key = key;
            m_data = data;
        }

        /**
         * Returns null when either the group or the index within it is out of range.
         */
        public final String getDataString(int groupIndex, int index) {
            if (m_data.size() > groupIndex) {
                ArString subData = (ArString) m_data.get(groupIndex);
                if (subData.size() > index) {
                    return subData.getString(index);
                }
            }
            return null;
        }

        /**
         * Returns the stored group list itself, so edits by callers change the record; an absent
         * group gives a new empty ArString rather than null.
         */
        public final ArString getDataStrings(int groupIndex) {
            if (m_data.size() > groupIndex) {
                return (ArString) m_data.get(groupIndex);
            }
            return new ArString();
        }

        public final String key() {
            return m_key;
        }

        @Override
        public String toString() {
            return "CapabilityRecord[" + m_key + "]=" + m_data;
        }
    }
}
