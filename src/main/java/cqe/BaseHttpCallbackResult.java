/*
 * Pairs a response code with response text by reusing the two-string base, whose first value holds
 * the code and second the data.
 */
package cqe;

import java.util.Objects;

import utils.StringsPairData;

public class BaseHttpCallbackResult extends StringsPairData
{
    public BaseHttpCallbackResult(String code, String responseData)
    {
        super(code, responseData);
    }
    @Override
    public String toString()
    {
        return "BaseHttpCallbackResult=[" + m_valOne + ", " + m_valTwo + "]";
    }
    public String responseData()
    {
        // Throws NullPointerException when no response data was stored, instead of returning null.
        return Objects.requireNonNull(m_valTwo);
    }
}
