/*
 * Expandable header row for one search-result instrument: it wraps a TypeGroupSubsection and
 * builds one TypeAheadDerivative child per allowed section. The constructor builds the children at
 * once, and showRestrictedDerivatives rebuilds them with restricted sections included. getChildren
 * exposes the same list object, so the adapter sees a rebuild. Header fields come straight from
 * the subsection, while directed exchange and conidEx are taken from its first section.
 */
package com.lannelor.activity.selectcontract.typeahead;

import contract.OptionsWizardMode;
import contract.TypeGroupSection;
import contract.TypeGroupSubsection;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import utils.S;

public class TypeAheadInstrument implements BaseTypeAhead {
    public final List m_derivatives;
    public final Pattern m_searchQueryPattern;
    public final boolean m_quickAddActionEnabled;
    public final TypeGroupSubsection m_subsection;
    public final OptionsWizardMode m_optionsWizardMode;

    public TypeAheadInstrument(TypeGroupSubsection subsection, Pattern searchQueryPattern, boolean quickAddActionEnabled, boolean showRestrictedSections, OptionsWizardMode optionsWizardMode) {
        m_subsection = subsection;
        m_searchQueryPattern = searchQueryPattern;
        m_derivatives = new ArrayList();
        m_quickAddActionEnabled = quickAddActionEnabled;
        m_optionsWizardMode = optionsWizardMode;
        // Runs last because it reads m_subsection, m_quickAddActionEnabled and m_optionsWizardMode
        // and clears m_derivatives, so all of these must be assigned first.
        createDerivatives(showRestrictedSections);
    }

    public Pattern searchQueryPattern() {
        return m_searchQueryPattern;
    }

    public String exchange() {
        return m_subsection.exchange();
    }

    public String companyName() {
        return m_subsection.companyHeader();
    }

    public String symbol() {
        return m_subsection.symbol();
    }

    public String extPosHolder() {
        return m_subsection.extPosHolder();
    }

    public String directedExchange() {
        List sections = m_subsection.sections();
        // Reads only the first section, and returns null when S.isNotNull rejects the section
        // list.
        if (S.isNotNull(sections)) {
            return ((TypeGroupSection)sections.get(0)).directedExchange();
        }
        return null;
    }

    public String secType() {
        return m_subsection.secType();
    }

    public boolean allDerivativeRestricted() {
        return m_subsection.allSubsectionRestricted();
    }

    public int underlyingConid() {
        return m_subsection.underlyingConid();
    }

    public String conidEx() {
        List sections = m_subsection.sections();
        if (S.isNotNull(sections)) {
            return ((TypeGroupSection)sections.get(0)).conidEx();
        }
        return null;
    }

    @Override
    public int getChildCount() {
        // Counts the current derivatives, so the result grows after showRestrictedDerivatives adds
        // restricted sections.
        return getChildren().size();
    }

    public void showRestrictedDerivatives() {
        createDerivatives(true);
    }

    public final void createDerivatives(boolean showRestrictedDerivatives) {
        // Clearing first makes a second call replace the rows rather than append to them. The same
        // list object is kept, so references obtained from getChildren see the new rows.
        m_derivatives.clear();
        List sections = m_subsection.allowedSections(showRestrictedDerivatives);
        sections = TypeGroupSubsection.injectWebAppComboItemsIfNeeded(sections, m_subsection.sections());
        sections = TypeGroupSubsection.injectWizardIfNeeded(sections, m_optionsWizardMode);
        // Example: three sections give the types 1, 1, 2, and a single section gets only 2.
        for (int i = 0; i < sections.size(); i++) {
            TypeGroupSection typeGroupSection = (TypeGroupSection)sections.get(i);
            // the last derivative gets the last-row view type
            int type = i == sections.size() - 1 ? 2 : 1;
            m_derivatives.add(new TypeAheadDerivative(m_subsection, typeGroupSection, m_quickAddActionEnabled, type));
        }
    }

    @Override
    public List getChildren() {
        return m_derivatives;
    }

    @Override
    public int getType() {
        // 0 selects the instrument header view holder.
        return 0;
    }

    public TypeGroupSubsection subsection() {
        return m_subsection;
    }

}
