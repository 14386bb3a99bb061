package com.lannelor.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;

import com.lannelor.shared.ui.table.AdjustableTextView;

import control.AllowedFeatures;

/**
 * Special {@link android.widget.TextView TextView} that encapsulates link
 * text view logic.
 * 
 * @see LinkTextViewLogic
 */
public class AdjustableLinkTextView extends AdjustableTextView
{

    /** Link text view logic core class. */
    private final LinkTextViewLogic m_linkTextViewLogic;

    /**
     * Sets the clicking ability to this view.
     * 
     * @param callback A callback to perform on clicks.
     * @param enabled Whether clicks are allowed now.
     */
    public void linkClickCallback(Runnable callback, boolean enabled)
    {
        m_linkTextViewLogic.linkClickCallback(callback, enabled);
    }

    /**
     * Strips the underline under a link text if there is one.
     */
    public void stripUnderLines()
    {
        // The underline is kept when the HSBC UI feature is on; only other UIs get it stripped.
        if (!AllowedFeatures.useHsbcUi())
        {
            linkTextViewLogic().stripUnderLines();
        }
    }

    public AdjustableLinkTextView(Context context)
    {
        super(context);
        m_linkTextViewLogic = createLinkTextViewLogic();
    }

    public AdjustableLinkTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        m_linkTextViewLogic = createLinkTextViewLogic();
    }

    public AdjustableLinkTextView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        m_linkTextViewLogic = createLinkTextViewLogic();
    }

    /**
     * Called from every constructor, after super returns, to fill the final field; an override
     * runs before subclass fields are set.
     */
    public LinkTextViewLogic createLinkTextViewLogic()
    {
        return new LinkTextViewLogic(this);
    }

    public LinkTextViewLogic linkTextViewLogic()
    {
        return m_linkTextViewLogic;
    }

}
