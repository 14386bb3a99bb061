/*
 * Turns option strings of the form "NAME" or "NAME:param" into pairs of a Type and an optional
 * parameter, and offers lookups over such lists. The column descriptor parser uses these lookups
 * for sorting and mask decisions. Names that match no Type are dropped.
 */
package column;

import com.connection.util.BaseUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import utils.S;

public class WebColumnOptionData {
    public final Type m_options;
    /**
     * Text after the first colon, or null when there is none.
     */
    public String m_param;

    public WebColumnOptionData(Type options, String param) {
        this.m_options = options;
        this.m_param = param;
    }

    /**
     * "WIDTH:120" gives WIDTH with "120". "WIDTH:" gives a null param, because split discards the
     * trailing empty part. "A:B:C" keeps only "B". A null array yields an empty list, and ids that
     * getById cannot match are skipped without a log.
     */
    public static List parseOptions(JSONArray joptions) throws JSONException {
        List options = new ArrayList(1);
        if (joptions != null) {
            for (int i = 0; i < joptions.length(); i++) {
                String optionId = joptions.getString(i);
                try {
                    String param = null;
                    if (optionId.contains(":")) {
                        String[] forParam = optionId.split(":");
                        optionId = forParam[0];
                        param = forParam.length > 1 ? forParam[1] : null;
                    }
                    Type column = Type.getById(optionId);
                    if (column != null) {
                        options.add(new WebColumnOptionData(column, param));
                    }
                } catch (IllegalArgumentException e) {
                    S.warning(String.format("WebAppColumnsDescriptorWrapper.Options.parse: unhandled option \"%s\"", optionId));
                }
            }
        }
        return options;
    }

    /**
     * Matches on the enum constant name, so SERVER_SORTING, SLOW_SORTING and SERVER_ABS_SORTING
     * are kept alongside the SORT_ types.
     */
    public static List findSortingOption(List options) {
        List sortingOptions = new ArrayList();
        Iterator it = options.iterator();
        while (it.hasNext()) {
            WebColumnOptionData option = (WebColumnOptionData) it.next();
            if (option.optionType().name().contains("SORT")) {
                sortingOptions.add(option);
            }
        }
        return sortingOptions;
    }

    public static boolean containsOption(List options, Type type) {
        return findOption(options, type) != null;
    }

    /**
     * Returns the first option of the given type in list order, or null.
     */
    public static WebColumnOptionData findOption(List options, Type optionType) {
        Iterator it = options.iterator();
        while (it.hasNext()) {
            WebColumnOptionData option = (WebColumnOptionData) it.next();
            if (option.optionType() == optionType) {
                return option;
            }
        }
        return null;
    }

    public Type optionType() {
        return this.m_options;
    }

    public String param() {
        return this.m_param;
    }

    public enum Type {
        SORT_PRICE_CAST("SORT_PRICE_CAST"),
        SORT_EXT_FIELDS("SORT_EXT_FIELDS"),
        SORT_DOUBLE("SORT_DOUBLE"),
        SORT_PCT("SORT_PCT"),
        SORT_LEX("SORT_LEX"),
        SORT_DATE("SORT_DATE"),
        SORT_VOLUME("SORT_VOLUME"),
        SERVER_SORTING("SERVER_SORTING"),
        NARROW("NARROW"),
        NORMAL("NORMAL"),
        WIDE("WIDE"),
        ORDER_MASK("ORDER_MASK"),
        WIDTH("WIDTH"),
        SLOW_SORTING("SLOW_SORTING"),
        SERVER_ABS_SORTING("SERVER_ABS_SORTING");

        private final String m_id;

        Type(String s) {
            this.m_id = s;
        }

        public String id() {
            return this.m_id;
        }

        /**
         * Linear scan comparing ids with BaseUtils.equals. Returns null for an unknown id rather
         * than throwing.
         */
        public static Type getById(final String id) {
            return Arrays.stream(values()).filter(e -> BaseUtils.equals(id, e.m_id)).findFirst().orElse(null);
        }
    }
}
