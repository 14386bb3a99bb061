/*
 * Parses an order-rules JSON payload into a muni compliance result: a compliance value, prompt and
 * error texts, and a list of comparable bonds. The constructor does all the parsing. Each element
 * of the "comparables" array becomes a ComparableBond, which copies its quote strings and maps its
 * "md_fields" entries from FIX id to value. A JSON error stops parsing and is only logged, so
 * bonds added before the failure remain and the later string fields stay null. createFromJSON
 * returns null for a payload BaseUtils treats as null, instead of building an empty object.
 */
package orders;

import com.connection.util.BaseUtils;

import control.Control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import messages.tags.FixTags;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.S;

//-----------------------------------------------------------------------------
public class MuniCompliance
{
    //-------------------------------------------------------------------------
    public class ComparableBond
    {
        /**
         * Missing string keys come back from optString as empty strings, not null. getJSONArray or
         * getJSONObject throw JSONException when "md_fields" or one of its entries has the wrong
         * type, and that aborts the whole MuniCompliance parse.
         */
        public ComparableBond(JSONObject json) throws JSONException
        {
            m_conidEx = json.optString("conidEx");
            m_last = json.optString("last");
            m_lastTradeDate = json.optString("last_trade_date");
            m_lastYield = json.optString("last_yield");
            m_price = json.optString("price");
            m_size = json.optString("size");
            m_yield = json.optString("yield");

            if ( json.has("md_fields") )
            {
                JSONArray fields = json.getJSONArray("md_fields");
                for (int i = 0; i < fields.length(); i++)
                {
                    JSONObject jsonfield = fields.getJSONObject(i);

                    // An entry with no "fix" key gets id 0 from optInt. A repeated id keeps the
                    // last value put.
                    int fixId = jsonfield.optInt("fix");
                    String val = jsonfield.optString("value");
                    m_mdFields.put(fixId, val);
                }
            }
        }

        /**
         * Returns null for a null tag or for a FIX id that is not among the parsed market data
         * fields.
         */
        public String mdFieldData(FixTags.FixTagDescription tag)
        {
            if (tag == null) return null;
            int fixId = tag.fixId();
            return m_mdFields.get(fixId);
        }

        public String conidEx()
        {
            return m_conidEx;
        }
        public String last()
        {
            return m_last;
        }
        public String lastTradeDate()
        {
            return m_lastTradeDate;
        }
        public String lastYield()
        {
            return m_lastYield;
        }
        public String price()
        {
            return m_price;
        }
        public String size()
        {
            return m_size;
        }
        public String yield()
        {
            return m_yield;
        }

        public final HashMap<Integer, String> m_mdFields = new HashMap<Integer, String>();

        public final String m_conidEx;
        public final String m_last;
        public final String m_lastTradeDate;
        public final String m_lastYield;
        public final String m_price;
        public final String m_size;
        public final String m_yield;
    };

    //-------------------------------------------------------------------------
    public static MuniCompliance createFromJSON(String json)
    {
        // Returning null here keeps callers from getting an object whose fields are all null,
        // which the constructor alone would produce after only logging.
        if ( BaseUtils.isNull(json) ) return null;

        return new MuniCompliance(json);
    }

    //-------------------------------------------------------------------------
    public List comparables()
    {
        // Returns the live raw-typed list of ComparableBond elements, not a copy.
        return m_comparables;
    }
    public String compliance()
    {
        return m_compliance;
    }
    public String errorMsg()
    {
        return m_errorMsg;
    }
    public String promptMsg()
    {
        return m_promptMsg;
    }

    //-------------------------------------------------------------------------
    public MuniCompliance(String json)
    {
        if (BaseUtils.isNotNull(json))
        {
            try
            {
                JSONObject jsonObj = new JSONObject(json);

                if (Control.logAll())
                {
                    S.log("MuniCompliance<> json=" + jsonObj);
                }

                // An absent "comparables" key leaves the list empty without error.
                if ( jsonObj.has("comparables") )
                {
                    JSONArray comps = jsonObj.getJSONArray("comparables");

                    for (int i = 0; i < comps.length(); i++)
                    {
                        JSONObject jsonComp = comps.getJSONObject(i);

                        m_comparables.add(new ComparableBond(jsonComp));
                    }
                }

                // These are read after the comparables, so one malformed bond leaves all three
                // strings null.
                m_compliance = jsonObj.optString("compliance");
                m_promptMsg = jsonObj.optString("prompt");
                m_errorMsg = jsonObj.optString("error");
            }
            catch (JSONException e)
            {
                // Comparables parsed before the failure stay in the list.
                S.err("Could not parse json payload (7178) from OrderRulesResponse message.");
            }
        }
        else
        {
            S.err("JSON payload (7178) in OrderRulesResponse message is null. Cannot create Muni Compliance.");
        }
    }

    /**
     * Raw list that the constructor fills only with ComparableBond instances.
     */
    public final List m_comparables = new ArrayList();
    public String m_compliance;
    public String m_promptMsg;
    public String m_errorMsg;
}
