/*
 * Drives the type-ahead results list. setData turns each TypeGroupSubsection into a
 * TypeAheadInstrument, decides which ones are visible, and may append a TypeAheadShowMore footer
 * before handing the rows to the ExpandableAdapter base. The five view types map to these holders:
 * instrument header, derivative, last derivative, show-more and trading-permission request.
 * showAllResults rebuilds every instrument with restricted sections and remaps the expanded
 * positions. onDerivativeClicked routes clicks to the activity or to a browser flow, and expansion
 * changes report the selection positions back to the activity.
 */
package com.lannelor.activity.selectcontract.typeahead;

import android.text.Html;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.activity.selectcontract.BaseQueryContractActivity;
import com.lannelor.activity.selectcontract.ContractTypesAdapter;
import com.lannelor.activity.selectcontract.QueryContractActivity;
import com.lannelor.handydsa.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ssoserver.AssoAuthenticator;
import com.lannelor.shared.ui.ExpandableAdapter;
import com.lannelor.shared.ui.MultiViewTypeAdapter;
import com.lannelor.shared.ui.SelectableAdapter;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.util.UIUtil;
import com.connection.util.BaseUtils;

import contract.ContractSelector;
import contract.OptionsWizardMode;
import contract.SecType;
import contract.TypeGroupSection;
import contract.TypeGroupSubsection;

import control.AllowedFeatures;
import control.Control;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import ssoserver.SsoAction;

import utils.ArrayUtils;

public class TypeAheadResultAdapter extends ExpandableAdapter implements BaseQueryContractActivity.ITypeAheadResultAdapter {

    /**
     * Holds every instrument from the last setData, including those hidden as fully restricted.
     * Outside CN builds it also holds a trailing show-more entry when restricted items exist, and
     * showAllResults counts on that trailing entry.
     */
    public List m_allGroups;
    public final ContractTypesAdapter.OnShowRestrictedSecTypesClickListener m_listener;
    public final LayoutInflater m_layoutInflater;
    public final QueryContractActivity m_activity;
    public OptionsWizardMode m_optionsWizardMode;

    public TypeAheadResultAdapter(QueryContractActivity activity, ContractTypesAdapter.OnShowRestrictedSecTypesClickListener listener, OptionsWizardMode optionsWizardMode) {
        m_layoutInflater = LayoutInflater.from(activity);
        m_activity = activity;
        m_listener = listener;
        m_optionsWizardMode = optionsWizardMode;
    }

    @Override
    public int getItemViewType(int position) {
        // Each row model picks its own holder: 0 header, 1 derivative, 2 last derivative, 3
        // show-more, 4 trading permission.
        return ((BaseTypeAhead)getData(position)).getType();
    }

    @Override
    public MultiViewTypeAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 0:
                return new ExpandableSectionViewHolder(parent, m_layoutInflater, this);
            case 1:
                return new DerivativeViewHolder(parent, m_layoutInflater, this);
            case 2:
                return new LastContractViewHolder(parent, m_layoutInflater, this);
            case 3:
                return new ShowMoreInstrumentViewHolder(parent, m_layoutInflater, this);
            case 4:
                return new TradingPermissionViewHolder(parent, m_layoutInflater, this);
            default:
                // Any type outside 0 to 4 fails at once.
                throw new IllegalArgumentException("onCreateViewHolder() called with unknown viewType = " + viewType);
        }
    }

    /**
     * Builds all instruments first, then picks the visible rows while recording whether any
     * instrument has a restricted section. The trading-permission SSO comes only from the first
     * such instrument.
     */
    @Override
    public void setData(List groups, Pattern searchQueryPattern, boolean quickAddActionEnabled, int[] expandedItemPositions, boolean showRestrictedSections) {
        List instruments = new ArrayList();
        for (TypeGroupSubsection typeGroupSubsection : (List<TypeGroupSubsection>)groups) {
            instruments.add(new TypeAheadInstrument(typeGroupSubsection, searchQueryPattern, quickAddActionEnabled, showRestrictedSections, m_optionsWizardMode));
        }
        // m_allGroups is a separate list, so appending the footer to it later leaves instruments
        // untouched.
        m_allGroups = new ArrayList(instruments);
        List visibleItems = new ArrayList();
        boolean hasRestrictedItems = false;
        String generalTradingPermissionSso = null;
        for (BaseTypeAhead obj: (List<BaseTypeAhead>)instruments) {
            TypeGroupSubsection subsection = ((TypeAheadInstrument)obj).subsection();
            // Without showRestrictedSections, instruments whose sections are all restricted are
            // hidden.
            if (showRestrictedSections) {
                visibleItems.add(obj);
            } else if (!subsection.allSubsectionRestricted()) {
                visibleItems.add(obj);
            }

            // The !hasRestrictedItems guard keeps the SSO of the first restricted instrument and
            // ignores the later ones.
            if (!hasRestrictedItems && subsection.hasRestrictedSection()) {
                generalTradingPermissionSso = subsection.tradingPermissionGeneralSso();
                hasRestrictedItems = true;
            }
        }

        if (hasRestrictedItems) {
            // Outside CN builds, m_allGroups gets a footer with allResultShown true, which renders
            // as the trading-permission row (type 4) once all results are shown.
            if (!AllowedFeatures.cnBuild()) {
                m_allGroups.add(new TypeAheadShowMore(generalTradingPermissionSso, true));
            }

            // When every instrument is fully restricted, nothing would be visible, so all results
            // are revealed at once. showAllResults gets null positions and sets the root data
            // itself. When positions were passed in, they are then reapplied to m_allGroups as
            // they are.
            if (visibleItems.isEmpty()) {
                showAllResults((int[]) null);
                if (expandedItemPositions != null) {
                    setRootData(m_allGroups, expandedItemPositions);
                    onSectionExpanded();
                }
            } else {
                // Picks the footer: type 3 (show-more) while restricted sections are hidden, type
                // 4 (trading permission) once they are shown. CN builds get only the show-more
                // row.
                if (!AllowedFeatures.cnBuild() || !showRestrictedSections) {
                    visibleItems.add(new TypeAheadShowMore(generalTradingPermissionSso, showRestrictedSections));
                }
                setRootData(visibleItems, expandedItemPositions);
            }
        } else {
            // No instrument has a restricted section, so no footer row is added.
            setRootData(visibleItems, expandedItemPositions);
        }
    }

    @Override
    public void setRootData(ArrayList popularContracts) {
        super.setRootData(popularContracts);
    }

    /**
     * Shows all restricted instruments in the results
     * @param expandedItemPositions positions of the expanded items
     */
    public void showAllResults(int... expandedItemPositions) {
        // Notifies the listener first, then rebuilds each instrument's children with restricted
        // sections included.
        m_listener.onShowRestrictedSecTypesClicked();

        // Example: four instruments plus the footer give size 5 and lastIndex 4 outside CN builds.
        // In CN builds m_allGroups holds no footer, so lastIndex covers every entry.
        int lastIndex = m_allGroups.size() - (AllowedFeatures.cnBuild() ? 0 : 1); // the trailing show-more entry added outside CN builds is not an instrument

        for (int i = 0; i < lastIndex; i++) {
            ((TypeAheadInstrument)m_allGroups.get(i)).showRestrictedDerivatives();
        }

        // The expanded positions index the rows now on screen, so they are turned back into row
        // objects before the list changes, then recomputed against m_allGroups.
        if (expandedItemPositions != null) {
            List<BaseTypeAhead> objList = new ArrayList<>();
            for (int position: expandedItemPositions) {
                objList.add((BaseTypeAhead)getData(position));
            }

            // index walks the flattened list: an expanded instrument takes one row for itself plus
            // one per child, and any other entry takes one row. Child counts are read after the
            // rebuild above, so newly shown restricted rows are counted. Example: A (expanded, 2
            // children), B, C (expanded) give the new positions 0 and 4.
            int index = 0;
            List<Integer> newExpandedPos = new ArrayList<>();
            for (int i = 0; i < m_allGroups.size(); i++) {
                boolean isFound = false;
                for (int j = 0; j < objList.size(); j++) {
                    // None of the row classes shown overrides equals, so this match is by object
                    // identity.
                    if (((BaseTypeAhead)m_allGroups.get(i)).equals(objList.get(j))) {
                        newExpandedPos.add(index);
                        index += ((BaseTypeAhead)m_allGroups.get(i)).getChildCount() + 1;
                        isFound = true;
                        break;
                    }
                }
                if (!isFound) {
                    index++;
                }
            }
            setRootData(m_allGroups, ArrayUtils.toIntArray(newExpandedPos));
        } else {
            setRootData(m_allGroups);
        }

        // Reports the new selection positions so the activity's stored expansion matches the
        // rebuilt list.
        onSectionExpanded();
    }

    /**
     * Routes by security type. Event contracts open the event trader in a browser through SSO when
     * that feature is allowed. Bonds and sections marked as option-chain wizards go to the
     * activity's sectionSelected. Everything else, including event contracts when the feature is
     * not allowed, goes to the activity's onDerivativeClicked.
     */
    public void onDerivativeClicked(TypeGroupSubsection typeGroupSubsection, TypeGroupSection typeGroupSection, ContractSelector.QuickAddToWatchlist quickAddToWatchlist) {
        SecType secType = SecType.get(typeGroupSection.secType());
        if (BaseUtils.equals(secType, SecType.EC) && Control.instance().allowedFeatures().eventContractsAllowed()) {
            AssoAuthenticator.openBrowser(m_activity, SsoAction.eventTrader());
        } else if (BaseUtils.equals(secType, SecType.BOND) || typeGroupSection.isOptionChainMarkedAsWizard()) {
            m_activity.sectionSelected(typeGroupSubsection, typeGroupSection, quickAddToWatchlist);
        } else {
            m_activity.onDerivativeClicked(typeGroupSubsection, typeGroupSection, quickAddToWatchlist);
        }
    }

    private void showTradingPermissionSettings(String generalTradingPermissionSso) {
        m_activity.showTradingPermissionSettings(generalTradingPermissionSso);
    }

    public final void onSectionExpanded() {
        // Pushes the base adapter's current selection positions to the activity after an expansion
        // change.
        m_activity.setExpandedItemPositions(getSelectionPosition());
    }

    /**
     * Shared base for all five holders, giving them the two row backgrounds and an accessor for
     * the typed adapter.
     */
    public abstract static class BaseTypeAheadViewHolder<T> extends MultiViewTypeAdapter.ViewHolder<T> {
        public final int m_enabledBackgroundResource = R.drawable.enabled_sec_type_row_background;
        public final int m_restrictedBackgroundResource = R.drawable.restricted_sec_type_row_background;

        public BaseTypeAheadViewHolder(View itemView, SelectableAdapter rvse) {
            super(itemView, rvse);
        }

        public TypeAheadResultAdapter getAdapter() {
            // Every holder here passes a TypeAheadResultAdapter to its constructor, so this cast
            // holds.
            return (TypeAheadResultAdapter) m_adapter;
        }
    }

    /**
     * Derivative row shown last under an instrument (type 2). It adds bottom padding, and its
     * outer background reflects the restriction of the whole instrument rather than of this one
     * section.
     */
    public static class LastContractViewHolder extends DerivativeViewHolder {
        public final View m_rowContainer;
        public LastContractViewHolder(ViewGroup parent, LayoutInflater layoutInflater, TypeAheadResultAdapter adapter) {
            super(parent, layoutInflater, adapter);
            int additionalPadding = L.getDimensionPixels(R.dimen.card_offset);
            m_rowContainer = itemView.findViewById(R.id.item_container);
            // The padding is read from itemView but applied to the inner container, with the card
            // offset added at the bottom.
            m_rowContainer.setPadding(
                    itemView.getPaddingStart(),
                    itemView.getPaddingTop(),
                    itemView.getPaddingEnd(),
                    itemView.getPaddingBottom() + additionalPadding
            );
        }

        @Override
        public void onBindViewHolder(TypeAheadDerivative derivative) {
            // The base bind sets the clickable container's background, and this line then sets the
            // outer row container's.
            super.onBindViewHolder(derivative);
            boolean allDerivativesRestricted = derivative.typeGroupSubsection().allSubsectionRestricted();
            m_rowContainer.setBackgroundResource(allDerivativesRestricted ? m_restrictedBackgroundResource : m_enabledBackgroundResource);
        }
    }

    public static class DerivativeViewHolder extends BaseTypeAheadViewHolder<TypeAheadDerivative> {
        public final TextView m_derivativeName;
        public final View m_quickAddButton;
        public final View m_clickableContainer;
        public DerivativeViewHolder(ViewGroup parent, LayoutInflater layoutInflater, TypeAheadResultAdapter adapter) {
            super(layoutInflater.inflate(R.layout.query_contract_type_ahead_derivative, parent, false), adapter);
            m_derivativeName = (TextView) itemView.findViewById(R.id.derivative_name);
            m_quickAddButton = itemView.findViewById(R.id.hearth_button);
            m_clickableContainer = itemView.findViewById(R.id.clickable_container);
        }

        @Override
        public void onBindViewHolder(TypeAheadDerivative derivative) {
            String derivativeNameText = derivative.sectionDisplayName();
            m_derivativeName.setText(derivativeNameText);

            boolean isRestrictedSecType = derivative.restrictedSecType();
            m_clickableContainer.setBackgroundResource(isRestrictedSecType? m_restrictedBackgroundResource : m_enabledBackgroundResource);

            // Resolves the row from the current adapter position rather than from the bound
            // derivative, and ignores clicks while the position is NO_POSITION.
            m_clickableContainer.setOnClickListener(v -> {
                if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                    TypeAheadDerivative clickedDerivative = (TypeAheadDerivative) getAdapter().getData(getAdapterPosition());
                    getAdapter().onDerivativeClicked(clickedDerivative.typeGroupSubsection(), clickedDerivative.typeGroupSection(), ContractSelector.QuickAddToWatchlist.NONE);
                }
            });

            // Quick add appears only when the search enabled it and the section's security type is
            // in the allowed set. Otherwise the button is hidden, so a reused holder does not show
            // it on a row that is not eligible.
            if (derivative.quickAddActionEnabled() && ContractTypesAdapter.SEC_TYPES_QUICK_ADD_ALLOWED.contains(derivative.secType())) {
                m_quickAddButton.setVisibility(View.VISIBLE);
                m_quickAddButton.setOnClickListener(v -> {
                    if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                        TypeAheadDerivative clickedDerivative = (TypeAheadDerivative) getAdapter().getData(getAdapterPosition());
                        // ADD requests a quick add to a watchlist, while a plain row click passes
                        // NONE.
                        getAdapter().onDerivativeClicked(clickedDerivative.typeGroupSubsection(), clickedDerivative.typeGroupSection(), ContractSelector.QuickAddToWatchlist.ADD);
                    }
                });
            } else {
                m_quickAddButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Footer shown while restricted sections are hidden (type 3). Clicking it reveals them.
     */
    public static class ShowMoreInstrumentViewHolder extends BaseTypeAheadViewHolder<TypeAheadShowMore> {
        public ShowMoreInstrumentViewHolder(ViewGroup parent, LayoutInflater layoutInflater, TypeAheadResultAdapter adapter) {
            super(layoutInflater.inflate(R.layout.query_contract_revel_all_search_result_row, parent, false), adapter);
            View container = itemView.findViewById(R.id.show_more_container);
            // Sets horizontal padding to zero and keeps the vertical padding.
            container.setPadding(0, container.getPaddingTop(), 0, container.getPaddingBottom());
        }

        @Override
        public void onBindViewHolder(TypeAheadShowMore typeAheadShowMore) {
            // nothing to bind
        }

        @Override
        public void onItemClick() {
            // Passes the current expanded positions so that showAllResults can keep the expansion
            // through its rebuild.
            getAdapter().showAllResults(getAdapter().getSelectionPosition());
        }

    }

    /**
     * Footer shown once all results are visible (type 4). Its link opens the trading permission
     * settings with the SSO captured in setData.
     */
    public static class TradingPermissionViewHolder extends BaseTypeAheadViewHolder<TypeAheadShowMore> {
        public final TextView m_requestTradingPermissionLabel;

        public TradingPermissionViewHolder(ViewGroup parent, LayoutInflater layoutInflater, TypeAheadResultAdapter adapter) {
            super(layoutInflater.inflate(R.layout.query_contract_trading_permissons_row, parent, false), adapter);
            View container = itemView.findViewById(R.id.trading_permission_row_container);
            container.setPadding(0, container.getPaddingTop(), 0, container.getPaddingBottom());
            m_requestTradingPermissionLabel = (TextView) itemView.findViewById(R.id.permission_request_link);
            // The localized string takes the theme's accent colour as a format argument and is
            // rendered as HTML.
            String formattedText = L.getString(R.string.REQUEST_TRADING_PERMISSION, BaseUIUtil.formatColor(BaseUIUtil.getColorFromTheme(itemView.getContext(), R.attr.colorAccent)));
            m_requestTradingPermissionLabel.setText(Html.fromHtml(formattedText));
        }

        @Override
        public void onBindViewHolder(TypeAheadShowMore showMore) {
            // Set on every bind so the listener captures the SSO of the row bound now.
            m_requestTradingPermissionLabel.setOnClickListener(v -> getAdapter().showTradingPermissionSettings(showMore.generalTradingPermissionSso()));
        }
    }

    /**
     * Instrument header row (type 0). Tapping the chevron expands the section, while tapping the
     * row opens the first derivative.
     */
    public static class ExpandableSectionViewHolder extends BaseTypeAheadViewHolder<TypeAheadInstrument> {
        public final TextView m_symbol;
        public final TextView m_companyName;
        public final TextView m_exchange;
        public final TextView m_hyphen;
        public final TextView m_extPosHolder;
        public final View m_itemContainer;
        public final StyleSpan m_styleSpan;
        public final ForegroundColorSpan m_highlightSpan;

        public ExpandableSectionViewHolder(ViewGroup parent, LayoutInflater layoutInflater, TypeAheadResultAdapter adapter) {
            super(layoutInflater.inflate(R.layout.query_contract_type_ahead_header, parent, false), adapter);
            m_symbol = (TextView) itemView.findViewById(R.id.symbol);
            m_companyName = (TextView) itemView.findViewById(R.id.company_name);
            m_exchange = (TextView) itemView.findViewById(R.id.exchange);
            m_hyphen = (TextView) itemView.findViewById(R.id.hyphen);
            m_extPosHolder = (TextView) itemView.findViewById(R.id.ext_pos_holder);
            m_itemContainer = itemView.findViewById(R.id.expandable_item_container);
            itemView.findViewById(R.id.expand_chevron).setOnClickListener(v -> expandSection());
            // The spans are created once per holder and reused on each bind to highlight the
            // matched text.
            int highlightColor = BaseUIUtil.getColorFromTheme(parent.getContext(), R.attr.primary_text);
            m_highlightSpan = new ForegroundColorSpan(highlightColor);
            m_styleSpan = new StyleSpan(android.graphics.Typeface.BOLD);
        }

        public final void expandSection() {
            // Calls the base onItemClick, not this class's override, so the chevron expands the
            // section instead of opening a derivative. It then reports the positions.
            super.onItemClick();
            getAdapter().onSectionExpanded();
        }

        @Override
        public void onBindViewHolder(TypeAheadInstrument instrument) {
            boolean isRestricted = instrument.allDerivativeRestricted();
            m_itemContainer.setBackgroundResource(isRestricted ? m_restrictedBackgroundResource : m_enabledBackgroundResource);
            Pattern searchQueryPattern = instrument.searchQueryPattern();
            String companyName = instrument.companyName();
            // Company name and exchange are hidden when BaseUtils.isNotNull rejects them, and the
            // hyphen follows the exchange's visibility.
            if (BaseUtils.isNotNull(companyName)) {
                m_companyName.setVisibility(View.VISIBLE);
                UIUtil.setHighlightedText(m_companyName, companyName, searchQueryPattern, m_highlightSpan, m_styleSpan);
            } else {
                m_companyName.setVisibility(View.GONE);
            }
            String exchange = instrument.exchange();
            if (BaseUtils.isNotNull(exchange)) {
                m_exchange.setText(exchange);
                m_exchange.setVisibility(View.VISIBLE);
                m_hyphen.setVisibility(View.VISIBLE);
            } else {
                m_exchange.setVisibility(View.GONE);
                m_hyphen.setVisibility(View.GONE);
            }
            BaseUIUtil.updateExtPosHolder(m_extPosHolder, instrument.extPosHolder());
            // Forces the symbol to left-to-right before highlighting the matches of the search
            // pattern.
            UIUtil.setHighlightedText(m_symbol, BaseUIUtil.forceLTRTextDirection(instrument.symbol()).toString(), searchQueryPattern, m_highlightSpan, m_styleSpan);
        }

        @Override
        public void onItemClick() {
            if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                TypeAheadInstrument expandableSection = (TypeAheadInstrument)getAdapter().getData(getAdapterPosition());
                // Opens the first child, which is the first section that createDerivatives
                // produced.
                getAdapter().onDerivativeClicked(expandableSection.subsection(), ((TypeAheadDerivative)expandableSection.getChildren().get(0)).typeGroupSection(), ContractSelector.QuickAddToWatchlist.NONE);
            }
        }
    }
}
