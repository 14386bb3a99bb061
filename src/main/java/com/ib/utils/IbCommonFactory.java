/*
 * Static holder for the process-wide ICommonFactory; the getter returns null until
 * setCommonFactoryImpl is called.
 */
package com.ib.utils;

public abstract class IbCommonFactory {
    public static ICommonFactory getCommonFactoryImpl() {
        return m_commonFactoryImpl;
    }

    public static void setCommonFactoryImpl(ICommonFactory commonFactoryImpl) {
        m_commonFactoryImpl = commonFactoryImpl;
    }

    public static ICommonFactory m_commonFactoryImpl;
}
