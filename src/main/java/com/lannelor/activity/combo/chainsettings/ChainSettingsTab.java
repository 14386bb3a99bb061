package com.lannelor.activity.combo.chainsettings;

import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lannelor.handydsa.R;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import utils.S;

/**
 * Tab of the chain settings holding one or more sections.
 */
public class ChainSettingsTab {
    
    public final int m_titleResId;
    public final int m_layoutResId;
    public final boolean m_mutuallyExclusiveSections;
    public final ChainSettingsSection[] m_sections;
    
    public ViewGroup m_contentView;

    
    public ChainSettingsTab(int titleResId, boolean mutuallyExclusiveSections, ChainSettingsSection section) {
        // The single-section form uses the default base tab layout.
        this(titleResId, R.layout.chain_settings_base_tab, mutuallyExclusiveSections, section);
    }

    /**
     * @param titleResId - tab title resource id
     * @param layoutResId - tab layout resource id
     * @param mutuallyExclusiveSections - true if only one section can be activated at the same time
     * @param sections - sections of this tab
     */
    public ChainSettingsTab(int titleResId, int layoutResId, boolean mutuallyExclusiveSections, ChainSettingsSection... sections) {
        m_titleResId = titleResId;
        m_layoutResId = layoutResId;
        m_mutuallyExclusiveSections = mutuallyExclusiveSections;
        m_sections = sections;
    }
    
    /**
     * Inflates layout in the passed viewGroup
     * @param viewGroup - viewGroup for tab content
     * @return viewGroup that contains layout inflated from layout resource id specified in constructor
     */
    public ViewGroup initLayout(ViewGroup viewGroup) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        // The view is inflated unattached, with the parent used only for layout params; the caller
        // adds the returned view.
        m_contentView = (ViewGroup)inflater.inflate(m_layoutResId, viewGroup, false);

        for (ChainSettingsSection section: m_sections) {
            // Sections are initialized only after m_contentView is set, because each section reads
            // views from it and keeps this tab as its parent.
            section.initSection(m_contentView, this);
        }
        return m_contentView;
    }

    /**
     * Check if section with specified id presented in tab
     * @param sectionId - id of section
     * @return true if section is presented, false otherwise
     */
    public boolean containsSection(String sectionId) {
        for (ChainSettingsSection section: m_sections) {
            if (BaseUtils.equals(section.id(), sectionId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Clears selection only in the specified section if m_mutuallyExclusiveSections = false.
     * Or in all sections if m_mutuallyExclusiveSections = true
     * 
     * @param callerSection - section to clear if m_mutuallyExclusiveSections = false
     * @param clickSource - if true, the last values of the cleared sections are reset too
     */
    public void clearSelection(ChainSettingsSection callerSection, boolean clickSource) {
        if (m_mutuallyExclusiveSections) {
            for (ChainSettingsSection section : m_sections) {
                // Every section is cleared, including the caller; the caller then reselects its
                // row.
                section.clearSelection();
                if (clickSource) {
                    // Clearing last values on clicks means a later rejected value cannot restore a
                    // selection from another section.
                    section.clearLastValue();
                }
            }
        } else {
            callerSection.clearSelection();

            if (clickSource) {
                callerSection.clearLastValue();
            }

        }
    }
    
    /**
     * Restores last selection in the required section.
     * If m_mutuallyExclusiveSections = false
     * then restores last selection in the specified section. Otherwise
     * iterates over all sections until one of them restores its last selection
     *
     * @param callerSection section where restore should be done
     */
    public void restoreLastSelection(ChainSettingsSection callerSection) {
        if (m_mutuallyExclusiveSections) {
            for (ChainSettingsSection section : m_sections) {
                // Stops at the first section that had a last value, so at most one section gets
                // reselected.
                if (section.restoreLastSelection()) {
                    break;
                }
            }
        } else if (callerSection != null) {
            callerSection.restoreLastSelection();
        }
    }
    
    /**
     * Fires updating of each section in the drawer.
     */
    public void updateUI() {
        for (ChainSettingsSection field : m_sections) {
            field.updateUI();
        }
    }
    
    /**
     * Makes every section apply the text of its custom row editor if that row is selected.
     */
    public void applyDataFromCustomControlIfNeeded() {
        for (ChainSettingsSection section : m_sections) {
            section.applyCustomRowValueIfSelected();
        }
    }
    
    /**
     * Scrolls the content of the drawer to the position of the first selected row.
     */
    public void navigateToSelectedRow() {
        for (ChainSettingsSection section : m_sections) {
            
            ChainSettingsRow selectedRow = section.getSelectedRow();
            
            if (selectedRow == null) {
                continue;
            }
            
            View selectedRowView = selectedRow.contentView();
            
            if (contentView() != null && selectedRowView != null) { 
                Point point = new Point();
                BaseUIUtil.getDeepChildOffset(contentView(), selectedRowView.getParent(), selectedRowView, point);
                // Only the vertical offset is used; the content view is scrolled so the row is at
                // the top.
                contentView().scrollTo(0, point.y);
            } else {
                S.err("ChainSettingsTab.navigateToSelectedRow has been called before the UI is initialized!");
            }
            
            // Only the first section with a selection is considered, even when the UI is not
            // ready.
            break;
        }
    }
    
    public ViewGroup contentView() {
        return m_contentView;
    }

    public ChainSettingsSection[] sections() {
        return m_sections;
    }

    public int titleResId() {
        return m_titleResId;
    }
}
