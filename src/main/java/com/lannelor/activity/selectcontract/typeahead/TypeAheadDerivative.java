/*
 * Child row under an instrument header that pairs the instrument's subsection with one of its
 * sections. Display name, security type and restriction are read from that section, and the view
 * type is fixed when the row is built.
 */
package com.lannelor.activity.selectcontract.typeahead;

import contract.TypeGroupSection;
import contract.TypeGroupSubsection;

import java.util.List;

public class TypeAheadDerivative implements BaseTypeAhead {
    public final TypeGroupSubsection m_typeGroupSubsection;
    public final TypeGroupSection m_typeGroupSection;
    public final boolean m_quickAddActionEnabled;
    /**
     * Set to 1 for an ordinary derivative row or 2 for the last child of its instrument. getType
     * returns it to pick the view holder.
     */
    public final int m_viewType;

    public TypeAheadDerivative(TypeGroupSubsection typeGroupSubsection, TypeGroupSection typeGroupSection, boolean quickAddActionEnabled, int viewType) {
        m_typeGroupSection = typeGroupSection;
        m_typeGroupSubsection = typeGroupSubsection;
        m_quickAddActionEnabled = quickAddActionEnabled;
        m_viewType = viewType;
    }

    public String sectionDisplayName() {
        return m_typeGroupSection.getSectionDisplayName();
    }

    public String secType() {
        return m_typeGroupSection.secType();
    }

    public boolean restrictedSecType() {
        return m_typeGroupSection.restrictedSecurity();
    }

    @Override
    public int getChildCount() {
        // A leaf row has no children, so expanding it adds nothing.
        return 0;
    }

    @Override
    public List getChildren() {
        return null;
    }

    @Override
    public int getType() {
        return m_viewType;
    }

    public boolean quickAddActionEnabled() {
        return m_quickAddActionEnabled;
    }

    public TypeGroupSection typeGroupSection() {
        return m_typeGroupSection;
    }

    public TypeGroupSubsection typeGroupSubsection() {
        return m_typeGroupSubsection;
    }
}
