/*
 * Wraps a single parameter value, fixed at construction, together with a mutable state that starts
 * as Initialized. Equality and hashing depend only on the value and never on the state, so two
 * holders with equal values but different states compare equal.
 */
package com.lannelor.shared.activity.orders;

import com.connection.util.BaseUtils;

public class OrderParamValueHolder<T> {

    /** The value of the paramter, set only once. */
    final public T m_paramValue;

    public static enum ParameterState {
        Initialized,
        Uninitialized,
        Error,
    }

    /** The state of the parameter */
    public ParameterState m_paramState = ParameterState.Initialized;

    public OrderParamValueHolder(T val)
    {
        this.m_paramValue = val;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass means an instance of a subclass never equals a plain holder, even
        // with the same value.
        if (o == null || getClass() != o.getClass()) return false;

        OrderParamValueHolder holder = (OrderParamValueHolder) o;
        return (BaseUtils.equals(m_paramValue, holder.paramValue()));
    }

    @Override
    public int hashCode() {
        return (m_paramValue != null ? m_paramValue.hashCode() : 0);
    }

    public static boolean isNull(OrderParamValueHolder obj)
    {
        // True both for a missing holder and for a holder whose value BaseUtils.isNull reports as
        // null.
        return (null == obj || BaseUtils.isNull(obj.paramValue()));
    }

    @Override
    public String toString()
    {
        String ret = "value=";
        if (m_paramValue != null) {
            ret += m_paramValue.toString();
        } else {
            ret += "null";
        }
        return ret;
    }

    public T paramValue()
    {
        return this.m_paramValue;
    }
}
