/*
 * Holds the text colours and typefaces used for the heading, total value, total value string,
 * percentage and caption texts of a pie chart row. Two shared instances, THEME_LIGHT and
 * THEME_DARK, are built from colour resources through L in the static initializer. So the
 * resources are read when the class is first loaded. The dark theme differs from the light one
 * only in using WHITE where the light theme uses BLACK. Both themes use GRAY for the total value
 * string and the caption, and a bold font for the percentage.
 */
package com.lannelor.shared.chart;

import android.graphics.Typeface;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;

public class PieRowTheme
{
    /**
     * Each text role has a colour int and a Typeface. These are set through the same-named setter
     * methods below.
     */
    public int m_headingColor;
    public Typeface m_headingFont;
    
    public int m_totalValueColor;
    public Typeface m_totalValueFont;
    
    public int m_totalValueStringColor;
    public Typeface m_totalValueStringFont;
    
    public int m_percentageColor;
    public Typeface m_percentageFont;
    
    public int m_captionColor;
    public Typeface m_captionFont;
    
    public int headingColor()
    {
        return m_headingColor;
    }
    
    public void headingColor(int headingColor)
    {
        m_headingColor = headingColor;
    }
    
    public void headingFont(Typeface font)
    {
        m_headingFont = font;
    }
    
    public int totalValueColor()
    {
        return m_totalValueColor;
    }
    
    public void totalValueColor(int totalValueColor)
    {
        m_totalValueColor = totalValueColor;
    }
    
    public void totalValueFont(Typeface font)
    {
        m_totalValueFont = font;
    }
    
    public int totalValueStringColor()
    {
        return m_totalValueStringColor;
    }
    
    public void totalValueStringColor(int totalValueStringColor)
    {
        this.m_totalValueStringColor = totalValueStringColor;
    }
    
    public void totalValueStringFont(Typeface font)
    {
        m_totalValueStringFont = font;
    }
    
    
    public int percentageColor()
    {
        return m_percentageColor;
    }
    
    public void percentageColor(int percentageColor)
    {
        m_percentageColor = percentageColor;
    }
    
    /**
     * The percentage font is the only font here with a getter.
     */
    public Typeface percentageFont()
    {
        return m_percentageFont;
    }
    
    public void percentageFont(Typeface percentageFont)
    {
        m_percentageFont = percentageFont;
    }
    
    public int captionColor()
    {
        return m_captionColor;
    }
    
    public void captionColor(int captionColor)
    {
        m_captionColor = captionColor;
    }
    
    public void captionFont(Typeface font)
    {
        m_captionFont = font;
    }
    
    /**
     * Mutable statics: calling initLight or initDark again puts a new instance in place. Code that
     * still holds the old instance keeps its old values.
     */
    public static PieRowTheme THEME_LIGHT;
    public static PieRowTheme THEME_DARK;
    
    /**
     * The light theme is built before the dark one. Neither one depends on the other.
     */
    static
    {
        initLight();
        initDark();
    }
    
    /**
     * Heading, total value and percentage use BLACK. The secondary texts use GRAY.
     */
    public static void initLight()
    {
        THEME_LIGHT = new PieRowTheme();
        
        THEME_LIGHT.headingColor(L.getColor(R.color.BLACK));
        THEME_LIGHT.totalValueColor(L.getColor(R.color.BLACK));
        THEME_LIGHT.totalValueStringColor(L.getColor(R.color.GRAY));
        THEME_LIGHT.percentageColor(L.getColor(R.color.BLACK));
        THEME_LIGHT.captionColor(L.getColor(R.color.GRAY));
        
        THEME_LIGHT.headingFont(Typeface.DEFAULT);
        THEME_LIGHT.totalValueFont(Typeface.DEFAULT);
        THEME_LIGHT.totalValueStringFont(Typeface.DEFAULT);
        THEME_LIGHT.percentageFont(Typeface.DEFAULT_BOLD);
        THEME_LIGHT.captionFont(Typeface.DEFAULT);
    }
    
    /**
     * Same as initLight, except that WHITE replaces BLACK so the texts show on a dark background.
     */
    public static void initDark()
    {
        THEME_DARK = new PieRowTheme();
        
        THEME_DARK.headingColor(L.getColor(R.color.WHITE));
        THEME_DARK.totalValueColor(L.getColor(R.color.WHITE));
        THEME_DARK.totalValueStringColor(L.getColor(R.color.GRAY));
        THEME_DARK.percentageColor(L.getColor(R.color.WHITE));
        THEME_DARK.captionColor(L.getColor(R.color.GRAY));
        
        THEME_DARK.headingFont(Typeface.DEFAULT);
        THEME_DARK.totalValueFont(Typeface.DEFAULT);
        THEME_DARK.totalValueStringFont(Typeface.DEFAULT);
        THEME_DARK.percentageFont(Typeface.DEFAULT_BOLD);
        THEME_DARK.captionFont(Typeface.DEFAULT);
    }
}
