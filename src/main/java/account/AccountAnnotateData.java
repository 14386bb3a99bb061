/*
 * Carries a compliance annotation for an account: a condition number, a structured property key
 * and a subtitle. The data is parsed from JSON carried in a message's compliance annotate field,
 * or in a per-account JSON map. Three simulation switches can suppress the annotation or force a
 * help or warning annotation, and forced values take precedence over real data.
 * createFromBaseMessage checks suppression, then forcing, then parses the field through
 * createFromJsonString. Equality and hashing cover all three fields.
 */
package account;

import com.connection.util.BaseUtils;

import java.util.Objects;

import messages.BaseMessage;
import messages.tags.FixTags;

import org.json.JSONException;
import org.json.JSONObject;

import utils.S;
import utils.SimulationValueHolder;

public class AccountAnnotateData
{
    /**
     * These switches are off by default. Each is read through the static force... accessors below.
     */
    public static final SimulationValueHolder s_forceExLiqHelp = new SimulationValueHolder.OFF_ByDefault("Force Excess Liquidity Help");
    public static final SimulationValueHolder s_forceExLiqWarning = new SimulationValueHolder.OFF_ByDefault("Force Excess Liquidity Warning");
    public static final SimulationValueHolder s_forceExLiqDisabled = new SimulationValueHolder.OFF_ByDefault("Force Excess Liquidity Disabled");
    public final int m_condition;
    public final String m_structuredProperty;
    public final String m_subtitle;

    public static boolean forceExcessLiquidityHelp()
    {
        return s_forceExLiqHelp.simulated(true);
    }

    public static boolean forceExcessLiquidityWarning()
    {
        return s_forceExLiqWarning.simulated(true);
    }

    public static boolean forceExcessLiquidityDisabled()
    {
        return s_forceExLiqDisabled.simulated(true);
    }

    public AccountAnnotateData(int condition, String structuredProperty, String subtitle)
    {
        m_condition = condition;
        m_structuredProperty = structuredProperty;
        m_subtitle = subtitle;
    }

    public static AccountAnnotateData createFromBaseMessage(BaseMessage body)
    {
        // Suppression is checked only on this path. createFromJsonString ignores the disabled
        // switch, so a direct caller can still get a forced or parsed annotation.
        if (forceExcessLiquidityDisabled())
        {
            return null;
        }
        AccountAnnotateData forced = tryCreateForcedAnnotation();
        if (forced != null)
        {
            return forced;
        }
        if (body != null)
        {
            String annotateFld = FixTags.COMPLIANCE_ANNOTATE_FIELD.get(body);
            if (annotateFld != null)
            {
                return createFromJsonString(annotateFld, null);
            }
        }
        return null;
    }

    public static AccountAnnotateData createFromJsonString(String annotateFld, String account)
    {
        AccountAnnotateData forced = tryCreateForcedAnnotation();
        if (forced != null)
        {
            return forced;
        }
        if (BaseUtils.isNotEmpty(annotateFld))
        {
            try
            {
                JSONObject obj = new JSONObject(annotateFld);
                // When an account is given, the top-level JSON is treated as a map from account to
                // a nested JSON string, which is parsed again. A missing key gives null, so for
                // example {"U1":"{\"condition\":2}"} with account U1 yields condition 2.
                if (account != null)
                {
                    if (!obj.has(account))
                    {
                        return null;
                    }
                    obj = new JSONObject(obj.getString(account));
                }
                // A missing condition becomes 0, and a missing sp or subtitle becomes null.
                int condition = obj.optInt("condition", 0);
                String structuredProperty = obj.optString("sp", null);
                String subtitle = obj.optString("subtitle", null);
                return new AccountAnnotateData(condition, structuredProperty, subtitle);
            }
            catch (JSONException e)
            {
                // Malformed JSON yields null; the exception is logged only when extended logging
                // is enabled.
                if (S.extLogEnabled())
                {
                    S.err(e);
                }
            }
        }
        return null;
    }

    public static AccountAnnotateData create(String structuredProperty)
    {
        // Condition 1 is the same value the forced help annotation uses. The subtitle here is
        // empty rather than null, which matters for equals.
        return new AccountAnnotateData(1, structuredProperty, "");
    }

    public static AccountAnnotateData tryCreateForcedAnnotation()
    {
        // Help is checked before warning, so with both switches on, condition 1 is returned.
        if (forceExcessLiquidityHelp())
        {
            return new AccountAnnotateData(1, "af.el", null);
        }
        else
        {
            if (forceExcessLiquidityWarning())
            {
                return new AccountAnnotateData(2, "af.el", null);
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AccountAnnotateData that = (AccountAnnotateData) o;
        return m_condition == that.m_condition && Objects.equals(m_structuredProperty, that.m_structuredProperty) && Objects.equals(m_subtitle, that.m_subtitle);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(m_condition, m_structuredProperty, m_subtitle);
    }

    public int condition()
    {
        return m_condition;
    }

    public String structuredProperty()
    {
        return m_structuredProperty;
    }

    public String subtitle()
    {
        return m_subtitle;
    }
}
