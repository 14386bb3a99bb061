/*
 * Parses an algo configuration reply into Algo objects, each with sorted parameters and their
 * enabling conditions. parseMessage reads the ConidEx and the JSON payload from the message.
 * parseAlgosJson walks the "algos" array into an id-keyed map and a list that keeps the JSON
 * order. If any step fails, the reply becomes an empty configuration. AlgoParameter reads one
 * parameter object, and each of its enabledConditions strings becomes an AlgoCondition. Parameters
 * are ordered by AlgoParameterComparator on guiRank.
 */
package orders;

import com.connection.util.BaseUtils;

import contract.ConidEx;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import messages.MessageProxy;
import messages.tags.FixTags;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.PairData;
import utils.S;

public class AlgoConfigResponse {
    /**
     * One shared comparator instance, used when parsing to order each algo's parameters.
     */
    public static final AlgoParameterComparator PARAMETER_COMPARATOR = new AlgoParameterComparator();

    public final ConidEx m_conidex;
    /**
     * Keyed by algo id; used by getAlgo for the per-algo lookups in AlgoConfigMgr.
     */
    public final Map m_algos;
    /**
     * Keeps algos in the order they appear in the JSON; returned by algos() for the list cache.
     */
    public final Collection m_algosList;

    public Algo getAlgo(String algoId) {
        return (Algo) m_algos.get(algoId);
    }

    public AlgoConfigResponse(ConidEx conidex, Map algos, Collection algosList) {
        m_conidex = conidex;
        // Both constructor arguments are copied into new collections, so later changes to the
        // caller's map or collection do not reach this response; the Algo objects themselves are
        // shared.
        m_algos = new HashMap(algos);
        m_algosList = new ArrayList(algosList);
    }

    public static AlgoConfigResponse parseMessage(MessageProxy message) {
        ConidEx conidex = new ConidEx(FixTags.CONIDEX.fromStream(message.idMap()));

        PairData algosData;
        try {
            String json = FixTags.JSON_PAYLOAD.fromStream(message.idMap());
            algosData = parseAlgosJson(json);
        } catch (Throwable t) {
            S.err("Failed to parse IBALGO config", t);
            algosData = new PairData(Collections.EMPTY_MAP, Collections.emptyList());
        }
        return new AlgoConfigResponse(conidex, (Map) algosData.valOne(), (Collection) algosData.valTwo());
    }

    public String toString() {
        return m_conidex + ":\n" + S.toSeparated(new ArrayList(m_algos.values()), "\n");
    }

    /**
     * Expects an object with an "algos" array, where each entry has id, name, description and an
     * optional "parameters" array. Returns a pair holding the id map first and the ordered list
     * second.
     */
    public static PairData parseAlgosJson(String json) throws JSONException {
        Map algosMap = new HashMap();
        Collection<Algo> algosList = new ArrayList<>();

        // Text that is not a JSON object throws here and is handled by parseMessage's catch.
        JSONObject jsonObject = new JSONObject(json);
        JSONArray algosArray = jsonObject.optJSONArray("algos");
        if (algosArray != null) {
            // algos
            for (int i = 0, algosArrayCount = algosArray.length(); i < algosArrayCount; i++) {
                JSONObject algoJson = algosArray.getJSONObject(i);
                // optString yields an empty string for a missing field, so an algo without an id
                // is stored under "".
                String id = algoJson.optString("id");
                String name = algoJson.optString("name");
                String description = algoJson.optString("description");

                // parameters
                List params = new ArrayList();
                JSONArray jsonParameters = algoJson.optJSONArray("parameters");
                if (jsonParameters != null) {
                    for (int j = 0; j < jsonParameters.length(); j++) {
                        params.add(new AlgoParameter(jsonParameters.getJSONObject(j)));
                    }
                }
                // Collections.sort is stable, so parameters with equal guiRank keep their JSON
                // order.
                Collections.sort(params, PARAMETER_COMPARATOR);

                Algo algo = new Algo(id, name, description, params);
                // With a repeated id, the map keeps the last algo while the list holds every one.
                algosMap.put(id, algo);
                algosList.add(algo);
            }
        } else {
            S.err("AlgoConfigResponse.parseAlgosJson:incorrect JSON " + json);
        }

        return new PairData(algosMap, algosList);
    }

    public Collection algos() {
        return m_algosList;
    }

    public static class Algo {
        public final String m_id;
        public final String m_name;
        public final String m_description;
        /**
         * Holds the sorted list built during parsing; updateParameters changes it in place.
         */
        public final List m_parameters;

        public Algo(String id, String name, String description, List parameters) {
            m_id = id;
            m_name = name;
            m_description = description;
            m_parameters = parameters;
        }

        public String toString() {
            StringBuilder sb = new StringBuilder("id:" + m_id);
            sb.append(", name:");
            sb.append(m_name);
            if (BaseUtils.isNotNull(m_description)) {
                sb.append(", desc:");
                sb.append(m_description);
            }
            if (!S.isNull(m_parameters)) {
                sb.append(", params:");
                sb.append(m_parameters);
            }
            return sb.toString();
        }

        /**
         * Replaces the contents without re-sorting, so the caller's order is kept as given.
         */
        public void updateParameters(List params) {
            m_parameters.clear();
            m_parameters.addAll(params);
        }

        /**
         * Two algos are equal when their ids are equal, whatever their names or parameters.
         */
        public boolean equals(Object o) {
            if (this == o) return true;

            if (o == null || getClass() != o.getClass()) return false;

            Algo algo = (Algo) o;

            return BaseUtils.equals(m_id, algo.m_id);
        }

        public String id() {
            return m_id;
        }

        public String name() {
            return m_name;
        }

        public List parameters() {
            return m_parameters;
        }
    }

    public static class AlgoParameter {
        public final String m_id;
        public final String m_name;
        public final String m_description;
        public final boolean m_required;
        public final String m_valueClassName;
        public final double m_minValue;
        public final double m_maxValue;
        public final String m_defaultValue;
        public final int m_guiRank;
        public final List m_legalStrings = new ArrayList();
        public final List m_enabledConditions = new ArrayList();
        public final boolean m_priceMarketRule;

        public AlgoParameter(JSONObject json) {
            m_id = json.optString("id");
            m_name = json.optString("name");
            m_description = json.optString("description");
            m_required = json.optBoolean("required");
            m_valueClassName = json.optString("valueClassName");
            // A missing minValue or maxValue defaults to Double.MAX_VALUE rather than zero.
            m_minValue = json.optDouble("minValue", Double.MAX_VALUE);
            m_maxValue = json.optDouble("maxValue", Double.MAX_VALUE);
            m_defaultValue = json.optString("defaultValue");
            // A missing guiRank reads as 0, which sorts the parameter before any positive rank.
            m_guiRank = json.optInt("guiRank");
            m_priceMarketRule = json.optBoolean("priceMarketRule");

            addConditions(m_enabledConditions, json.optJSONArray("enabledConditions"));
            JSONArray legalStrings = json.optJSONArray("legalStrings");
            if (legalStrings != null) {
                for (int i = 0; i < legalStrings.length(); i++) {
                    m_legalStrings.add(legalStrings.optString(i));
                }
            }
        }

        private void addConditions(List to, JSONArray jsonArray) {
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Each string is parsed on its own; one that does not split into four parts
                    // still becomes a condition, with a NULL order type.
                    to.add(new AlgoCondition(jsonArray.optString(i)));
                }
            }
        }

        public String toString() {
            StringBuilder sb = new StringBuilder("id:" + m_id);
            sb.append(", name:");
            sb.append(m_name);
            if (BaseUtils.isNotNull(m_description)) {
                sb.append(", desc:");
                sb.append(m_description);
            }
            if (m_required) {
                sb.append(", required");
            }
            if (BaseUtils.isNotNull(m_valueClassName)) {
                sb.append(", className:");
                sb.append(m_valueClassName);
            }
            if (!S.isNull(m_minValue)) {
                sb.append(", minV:");
                sb.append(m_minValue);
            }
            if (!S.isNull(m_maxValue)) {
                sb.append(", maxnV:");
                sb.append(m_maxValue);
            }
            if (!BaseUtils.isNull(m_defaultValue)) {
                sb.append(", defV:");
                sb.append(m_defaultValue);
            }
            if (!BaseUtils.isNull(m_guiRank)) {
                sb.append(", guiRank:");
                sb.append(m_guiRank);
            }
            if (!S.isNull(m_legalStrings)) {
                sb.append(", legalStr:");
                sb.append(m_legalStrings);
            }
            if (!BaseUtils.isNull(Boolean.valueOf(m_priceMarketRule))) {
                sb.append(", priceMktRules:");
                sb.append(m_priceMarketRule);
            }
            if (S.isNotNull(m_enabledConditions)) {
                sb.append(", enabledConditions:");
                sb.append(m_enabledConditions);
            }
            return sb.toString();
        }


        /**
         * Like Algo, equality depends only on the parameter id.
         */
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            AlgoParameter that = (AlgoParameter) o;

            return BaseUtils.equals(m_id, that.m_id);
        }

        public String defaultValue() {
            return m_defaultValue;
        }

        public String description() {
            return m_description;
        }

        public List enabledConditions() {
            return m_enabledConditions;
        }

        public String id() {
            return m_id;
        }

        public List legalStrings() {
            return m_legalStrings;
        }

        public double maxValue() {
            return m_maxValue;
        }

        public double minValue() {
            return m_minValue;
        }

        public String name() {
            return m_name;
        }

        public boolean required() {
            return m_required;
        }

        public String valueClassName() {
            return m_valueClassName;
        }
    }

    public static class AlgoParameterComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            return compare((AlgoParameter) o1, (AlgoParameter) o2);
        }

        public int compare(AlgoParameter o1, AlgoParameter o2) {
            // Orders by ascending guiRank. For example, ranks 3 and 1 give 1, so the rank-1
            // parameter comes first.
            return (o1.m_guiRank > o2.m_guiRank) ? 1 : (o1.m_guiRank < o2.m_guiRank) ? -1 : 0;
        }
    }

    public static class AlgoCondition {
        public final String m_origData;
        public final OrderTypeToken m_orderTypeToken;
        public final String m_parameterId;
        public final Boolean m_equal;
        public final String m_conditionValue;

        public AlgoCondition(String data) {
            m_origData = data;
            // The text is split on ":" with spaces ignored, into order type short name, parameter
            // id, operator and value, for example "T:p:=:no".
            List<String> algoParameterConditions = BaseUtils.splitIgnoreSpacesList(data, ":", true);
            if (!S.isNull(algoParameterConditions) && algoParameterConditions.size() == 4) {
                String orderType = algoParameterConditions.get(0);
                m_orderTypeToken = OrderTypeToken.getByShortName(orderType);
                // An unknown short name is logged, but the remaining three parts are still kept.
                if (BaseUtils.equals(m_orderTypeToken, OrderTypeToken.NULL)) {
                    S.err("AlgoConfigResponse.AlgoConditions: failed to find Order Type " + orderType);
                }
                m_parameterId = algoParameterConditions.get(1);
                // True only when the operator part is "="; any other operator gives false.
                m_equal = S.equalsIgnoreCase(algoParameterConditions.get(2), "=");
                m_conditionValue = algoParameterConditions.get(3);
            } else {
                m_orderTypeToken = OrderTypeToken.NULL;
                m_parameterId = null;
                m_equal = null;
                m_conditionValue = null;
            }
        }

        public OrderTypeToken orderTypeToken() {
            return m_orderTypeToken;
        }

        public String toString() {
            return m_origData;
        }

        public boolean isHidden() {
            // A condition that did not parse into four parts has a null m_equal and is not
            // hidden.
            return Boolean.TRUE.equals(m_equal) && S.equalsIgnoreCase(m_conditionValue, "no");
        }

        public String requiredValue() {
            // Gives a value only for "=" conditions; for the example "T:p:=:no" it returns "no".
            return Boolean.TRUE.equals(m_equal) ? m_conditionValue : null;
        }
    }

}
