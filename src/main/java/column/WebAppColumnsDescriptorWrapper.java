/*
 * Parses a JSON descriptor of data fields and table columns into lookup maps, and keeps the result
 * in one static instance that other code reads through instance() and the static helpers. The
 * constructor reads "fields" first, because each column's "fields" and "sorting_fields" ids are
 * resolved against the fields map built in that pass. It then reads "columns", the legacy key map,
 * the table defaults and the market data panel defaults. Unknown field ids and rule ids are logged
 * and skipped, not thrown. A column without a "fields" array is left out.
 */
package column;

import android.view.Gravity;

import com.lannelor.shared.columnchooser.WebAppColumnsDescriptorUtil;
import com.connection.util.BaseUtils;

import contract.SecType;

import control.Control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zalbevio.ZalbeVioSorting;

import utils.S;

public class WebAppColumnsDescriptorWrapper {
    public static List FIELDS_WITH_NO_UI_HOLDER = new ArrayList(Arrays.asList("OPTION_EXERCISE_ZIG_ZAG", "LAST_PRICE_TICK"));
    /**
     * Set only by initialize. It stays null until a call succeeds, and a failed later call leaves
     * the previous instance in place.
     */
    public static WebAppColumnsDescriptorWrapper s_instance = null;
    /**
     * Rule id string to DisplayRules constant, filled as each constant is constructed and read by
     * DisplayRules.findById.
     */
    public static java.util.Map s_rulesMap = new HashMap<>();
    /**
     * Column id to ColumnDescriptor, holding only columns that had a "fields" array.
     */
    public final Map m_columnsMap;
    public final Map m_fieldsMap;
    /**
     * Fix tags of every resolved field of any column flagged one_time_session.
     */
    public final Set m_oneTimeSessionFixTags;
    /**
     * Fix tag to field id. When two fields share a tag, the one parsed later wins.
     */
    public final Map m_fixTagFieldIdMap;
    /**
     * Fix tag to the field's mask_id, with the same last-wins rule as the field id map.
     */
    public final Map m_fixTagMktFlagMap;
    public final Map m_legacyIdToDescColIdMap;
    /**
     * Table type to its default column ids, from "default_columns".
     */
    public final Map m_tableDefaultColumnsMap;
    /**
     * Keyed both by security type key and by underlyingId, since underlying column lists share
     * this map.
     */
    public final Map m_mktPanelDefaultColumnsMap;
    /**
     * Security type to the underlyingId whose column list sits in the default columns map.
     */
    public final Map m_mktPanelUnderLyingMap;

    /**
     * Catches every Throwable, including malformed JSON and a missing "fields" or "columns" array.
     * It logs the error instead of propagating it, so callers must handle a null instance().
     */
    public static void initialize(String data) {
        try {
            s_instance = new WebAppColumnsDescriptorWrapper(data);
        } catch (Throwable t) {
            S.err("WebAppColumnsDescriptorWrapper.initialize failed", t);
        }
    }

    public WebAppColumnsDescriptorWrapper(String data) throws JSONException {
        this.m_columnsMap = new HashMap<>();
        this.m_fieldsMap = new HashMap<>();
        this.m_oneTimeSessionFixTags = new HashSet<>();
        this.m_fixTagFieldIdMap = new HashMap<>();
        this.m_fixTagMktFlagMap = new HashMap<>();
        this.m_legacyIdToDescColIdMap = new HashMap<>();
        this.m_tableDefaultColumnsMap = new HashMap<>();
        this.m_mktPanelDefaultColumnsMap = new HashMap<>();
        this.m_mktPanelUnderLyingMap = new HashMap<>();
        // getJSONArray throws when "fields" or "columns" is missing, which aborts construction.
        JSONObject root = new JSONObject(data);
        JSONArray fieldsArray = root.getJSONArray("fields");
        for (int i = 0; i < fieldsArray.length(); i++) {
            JSONObject fieldJson = fieldsArray.getJSONObject(i);
            // optString and optInt give "" and 0 for missing keys. Fields without fix_tag
            // therefore all share tag 0, and fields without mask_id share mask 0.
            FieldDescriptor fieldDescriptor = new FieldDescriptor(fieldJson.optString("id"), fieldJson.optInt("fix_tag"), fieldJson.optInt("mask_id"), DisplayRules.parse(fieldJson.optJSONArray("display_rules")), WebColumnOptionData.parseOptions(fieldJson.optJSONArray("options")));
            this.m_fieldsMap.put(fieldDescriptor.id(), fieldDescriptor);
            this.m_fixTagFieldIdMap.put(fieldDescriptor.fixTag(), fieldDescriptor.id());
            this.m_fixTagMktFlagMap.put(fieldDescriptor.fixTag(), fieldDescriptor.maskId());
        }
        JSONArray columnsArray = root.getJSONArray("columns");
        for (int i = 0; i < columnsArray.length(); i++) {
            JSONObject columnJson = columnsArray.getJSONObject(i);
            // display_name_short is passed raw, as an array or a string, and parseShortTitles
            // normalises it to a list.
            ColumnDescriptor columnDescriptor = new ColumnDescriptor(columnJson.optString("id"), columnJson.optString("description"), columnJson.optString("display_name"), columnJson.has("display_name_short") ? columnJson.get("display_name_short") : null, DisplayRules.parse(columnJson.optJSONArray("display_rules")), WebColumnOptionData.parseOptions(columnJson.optJSONArray("options")), columnJson.optString("server_sort_key"), columnJson.optString("SSO"), columnJson.optBoolean("one_time_session"), columnJson.optString("version"));
            // SERVER_SORTING contains "SORT", so findSortingOption keeps it in sortingOptions and
            // this check can see it.
            if (WebColumnOptionData.containsOption(columnDescriptor.sortingOptions(), WebColumnOptionData.Type.SERVER_SORTING)) {
                // When the allowed features give no answer (null), nothing is registered. When
                // server sorting is allowed, the entry is keyed by the column id, otherwise by
                // server_sort_key.
                Boolean allowServerSorting = Control.instance().allowedFeatures().allowServerSorting();
                if (allowServerSorting != null) {
                    ZalbeVioSorting.createIfNotExist(allowServerSorting.booleanValue() ? columnDescriptor.id() : columnDescriptor.serverSortKey(), columnDescriptor.displayName());
                }
            }
            // Sorting fields are resolved even for a column that is later dropped for lacking
            // "fields". Only resolved ids are kept.
            JSONArray sortingFieldArray = columnJson.optJSONArray("sorting_fields");
            List sortingFields = new ArrayList();
            if (sortingFieldArray != null) {
                for (int j = 0; j < sortingFieldArray.length(); j++) {
                    String sortingFieldId = sortingFieldArray.getString(j);
                    FieldDescriptor sortingField = (FieldDescriptor) this.m_fieldsMap.get(sortingFieldId);
                    if (sortingField != null) {
                        sortingFields.add(sortingField);
                    } else {
                        S.err(String.format("WebAppColumnsDescriptorWrapper: not found sorting field ID=\"%s\" defined in column description\"%s\"", sortingFieldId, columnJson));
                    }
                }
            }
            JSONArray columnFieldsArray = columnJson.optJSONArray("fields");
            List fields = new ArrayList();
            // A present but empty "fields" array still keeps the column, with no fields. Only a
            // missing array excludes it.
            if (columnFieldsArray != null) {
                for (int j = 0; j < columnFieldsArray.length(); j++) {
                    String fieldId = columnFieldsArray.getString(j);
                    FieldDescriptor field = (FieldDescriptor) this.m_fieldsMap.get(fieldId);
                    if (field != null) {
                        fields.add(field);
                    } else {
                        S.err(String.format("WebAppColumnsDescriptorWrapper: not found field ID=\"%s\" defined in column description\"%s\"", fieldId, columnJson));
                    }
                }
                columnDescriptor.setFields(fields, sortingFields);
                // Registers the column's fix tags so isOneTimeSessionTag can recognise them in
                // incoming data.
                if (columnDescriptor.oneTimeSession()) {
                    for (FieldDescriptor oneTimeField : (List<FieldDescriptor>) fields) {
                        this.m_oneTimeSessionFixTags.add(Integer.valueOf(oneTimeField.fixTag()));
                    }
                }
                this.m_columnsMap.put(columnDescriptor.id(), columnDescriptor);
            } else {
                S.err(String.format("WebAppColumnsDescriptorWrapper: Exclude column which doesn't have field. Column ID = %s; Name = %s", columnDescriptor.id(), columnDescriptor.displayName()));
            }
        }
        // These three readers depend only on the root object, not on the maps filled above.
        parseLegacyNewMap(root);
        parseDefaultColumns(root);
        parseDefaultMktDataPanelColumns(root);
    }

    /**
     * Lookup uses Integer equality, so a null tag simply returns false.
     */
    public boolean isOneTimeSessionTag(Integer tag) {
        return this.m_oneTimeSessionFixTags.contains(tag);
    }

    public boolean isKnownTag(Integer tag) {
        return this.m_fixTagFieldIdMap.containsKey(tag);
    }

    /**
     * Returns null for a tag no parsed field carries.
     */
    public String findFieldId(Integer tag) {
        return (String) this.m_fixTagFieldIdMap.get(tag);
    }

    public FieldDescriptor findFieldDescriptorById(String id) {
        return (FieldDescriptor) this.m_fieldsMap.get(id);
    }

    public Map columnsMap() {
        return this.m_columnsMap;
    }

    public String findColumnIdByLegacyId(String s) {
        return (String) this.m_legacyIdToDescColIdMap.get(s);
    }

    public List tableDefaultColumnIds(String tableType) {
        return (List) this.m_tableDefaultColumnsMap.get(tableType);
    }

    public List mktPanelDefaultColumnIds(String secType) {
        return (List) this.m_mktPanelDefaultColumnsMap.get(secType);
    }

    public String relatedUnderLyingColumnLayoutId(String secType) {
        return (String) this.m_mktPanelUnderLyingMap.get(secType);
    }

    /**
     * Linear scan over a HashMap. If several fields share a mask, which id comes back is
     * unspecified; for example mask 0 matches any field that lacked mask_id. A null mask throws on
     * intValue.
     */
    public String findFieldIdByMask(Integer mask) {
        for (FieldDescriptor fieldDescriptor : (Collection<FieldDescriptor>) this.m_fieldsMap.values()) {
            if (fieldDescriptor.m_maskId == mask.intValue()) {
                return fieldDescriptor.id();
            }
        }
        return null;
    }

    /**
     * Returns null when no field has this fix tag.
     */
    public Integer findMaskIdByFixTag(int tag) {
        return (Integer) this.m_fixTagMktFlagMap.get(Integer.valueOf(tag));
    }

    /**
     * Returns false for an id that BaseUtils.isNull rejects, when initialize never succeeded, or
     * when the column was excluded or unknown.
     */
    public static boolean isColumnSupported(String columnId) {
        boolean supported = false;
        if (BaseUtils.isNull(columnId)) {
            return false;
        }
        WebAppColumnsDescriptorWrapper instance = instance();
        Map columnsMap = instance != null ? instance.columnsMap() : null;
        if (!BaseUtils.isNull(columnsMap) && columnsMap.containsKey(columnId)) {
            supported = true;
        }
        return supported;
    }

    /**
     * Returns true whenever a default list exists for secType.key(), even an empty one.
     */
    public static boolean isMktPanelSupported(SecType secType) {
        WebAppColumnsDescriptorWrapper instance = instance();
        if (instance == null || instance.mktPanelDefaultColumnIds(secType.key()) == null) {
            return false;
        }
        return true;
    }

    /**
     * Each entry must be an object with "table" and "columns", otherwise it throws and the whole
     * constructor fails. Ids are stored via toString, and a repeated table name keeps the last
     * list.
     */
    public final void parseDefaultColumns(JSONObject data) throws JSONException {
        JSONArray jsonArray = data.optJSONArray("default_columns");
        if (jsonArray == null) {
            return;
        }
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = (JSONObject) jsonArray.get(i);
            JSONArray columnsArray = jsonObject.getJSONArray("columns");
            List columnIds = new ArrayList();
            for (int j = 0; j < columnsArray.length(); j++) {
                Object columnId = columnsArray.get(j);
                if (columnId != null) {
                    columnIds.add(columnId.toString());
                }
            }
            this.m_tableDefaultColumnsMap.put(jsonObject.getString("table"), columnIds);
        }
    }

    /**
     * For each panel, columns are stored under secType. For example
     * {"secType":"X","columns":["a"],"underlying":["b","c"],"underlyingId":"X_U"} yields X→[a] and
     * X_U→[b,c] in the defaults map, plus X→X_U in the underlying map.
     */
    public final void parseDefaultMktDataPanelColumns(JSONObject data) throws JSONException {
        List underlyingColumnIds;
        JSONArray jsonArray = data.optJSONArray("default_md_columns");
        if (jsonArray == null) {
            return;
        }
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject panelJson = (JSONObject) jsonArray.get(i);
            JSONArray columnsArray = panelJson.getJSONArray("columns");
            List columnIds = new ArrayList();
            for (int j = 0; j < columnsArray.length(); j++) {
                Object columnId = columnsArray.get(j);
                if (columnId != null) {
                    columnIds.add(columnId.toString());
                }
            }
            String secType = panelJson.getString("secType");
            this.m_mktPanelDefaultColumnsMap.put(secType, columnIds);
            // A null list here means no underlying section, and the link below is then skipped.
            JSONArray underlyingArray = panelJson.optJSONArray("underlying");
            if (underlyingArray != null) {
                underlyingColumnIds = new ArrayList(underlyingArray.length());
                for (int l = 0; l < underlyingArray.length(); l++) {
                    underlyingColumnIds.add(underlyingArray.getString(l));
                }
            } else {
                underlyingColumnIds = null;
            }
            // optString yields "" when absent. The link is stored only when BaseUtils.isNotNull
            // accepts this id and S.isNotNull accepts the list.
            String underlyingId = panelJson.optString("underlyingId");
            if (BaseUtils.isNotNull(underlyingId) && S.isNotNull(underlyingColumnIds)) {
                this.m_mktPanelDefaultColumnsMap.put(underlyingId, underlyingColumnIds);
                this.m_mktPanelUnderLyingMap.put(secType, underlyingId);
            }
        }
    }

    /**
     * "legacy_keys" is an object whose keys are legacy ids and whose values are descriptor column
     * ids, coerced to strings by optString.
     */
    public final void parseLegacyNewMap(JSONObject data) throws JSONException {
        JSONObject legacyKeys = data.optJSONObject("legacy_keys");
        if (legacyKeys != null) {
            JSONArray names = legacyKeys.names();
            // names() returns null for an empty object, hence the null check in the loop
            // condition.
            for (int i = 0; names != null && i < names.length(); i++) {
                String legacyKey = names.getString(i);
                this.m_legacyIdToDescColIdMap.put(legacyKey, legacyKeys.optString(legacyKey));
            }
        }
    }

    /**
     * Returns null for null input. For an array, it keeps entries that BaseUtils.isNotNull
     * accepts, and an error partway logs and returns the titles collected so far. Any other value
     * is trimmed and split on ';', so " a ; b " becomes ["a ", " b"], because only the outer
     * whitespace is removed.
     */
    public static List parseShortTitles(Object titlesJson) {
        if (titlesJson == null) {
            return null;
        }
        List titlesList = new ArrayList();
        if (titlesJson instanceof JSONArray) {
            try {
                JSONArray titlesArray = (JSONArray) titlesJson;
                for (int i = 0; i < titlesArray.length(); i++) {
                    String title = titlesArray.getString(i);
                    if (BaseUtils.isNotNull(title)) {
                        titlesList.add(title);
                    }
                }
            } catch (Exception ex) {
                S.err("findShortestName failed", ex);
            }
        } else {
            titlesList.addAll(Arrays.asList(titlesJson.toString().trim().split(";")));
        }
        return titlesList;
    }

    public static WebAppColumnsDescriptorWrapper instance() {
        return s_instance;
    }

    /**
     * Display rules are looked up by their id string, not by enum name.
     */
    public enum DisplayRules {
        LEFT("LEFT"),
        RIGHT("RIGHT"),
        CENTER("CENTER"),
        NEG_POS("NEG_POS"),
        PRICE("PRICE"),
        MARKET_DATA_TYPE("MARKET_DATA_TYPE"),
        HALTED("HALTED"),
        ZIG_ZAG("ZIG_ZAG"),
        PRICE_TICK("PRICE_TICK"),
        TIME("TIME"),
        FX_CHANGE("FX_CHANGE"),
        SENSITIVE("SENSITIVE"),
        FRACTIONAL("FRACTIONAL"),
        IN_THE_MONEY("IN_THE_MONEY"),
        APPLY_ITALICS("APPLY_ITALICS"),
        COLOR_FORMATTED("COLOR_FORMATTED"),
        IMAGE("IMAGE"),
        COMBINE("COMBINE"),
        /**
         * Its id "COMBINE_ROWS" differs from its constant name, so JSON must use the id.
         */
        COMBINE_OPTION_CHAIN_ROWS("COMBINE_ROWS"),
        COMBINE_SLASH("COMBINE_SLASH"),
        COMBINE_X("COMBINE_X"),
        COMBINE_NEWLINE("COMBINE_NEWLINE");


        private final String m_id;

        /**
         * Registers each constant in the outer class's shared map under its id, which is what
         * makes findById work.
         */
        DisplayRules(String id) {
            this.m_id = id;
            WebAppColumnsDescriptorWrapper.s_rulesMap.put(id, this);
        }

        private static DisplayRules findById(String ruleId) {
            return (DisplayRules) WebAppColumnsDescriptorWrapper.s_rulesMap.get(ruleId);
        }

        /**
         * A null array gives an empty list. Ids not in the rules map are logged and dropped, and
         * the others keep their JSON order.
         */
        public static List<DisplayRules> parse(JSONArray jrules) throws JSONException {
            List<DisplayRules> rules = new ArrayList<>(1);
            if (jrules != null) {
                for (int i = 0; i < jrules.length(); i++) {
                    String ruleId = jrules.getString(i);
                    DisplayRules rule = findById(ruleId);
                    if (rule != null) {
                        rules.add(rule);
                    } else {
                        S.err(String.format("WebAppColumnsDescriptorWrapper.DisplayRules.parse: unhandled rule \"%s\"", ruleId));
                    }
                }
            }
            return rules;
        }

        public String id() {
            return this.m_id;
        }

        /**
         * The first CENTER, LEFT or RIGHT in list order decides. returnOriginal selects absolute
         * LEFT/RIGHT over relative START/END. For example, [NEG_POS, RIGHT, LEFT] with false gives
         * Gravity.END. With none of the three present, Integer.MAX_VALUE is returned as a "no
         * gravity" value.
         */
        private static int detectGravity(List rules, boolean returnOriginal) {
            for (Object rule : rules) {
                if (rule == CENTER) {
                    return Gravity.CENTER;
                }
                if (rule == LEFT) {
                    return returnOriginal ? Gravity.LEFT : Gravity.START;
                }
                if (rule == RIGHT) {
                    return returnOriginal ? Gravity.RIGHT : Gravity.END;
                }
            }
            return Integer.MAX_VALUE;
        }
    }

    /**
     * One parsed entry of the "fields" array, with all references fixed at construction.
     */
    public static class FieldDescriptor {
        public final int m_fixTag;
        public final String m_id;
        public final int m_maskId;
        public final List m_displayRules;
        public final List m_options;

        /**
         * Null or empty options and rules, as judged by S.isNull, print as "-".
         */
        public String toString() {
            Object rules;
            Object[] args = new Object[5];
            args[0] = this.m_id;
            args[1] = Integer.valueOf(this.m_fixTag);
            args[2] = Integer.valueOf(this.m_maskId);
            args[3] = S.isNull(this.m_options) ? "-" : this.m_options;
            if (S.isNull(this.m_displayRules)) {
                rules = "-";
            } else {
                rules = this.m_displayRules;
            }
            args[4] = rules;
            return String.format("[id=%s, fixTag=%s, maskId=%s, options=%s, rules=%s]", args);
        }

        public FieldDescriptor(String id, int fixTag, int maskId, List displayRules, List options) {
            this.m_fixTag = fixTag;
            this.m_id = id;
            this.m_maskId = maskId;
            this.m_displayRules = displayRules;
            this.m_options = options;
        }

        public List displayRules() {
            return this.m_displayRules;
        }

        public int fixTag() {
            return this.m_fixTag;
        }

        public String id() {
            return this.m_id;
        }

        public int maskId() {
            return this.m_maskId;
        }

        public List options() {
            return this.m_options;
        }
    }

    /**
     * One parsed column. The field lists start empty and are filled by setFields after
     * construction.
     */
    public static class ColumnDescriptor {
        public final String m_description;
        public final String m_displayName;
        public final List m_displayNameShort;
        public final List m_displayRules;
        public final List m_fields;
        /**
         * Fields whose options include ORDER_MASK. Every other field goes to the regular mask
         * list, so each field lands in exactly one of the two.
         */
        public final List m_fieldsWithOrderMask;
        public final List m_fieldsWithRegularMask;
        /**
         * Gravity constant from detectGravity, or Integer.MAX_VALUE when no alignment rule was
         * given.
         */
        public final int m_gravity;
        public final String m_id;
        public final boolean m_oneTimeSession;
        public final List m_options;
        public final String m_serverSortKey;
        public final List m_sortingFields;
        /**
         * The subset of m_options whose type name contains "SORT".
         */
        public final List m_sortingOptions;
        public final String m_sso;
        public final String m_version;

        public ColumnDescriptor(String id, String description, String displayName, Object displayNameShortJson, List displayRules, List options, String serverSortKey, String sso, boolean oneTimeSession, String version) {
            this.m_sortingFields = new ArrayList(1);
            this.m_fields = new ArrayList(1);
            this.m_fieldsWithRegularMask = new ArrayList();
            this.m_fieldsWithOrderMask = new ArrayList();
            this.m_id = id;
            this.m_description = description;
            this.m_displayName = displayName;
            this.m_displayNameShort = WebAppColumnsDescriptorWrapper.parseShortTitles(displayNameShortJson);
            this.m_displayRules = displayRules;
            this.m_options = options;
            // By this point id, names, rules and options are assigned, while sorting options,
            // server sort key, sso, one-time flag and version are still unset when this object is
            // passed to isInstrument. Moving this call changes what isInstrument can see.
            this.m_gravity = WebAppColumnsDescriptorWrapper.DisplayRules.detectGravity(displayRules, keepOriginalGravity());
            // Relies on options being non-null, which parseOptions guarantees by returning a list
            // even for missing JSON.
            this.m_sortingOptions = WebColumnOptionData.findSortingOption(options);
            this.m_serverSortKey = serverSortKey;
            this.m_sso = sso;
            this.m_oneTimeSession = oneTimeSession;
            this.m_version = version;
        }

        public final boolean keepOriginalGravity() {
            return WebAppColumnsDescriptorUtil.isInstrument(this);
        }

        /**
         * Appends rather than replaces, so a second call would duplicate entries in all four
         * lists.
         */
        public final void setFields(List fields, List sortingFields) {
            this.m_fields.addAll(fields);
            this.m_sortingFields.addAll(sortingFields);
            for (FieldDescriptor fieldDescriptor : (List<FieldDescriptor>) fields) {
                if (WebColumnOptionData.containsOption(fieldDescriptor.options(), WebColumnOptionData.Type.ORDER_MASK)) {
                    this.m_fieldsWithOrderMask.add(fieldDescriptor);
                } else {
                    this.m_fieldsWithRegularMask.add(fieldDescriptor);
                }
            }
        }

        public String displayName() {
            return this.m_displayName;
        }

        public List displayNameShort() {
            return this.m_displayNameShort;
        }

        public List displayRules() {
            return this.m_displayRules;
        }

        public List fields() {
            return this.m_fields;
        }

        public List fieldsWithOrderMask() {
            return this.m_fieldsWithOrderMask;
        }

        public List fieldsWithRegularMask() {
            return this.m_fieldsWithRegularMask;
        }

        public int gravity() {
            return this.m_gravity;
        }

        public String id() {
            return this.m_id;
        }

        public boolean oneTimeSession() {
            return this.m_oneTimeSession;
        }

        public List options() {
            return this.m_options;
        }

        public String serverSortKey() {
            return this.m_serverSortKey;
        }

        public List sortingFields() {
            return this.m_sortingFields;
        }

        public List sortingOptions() {
            return this.m_sortingOptions;
        }
    }
}
