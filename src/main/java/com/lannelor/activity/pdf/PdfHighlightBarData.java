/*
 * Holds one highlighted bar: its strike label, probability label and rectangle, all final and set
 * in the constructor; the Rect is stored as passed, so changes made to it elsewhere show through.
 */
package com.lannelor.activity.pdf;

import android.graphics.Rect;

public class PdfHighlightBarData 
{
    public final String m_strikeStr;
    public final String m_probStr;
    public final Rect m_rect;
    
    public PdfHighlightBarData(String strikeStr, String probStr, Rect rect)
    {
        m_strikeStr = strikeStr;
        m_probStr = probStr;
        
        m_rect = rect;
    }

    public String probStr()
    {
        return m_probStr;
    }


    public Rect rect()
    {
        return m_rect;
    }


    public String strikeStr()
    {
        return m_strikeStr;
    }


}
