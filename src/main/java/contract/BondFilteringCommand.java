/*
 * Turns a bond-filter response into filter descriptions for a processor callback, and builds and
 * reads the JSON that sends the user's chosen filter values back. process reads the JSON_PAYLOAD
 * tag into FilterDescription objects. Each one holds ALL_VALUE followed by the offered
 * DisplayValueWrapper choices, each tagged with its column id. createFilterJson turns selected
 * wrappers into a filter_values array keyed by col_id, and findFilterValue reads one column's
 * choice back out of that array. createDefaultValuesIfNeeded picks a USD wrapper from the received
 * descriptions as a starting selection. Equality in both nested types compares a single field, and
 * these lookups depend on that.
 */
package contract;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.connection.fix.FixUtils;
import com.connection.util.BaseUtils;

import command.ICommand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import messages.MessageProxy;
import messages.tags.FixTags;

import org.json.JSONArray;
import org.json.JSONObject;

import utils.S;

public class BondFilteringCommand implements ICommand {
    /**
     * Receives the outcome of process, either the parsed descriptions or an error text; one
     * process call reaches one of the two methods, never both.
     */
    public interface IBondFilteringProcessor {
        void onBondDetails(List<FilterDescription> filtrering, boolean hasNonTradable);

        void fail(String errorMessage);
    }

    /**
     * Used only as a lookup key in createDefaultValuesIfNeeded; FilterDescription.equals compares
     * column ids alone, so its display text and empty range play no part.
     */
    public static final FilterDescription FILTER_DESCRIPTION = new FilterDescription("5", "5", Collections.<DisplayValueWrapper>emptyList());
    public static final DisplayValueWrapper DEF_CURRENCY = new DisplayValueWrapper("USD", "USD");
    /**
     * Prepended to every parsed range as the first choice. createFilterJson skips it, and
     * findFilterValue returns it when a column has no stored selection. It carries no column id.
     */
    public static final DisplayValueWrapper ALL_VALUE = new DisplayValueWrapper(FixUtils.FIELDSEPARATOR, L.getString(R.string.ALL));

    public final IBondFilteringProcessor m_processor;

    public BondFilteringCommand(IBondFilteringProcessor processor) {
        m_processor = processor;
    }

    @Override
    public void process(MessageProxy message) {
        // An error is reported only when IS_OK is present and false; a message without IS_OK goes
        // on to payload parsing.
        if (FixTags.IS_OK.isSet(message.idMap()) && !FixTags.IS_OK.isTrue(message.idMap())) {
            String text = FixTags.TEXT.get(message.idMap());
            m_processor.fail(text);
            return;
        }
        String filters = FixTags.JSON_PAYLOAD.get(message.idMap());
        List<FilterDescription> fds = new ArrayList<>();
        boolean hasNonTradable = false;
        try {
            JSONObject jo = new JSONObject(filters);
            // Missing has_non_tradable or filters keys are tolerated: optBoolean gives false and
            // optJSONArray gives null, which leaves an empty list.
            hasNonTradable = jo.optBoolean("has_non_tradable");
            JSONArray filtersArray = jo.optJSONArray("filters");
            if (filtersArray != null) for (int i = 0; i < filtersArray.length(); i++) {
                JSONObject f = filtersArray.getJSONObject(i);
                String columnId = f.optString("column_id");
                String displayName = f.optString("display_text");
                // Unlike the opt lookups, getJSONArray throws when a filter lacks
                // filtering_values, so the whole response fails through the catch below instead of
                // that filter being skipped.
                JSONArray values = f.getJSONArray("filtering_values");
                List<DisplayValueWrapper> fvs = new ArrayList<>();
                // Index 0 of each range is always ALL_VALUE, so a filter with an empty
                // filtering_values array still offers one choice.
                fvs.add(ALL_VALUE);
                for (int j = 0; j < values.length(); j++) {
                    JSONObject fvj = values.getJSONObject(j);
                    // Each value keeps its filter's column id so that createFilterJson can later
                    // write it as col_id.
                    fvs.add(new DisplayValueWrapper(fvj.optString("value"), fvj.optString("text"), columnId));
                }
                fds.add(new FilterDescription(columnId, displayName, fvs));
            }
        } catch (Exception e) {
            // Any parse error discards the filters built so far and reports a localized generic
            // error, not the payload's own text.
            S.err("BondFilteringCommand.process failed", e);
            m_processor.fail(L.getString(R.string.ERROR));
            return;
        }
        m_processor.onBondDetails(fds, hasNonTradable);
    }

    /**
     * Builds the request JSON, e.g.
     * {"include_non_tradable":true,"filter_values":[{"col_id":"c","selected_value":"v"}]}. A null
     * includeNonTradable leaves out that key, and any failure returns null. The request keys
     * col_id and selected_value differ from the response keys column_id and value.
     */
    public static JSONObject createFilterJson(Boolean includeNonTradable, List<DisplayValueWrapper> filters) {
        JSONObject fv = new JSONObject();
        try {
            if (includeNonTradable != null) {
                fv.put("include_non_tradable", includeNonTradable.booleanValue());
            }
            if (!S.isNull(filters)) {
                JSONArray vs = new JSONArray();
                fv.put("filter_values", vs);

                Iterator<DisplayValueWrapper> iterator = filters.iterator();
                while (iterator.hasNext()) {
                    DisplayValueWrapper filter = iterator.next();
                    // Since equality compares values only, any wrapper with ALL_VALUE's value is
                    // skipped, so choosing All for a column sends no entry for it.
                    if (BaseUtils.equals(filter, ALL_VALUE)) continue;
                    JSONObject fvj = new JSONObject();
                    // The object goes into the array before its fields are set; it is the same
                    // instance, so the fields still appear in the output.
                    vs.put(fvj);
                    fvj.put("col_id", filter.m_columnId);
                    fvj.put("selected_value", filter.m_value);
                }
            }
        } catch (Exception e) {
            S.err("contract.BondFilteringCommand.createFilterJson", e);
            fv = null;
        }
        return fv;
    }

    /**
     * Reads back the shape createFilterJson writes, and the first filter_values entry whose col_id
     * equals filterId wins. Null JSON, no array, no match or a parse error all give ALL_VALUE.
     */
    public static DisplayValueWrapper findFilterValue(String filterId, JSONObject filterJson) {
        DisplayValueWrapper result = ALL_VALUE;
        try {
            JSONArray vs = filterJson != null ? filterJson.optJSONArray("filter_values") : null;
            if (vs != null) for (int i = 0; i < vs.length(); i++) {
                JSONObject fv = vs.getJSONObject(i);
                if (!BaseUtils.equals(fv.optString("col_id"), filterId)) continue;
                String value = fv.optString("selected_value");
                // The request JSON holds no display text, so the raw value doubles as the name;
                // because equality compares values only, the result still equals the matching
                // entry of a parsed range.
                result = new DisplayValueWrapper(value, value, filterId);
                break;
            }
        } catch (Exception e) {
            S.err("contract.BondFilteringCommand.findFilterValue", e);
        }
        return result;
    }

    /**
     * Returns a one-element list with the range entry equal to DEF_CURRENCY, taken from the
     * description whose column id equals FILTER_DESCRIPTION's. Returns null when that description,
     * its range or the entry is absent.
     */
    public static List<DisplayValueWrapper> createDefaultValuesIfNeeded(List<FilterDescription> descriptions) {
        if (!S.isNull(descriptions)) {
            int indexOfCurrency = descriptions.indexOf(FILTER_DESCRIPTION);
            if (indexOfCurrency >= 0) {
                FilterDescription currencies = descriptions.get(indexOfCurrency);
                if (!S.isNull(currencies.range())) {
                    int indexOfUsd = currencies.range().indexOf(DEF_CURRENCY);
                    if (indexOfUsd >= 0) {
                        List<DisplayValueWrapper> result = new ArrayList<>();
                        // The range's own instance is returned instead of DEF_CURRENCY because it
                        // carries the column id that createFilterJson needs for col_id.
                        result.add(currencies.range().get(indexOfUsd));
                        return result;
                    }
                }
            }
        }
        return null;
    }

    /**
     * A choice value with its label and, for values parsed by process, the owning column id.
     */
    public static class DisplayValueWrapper {
        public final Object m_value;
        public final String m_displayName;
        public final String m_columnId;

        public DisplayValueWrapper(Object value, String displayName) {
            this(value, displayName, null);
        }

        public DisplayValueWrapper(Object value, String displayName, String columnId) {
            m_value = value;
            m_displayName = displayName;
            m_columnId = columnId;
        }

        public Object value() {
            return m_value;
        }

        @Override
        public String toString() {
            // Falls back to the value's text when BaseUtils.isNotNull rejects the display name;
            // String.valueOf gives "null" for a null value.
            return BaseUtils.isNotNull(m_displayName) ? m_displayName : String.valueOf(m_value);
        }

        /**
         * Equality uses m_value alone and ignores the display name and column id. This lets
         * findFilterValue results and DEF_CURRENCY match parsed range entries.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;
            DisplayValueWrapper object = (DisplayValueWrapper) obj;
            return BaseUtils.equals(object.m_value, m_value);
        }
    }

    /**
     * One filterable column: its id, its label and the ordered choices offered for it.
     */
    public static class FilterDescription {
        public final String m_columnId;
        public final String m_displayText;
        public final List<DisplayValueWrapper> m_range;

        public FilterDescription(String columnId, String displayText, List<DisplayValueWrapper> range) {
            m_columnId = columnId;
            m_displayText = displayText;
            // Copies the given list, so later changes to the caller's list do not reach this
            // description. range() returns this copy itself.
            m_range = new ArrayList<>(range);
        }

        public String columnId() {
            return m_columnId;
        }

        public String displayText() {
            return m_displayText;
        }

        public List<DisplayValueWrapper> range() {
            return m_range;
        }

        /**
         * Two descriptions are equal when their column ids match, whatever their labels or ranges.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;
            FilterDescription object = (FilterDescription) obj;
            return BaseUtils.equals(object.m_columnId, m_columnId);
        }
    }

}
