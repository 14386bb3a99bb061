package com.lannelor.shared.activity.orders;

import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.columnchooser.ServerIconManager;
import com.lannelor.shared.ui.component.ImpactFlagsIcon;

import java.util.List;

import orders.preview.OrderPreviewMessage;

/**
 * Manages the alignment sections in the preview component of the Order Entry Panel.
 */
public class OrderPreviewImpactSection
{
    /**
     * These views copy the alignment section's visibility after every applyData.
     */
    public final View[] m_dependentViews;
    
    public final View m_alignmentSection;

    public final View m_impactEffectRow;
    public final ImageView m_impactEffectIcon;
    public final TextView m_impactEffectText;
    
    public final View m_impactFlagsRow;
    public final ImpactFlagsIcon m_impactFlagsIcon;
    public final TextView m_impactFlagsText;
    
    public final View m_financialEffectRow;
    public final ImageView m_financialEffectIcon;
    public final TextView m_financialEffectText;
    
    public final View m_financialFlagsRow;
    public final ImpactFlagsIcon m_financialFlagsIcon;
    public final TextView m_financialFlagsText;

    public OrderPreviewImpactSection(View container, View... dependentViews)
    {
        this.m_alignmentSection = container.findViewById(R.id.preview_impact_section);
        
        this.m_impactEffectRow = this.m_alignmentSection.findViewById(R.id.preview_impact_effect);
        this.m_impactEffectIcon = (ImageView) this.m_impactEffectRow.findViewById(R.id.preview_impact_effect_icon);
        this.m_impactEffectText = (TextView) this.m_impactEffectRow.findViewById(R.id.preview_impact_effect_text);

        this.m_impactFlagsRow = this.m_alignmentSection.findViewById(R.id.preview_impact_flags);
        this.m_impactFlagsIcon = (ImpactFlagsIcon) this.m_impactFlagsRow.findViewById(R.id.preview_impact_flags_icon);
        this.m_impactFlagsText = (TextView) this.m_impactFlagsRow.findViewById(R.id.preview_impact_flags_text);

        this.m_financialEffectRow = this.m_alignmentSection.findViewById(R.id.preview_financial_effect_row);
        this.m_financialEffectIcon = (ImageView) this.m_financialEffectRow.findViewById(R.id.preview_financial_effect_icon);
        this.m_financialEffectText = (TextView) this.m_financialEffectRow.findViewById(R.id.preview_financial_effect_text);
        
        this.m_financialFlagsRow = this.m_alignmentSection.findViewById(R.id.preview_financial_flags_row);
        this.m_financialFlagsIcon = (ImpactFlagsIcon) this.m_financialFlagsRow.findViewById(R.id.preview_financial_flags_icon);
        this.m_financialFlagsText = (TextView) this.m_financialFlagsRow.findViewById(R.id.preview_financial_flags_text);
        
        this.m_dependentViews = dependentViews;
    }

    /**
     * Applies the preview response's alignment data and updates the section visibility.
     */
    public void applyData(OrderPreviewMessage.OrderPreviewMessageResponse data)
    {
        // Apply the alignment data and acquire the alignment data set for the required visibility
        boolean hasAlignmentData = false;
        // A missing or not OK response hides the section and all dependent views.
        if (data != null && data.isOK()) {
            boolean impactData = this.applyImpactAlignmentData(data);
            boolean financialData = this.applyFinancialAlignmentData(data);
            // Both calls are made before combining, so the financial rows are refreshed even when
            // impact data exists; || would skip the second call.
            hasAlignmentData = impactData || financialData;
        }

        // Apply visibility settings based on whether there is alignment data to display for the
        // impact section and the financial section, which is managed independently as subsections
        // of the master impact section.
        this.m_alignmentSection.setVisibility((hasAlignmentData ? View.VISIBLE : View.GONE));

        //set visibility for all dependent views
        for (View view : this.m_dependentViews) {
            view.setVisibility(this.m_alignmentSection.getVisibility());
        }
    }

    /**
     * Apply the impact alignment data to the impact alignment section and return a boolean result
     * that indicates whether there is data to display.
     * 
     * @param data The order preview message holding the alignment data.
     * 
     * @return If the impact alignment data can be displayed.
     */
    public final boolean applyImpactAlignmentData(OrderPreviewMessage.OrderPreviewMessageResponse data)
    {
        return this.applyAlignmentData(data.impactEffectData(), data.impactFlagsData(),
                                       this.m_impactEffectRow, this.m_impactEffectIcon, this.m_impactEffectText,
                                       this.m_impactFlagsRow, this.m_impactFlagsIcon, this.m_impactFlagsText);
    }
    
    /**
     * Apply the financial alignment data to the financial alignment section and return a boolean 
     * result that indicates whether there is data to display.
     * 
     * @param data The order preview message holding the alignment data.
     * 
     * @return If the financial alignment data can be displayed.
     */
    public final boolean applyFinancialAlignmentData(OrderPreviewMessage.OrderPreviewMessageResponse data)
    {
        return this.applyAlignmentData(data.financialEffectData(), data.financialFlagsData(),
                                        this.m_financialEffectRow, this.m_financialEffectIcon, this.m_financialEffectText,
                                        this.m_financialFlagsRow, this.m_financialFlagsIcon, this.m_financialFlagsText);
    }
    
    /**
     * Apply the (impact or financial) effect and flags data to the given views.
     * 
     * @return Whether either the effect or the flags data is present.
     */
    public final boolean applyAlignmentData(List effectData, List flagsData,
                                       View effectRow, ImageView effectIcon, TextView effectText,
                                       View flagsRow, ImpactFlagsIcon flagsIcon, TextView flagsText)
    {
        OrderPreviewMessage.ImpactEffectData effect = null;
        if (null != effectData) {
            // Only lists of size 1 or 2 are used; an empty list or one of three or more items
            // leaves the row hidden.
            if (effectData.size() == 1) {
                // If the list only has one element, then just apply that one.
                effect = (OrderPreviewMessage.ImpactEffectData) effectData.get(0);
            }
            else if (effectData.size() == 2) {
                // If the list has two elements, then the one to apply is the second one.
                effect = (OrderPreviewMessage.ImpactEffectData) effectData.get(1);
            }
        }

        OrderPreviewMessage.ImpactFlagsData flags = null;
        if (null != flagsData) {
            if (flagsData.size() == 1) {
                // If the list only has one element, then just apply that one.
                flags = (OrderPreviewMessage.ImpactFlagsData) flagsData.get(0);
            }
            else if (flagsData.size() == 2) {
                // With two entries, the second is applied, as for effect data.
                flags = (OrderPreviewMessage.ImpactFlagsData) flagsData.get(1);
            }
        }
        
        // Whether the effect or the flags data was null in either the preview response object
        // passed in or in the list.
        boolean isEffectNull = OrderPreviewMessage.ImpactEffectData.isNull(effect);
        boolean isFlagsNull = OrderPreviewMessage.ImpactFlagsData.isNull(flags);
        
        // Set the effect information (if applicable)
        if (!isEffectNull) {
            // Display this effect section
            effectRow.setVisibility(View.VISIBLE);
            
            // Fill the selected effect image into the view.
            effectIcon.setImageDrawable(ServerIconManager.INSTANCE.getIcon(effectIcon.getContext(), effect.effectCode()));

            // HTML markup is turned into plain text for the effect, while the flags text below
            // keeps the styled spans.
            effectText.setText(Html.fromHtml(effect.effectMessage()).toString());
        }
        else {
            // Hide this effect section
            effectRow.setVisibility(View.GONE);
            
            // Clear the effect text
            effectText.setText(null);
        }
        
        // Set the flag information (if applicable)
        if (!isFlagsNull) {
            // Display this flag section
            flagsRow.setVisibility(View.VISIBLE);
            
            flagsIcon.setCount(flags.flagsCount());

            flagsText.setText(Html.fromHtml(flags.flagsMessage()));
        }
        else {
            // Hide this flag section
            flagsRow.setVisibility(View.GONE);
            
            // Clear the flag icon number and text
            flagsIcon.setCount("");
            flagsText.setText(null);
        }
        
        // Either of the effect or flags data for the selected alignment type (Impact or Financial)
        // is not empty, the alignment data set is not empty.
        return (!isEffectNull || !isFlagsNull);
    }
}
