/*
 * Wraps a KeyCallbackError with a title, UI text and a final flag, which subclasses derive from it
 * once, at construction. The code and the developer description are read straight from the wrapped
 * error.
 */
package com.ib.ibkey;

import AlvoVik.KeyCallbackError;

public abstract class BaseIbKeyError {
    public final KeyCallbackError m_error;
    public final String m_title;
    public final String m_UiDescription;
    public final boolean m_final;

    public KeyCallbackError getKeyCallbackError() {
        return m_error;
    }

    public String getTitle() { return m_title; }
    public String getUiDescription() { return m_UiDescription; }
    public int getCode(){ return m_error.getCode(); }
    public String getDevDescription(){ return m_error.getDescription(); }
    public boolean isFinal() { return m_final; }

    /**
     * The three create methods run here, inside the base constructor, before any subclass field is
     * assigned, so they should depend only on the error argument.
     */
    public BaseIbKeyError(KeyCallbackError error)
    {
        m_error = error;
        m_title = createTitle(error);
        m_UiDescription = createUiDescription(error);
        m_final = createFinal(error);
    }

    public abstract String createTitle(KeyCallbackError error);
    public abstract String createUiDescription(KeyCallbackError error);
    public abstract boolean createFinal(KeyCallbackError error);

    @Override
    public String toString() {
        return m_error.name() +
                "(" + m_error.getCode() + ", " + (m_final ? "isFinal" : "notFinal") + ")" +
                " - " + m_error.getDescription();
    }
}
