/*
 * Describes one CQE service (its name, endpoint, display name, description and required parameter
 * names) and builds a set of them from a JSON document. The string overload parses the text and
 * delegates to the object overload, which walks the services array and creates one descriptor per
 * entry.
 */
package cqe;

import com.connection.util.BaseUtils;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CqeServiceDescriptor
{
    public static Set parseJson(final String jsonStringArg)
    {
        try
        {
            final JSONObject jsonObj = new JSONObject(jsonStringArg);
            return parseJson(jsonObj);
        }
        catch (Throwable t)
        {
            // rethrowUnchecked throws the original exception, including JSONException, without
            // wrapping it; the throw here only satisfies the compiler, since the call never
            // returns.
            throw rethrowUnchecked(t);
        }
    }
    public static Set parseJson(final JSONObject jsonObj) throws JSONException
    {
        final JSONArray array = jsonObj.getJSONArray("services");
        final Set result = new HashSet();
        for (int i = 0; i < array.length(); ++i)
        {
            final JSONObject service = array.getJSONObject(i);
            // required_params is optional, and the descriptor gets an empty set when it is absent;
            // a missing name, endpoint, friendly_name or description throws JSONException.
            final JSONArray requiredParamsArray = service.optJSONArray("required_params");
            final Set requiredParams = new HashSet();
            if (!BaseUtils.isNull(requiredParamsArray))
            {
                for (int j = 0; j < requiredParamsArray.length(); ++j)
                {
                    requiredParams.add(requiredParamsArray.getString(j));
                }
            }
            // For
            // {"services":[{"name":"a","endpoint":"/x","friendly_name":"A","description":"d","required_params":["p"]}]}
            // the result holds one descriptor whose required params are {"p"}.
            result.add(new CqeServiceDescriptor(service.getString("name"),
                                                service.getString("endpoint"),
                                                service.getString("friendly_name"),
                                                service.getString("description"),
                                                requiredParams));
        }
        return result;
    }
    public CqeServiceDescriptor(final String name,
                                 final String endPoint,
                                 final String friendlyName,
                                 final String description,
                                 final Set requiredParams)
    {
        m_name = name;
        m_endPoint = endPoint;
        m_friendlyName = friendlyName;
        m_description = description;
        m_requiredParams = requiredParams;
    }
    public String description()
    {
        return m_description;
    }
    public String endPoint()
    {
        return m_endPoint;
    }
    public String friendlyName()
    {
        return m_friendlyName;
    }
    public String name()
    {
        return m_name;
    }
    public Set requiredParams()
    {
        return m_requiredParams;
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
    {
        // The unchecked cast lets a checked exception escape as if it were unchecked, because the
        // generic T is erased at run time.
        throw (T) thrown;
    }

    public final String m_name;
    public final String m_endPoint;
    public final String m_friendlyName;
    public final String m_description;
    public final Set m_requiredParams;
}
