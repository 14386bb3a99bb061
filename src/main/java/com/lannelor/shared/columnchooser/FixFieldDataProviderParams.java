/*
 * Holds one boolean flag, read by optChainCallRight() and set by an overload that returns this so
 * calls can be chained.
 */
package com.lannelor.shared.columnchooser;

public class FixFieldDataProviderParams {
    public boolean optChainCallRight() {
        return m_optChainCallRight;
    }

    public FixFieldDataProviderParams optChainCallRight(boolean b) {
        m_optChainCallRight = b;
        return this;
    }

    public boolean m_optChainCallRight;
}
