/*
 * Builds the rows of a contract search result list from a list of TypeGroupSubsection groups: a
 * header, optional local search rows, one card per visible group, an optional trading restriction
 * row, and a footer. groups() must run first: it filters out groups whose subsections are all
 * restricted, records which groups hold a stock section, and may auto-select the only entry.
 * getItemCount and getItemViewType then lay out the rows from that state. createSpecViewHolder and
 * bindSpecViewHolder fill them, and taps go through sectionClicked or the local search exits to
 * the hosting activity.
 */
package com.lannelor.activity.selectcontract;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.handydsa.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import contract.ComboLegSecType;
import contract.ConidEx;
import contract.ContractSelector;
import contract.OptionsWizardMode;
import contract.SecType;
import contract.TypeGroupSection;
import contract.TypeGroupSubsection;

import control.AllowedFeatures;
import control.Control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import utils.ArrayUtils;
import utils.ICriteria;
import utils.S;

/**
 * Keeps the filtered list in m_visibleGroupSections while the full list is still reachable through
 * groups(), so switching to all results needs no new query.
 */
public class ContractTypesAdapter extends ContractTypesBaseAdapter {

    /**
     * Security type keys, ten in all, that may show the heart quick-add button; it is matched
     * against the raw secType() string of each section.
     */
    public static final List SEC_TYPES_QUICK_ADD_ALLOWED = new ArrayList(Arrays.asList(SecType.IND.key(),SecType.STK.key(),SecType.CFD.key(),
            SecType.CMDTY.key(), SecType.IOPT.key(), SecType.WAR.key(), SecType.BOND.key(), SecType.FUND.key(), SecType.CASH.key(), SecType.CRYPTO.key()));
    /**
     * Used as a String.format pattern for local search rows, not as the search text itself; null
     * means no local search row at all.
     */
    public final String m_localSearchText;
    public final boolean m_localSearchForMultipleGroup;
    public final String m_searchedTicker;
    public final boolean m_quickAddActionEnabled;
    /**
     * When false, groups whose subsections are all restricted are hidden; showAllResults switches
     * it to true.
     */
    public boolean m_showAllResults;
    /**
     * Stays null until groups() gets a non-null list, and getItemCount returns 0 while it is null.
     */
    public List m_visibleGroupSections;
    public final OnShowRestrictedSecTypesClickListener m_showRestrictedSecTypesListener;
    /**
     * True when any incoming group has a restricted section, whether or not that group is visible;
     * it reserves the row just before the footer.
     */
    public boolean m_tradingRestrictionRowVisible;
    public OptionsWizardMode m_optionsWizardMode;
    /**
     * Holds indices into the full list passed to groups(), not into m_visibleGroupSections.
     */
    public List m_localSearchPositions = new ArrayList();
    /**
     * Set only when groups() picks the single result itself; read through contractAutoSelected().
     */
    public boolean m_contractAutoSelected;
    /**
     * Colors are resolved once here: the theme's bg_level_4 for margins beside restricted
     * sections, and transparent black for the rest.
     */
    public final int m_restrictedSecurityBackgroundColor;
    public final int m_transparentColor;

    public ContractTypesAdapter(QueryContractActivity activity, String localSearchText, boolean localSearchForMultipleGroup,
                                String searchedTicker, boolean quickAddActionEnabled, boolean showAllResults,
                                OnShowRestrictedSecTypesClickListener showRestrictedSecTypesListener, OptionsWizardMode optionsWizardMode) {
        super(activity);
        m_localSearchText = localSearchText;
        m_localSearchForMultipleGroup = localSearchForMultipleGroup;
        m_searchedTicker = searchedTicker;
        m_quickAddActionEnabled =  quickAddActionEnabled;
        m_restrictedSecurityBackgroundColor = BaseUIUtil.getColorFromTheme(activity, R.attr.bg_level_4);
        m_transparentColor = L.getColor(R.color.transparent_black);
        m_showAllResults = showAllResults;
        m_showRestrictedSecTypesListener = showRestrictedSecTypesListener;
        m_optionsWizardMode = optionsWizardMode;
    }

    /**
     * Resets the visibility state, filters the groups, hands the full list to the base adapter,
     * then rebuilds the local search indices and tries the auto-select. The auto-select runs last
     * because it reads the visible list built first.
     */
    @Override
    public void groups(List groups) {
        m_visibleGroupSections =  null;
        m_tradingRestrictionRowVisible = false;
        if (!S.isNull(groups)) {
            m_visibleGroupSections =  new ArrayList();
            Iterator iterator = groups.iterator();
            while (iterator.hasNext()) {
                TypeGroupSubsection i = (TypeGroupSubsection)iterator.next();
                // A group is hidden only when results are filtered and every one of its
                // subsections is restricted.
                if(m_showAllResults){
                    m_visibleGroupSections.add(i);
                } else if (!i.allSubsectionRestricted()) {
                    m_visibleGroupSections.add(i);
                }
                if (i.hasRestrictedSection()) {
                    m_tradingRestrictionRowVisible = true;
                }
            }

            // If filtering leaves nothing, all results are shown instead; this also sets
            // m_showAllResults, so the auto-select step below is skipped.
            if (m_visibleGroupSections.isEmpty()) {
                showAllResults(groups);
            }
        }

        super.groups(groups);

        // in order to support showing multiple at results at the top we need to keep a list of the positions
        if (m_localSearchForMultipleGroup) {
            m_localSearchPositions.clear();

            // Picks out sections whose secType key is STK.
            ICriteria c_isSTK = new ICriteria() {
                @Override
                public boolean accept(Object o) {
                    return SecType.STK.keyEquals(((TypeGroupSection)o).secType());
                }
            };

            if (!S.isNull(groups)){
                for (int i = 0; i < groups.size(); i++) {
                    // Example: groups [OPT-only, STK+OPT, STK] gives positions [1, 2], so two
                    // local search rows are shown.
                    if (ArrayUtils.indexOf(((TypeGroupSubsection)groups.get(i)).sections(), c_isSTK) != -1) {
                        m_localSearchPositions.add(i);
                    }
                }
            }
        }

        // Check the number of sections
        if (!m_showAllResults && Control.instance().allowedFeatures().liteUser() && !S.isNull(m_visibleGroupSections) && m_visibleGroupSections.size() == 1) {
            // The auto-select applies only to lite users with filtered results and exactly one
            // visible group.
            List sections = ((TypeGroupSubsection)m_visibleGroupSections.get(0)).sections();
            boolean isOptions =  false;
            // When combo UI is allowed, an OPT or FOP combo section blocks the auto-select, so the
            // user still picks from the options flow.
            if(Control.instance().allowedFeatures().allowWebAppComboUI() ) {
                int indexOPT = ArrayUtils.indexOf(sections,
                        new TypeGroupSubsection.ComboSectionCriteria(ComboLegSecType.OPT));
                int indexFOP = ArrayUtils.indexOf(sections,
                        new TypeGroupSubsection.ComboSectionCriteria(ComboLegSecType.FOP));
                isOptions = indexOPT != -1 || indexFOP != -1;
            }
            if (sections.size() == 1 && !isOptions) {
                m_contractAutoSelected = true;
                // The subscription is marked as auto-selected before the selection is forwarded to
                // the activity.
                activity().getSubscription().autoSelectEntry(true);
                sectionClicked((TypeGroupSubsection)m_visibleGroupSections.get(0),
                        (TypeGroupSection)sections.get(0), ContractSelector.QuickAddToWatchlist.NONE);
            }
        }


    }

    /**
     * Makes every group visible and tells the listener. It runs both when filtering leaves nothing
     * and when the show-more row is tapped; callers must refresh the list themselves.
     */
    public final void showAllResults(List groups) {
        m_visibleGroupSections =  groups;
        m_showAllResults = true;
        m_showRestrictedSecTypesListener.onShowRestrictedSecTypesClicked();
    }

    /**
     * Counts group cards plus a header and a footer, plus local search rows (one per stored
     * position in multiple mode, otherwise one), plus the restriction row. Example: 3 groups,
     * single local search, restriction row shown gives 3 + 3 + 1 = 7.
     */
    @Override
    public int getItemCount() {
        if (m_visibleGroupSections == null) {
            return 0;
        }

        // In CN builds the restriction row disappears once all results are shown; other builds
        // always keep it while restrictions exist.
        boolean showRestrictionRow = !AllowedFeatures.cnBuild() || !m_showAllResults;
        boolean tradingRestionRowVisible = m_tradingRestrictionRowVisible && showRestrictionRow;
        int groupSize = m_visibleGroupSections.size();
        return groupSize +
                (m_localSearchText != null ?
                        (m_localSearchForMultipleGroup ? 1 + 1 + m_localSearchPositions.size() : 2 + 1) : 1 + 1) +
                (tradingRestionRowVisible? 1: 0);
    }

    // view types: 0 contract card, 1 footer, 2 empty header, 3 local search,
    // 4 show more results row, 5 trading permission row
    @Override
    public int getItemViewType(int position) {
        // Must use the same restriction row condition as getItemCount, or the second-to-last row
        // would be typed wrongly.
        boolean showRestrictionRow = !AllowedFeatures.cnBuild() || !m_showAllResults;
        if (position == 0) {
            return 2;
        }

        if (position == this.getItemCount() - 1) {
            return 1;
        }

        // The row before the footer offers "show more" while filtered, and becomes the permission
        // request row once all results are shown.
        if (position == this.getItemCount() - 2 && m_tradingRestrictionRowVisible && showRestrictionRow) {
            if(m_showAllResults){
                return 5;
            }
            return 4;
        }


        // Positions 1 up to the number of stored positions are local search rows. Example: two
        // positions make rows 1 and 2 type 3, and the rest type 0.
        if (m_localSearchText != null && m_localSearchForMultipleGroup) {
            if (position < m_localSearchPositions.size() + (1)) {
                return 3;
            } else {
                return 0;
            }
        }

        // In single local search mode only row 1 is the search row.
        if (m_localSearchText != null && position == 1) {
            return 3;
        }

        return 0;
    }

    /**
     * Maps types 3, 5 and 4 to their own layouts; any other type, 0 included, gets a contract card
     * with the adapter's quick-add setting.
     */
    @Override
    public RecyclerView.ViewHolder createSpecViewHolder(ViewGroup parent, int viewType) {
        if(viewType == 3) {
            View localSearchView = inflater().inflate(R.layout.query_contract_local_search_card, parent, false);
            return new ContractTypesAdapter.LocalSearchViewHolder(localSearchView);
        } else if(viewType == 5){
            View infoView = inflater().inflate(R.layout.query_contract_trading_permissons_row, parent, false);
            return new ContractTypesAdapter.TradingPermissionViewHolder(infoView, this);
        } else if(viewType == 4){
            View infoView = inflater().inflate(R.layout.query_contract_revel_all_search_result_row, parent, false);
            return new ContractTypesAdapter.ShowMoreInstrumentViewHolder(infoView);
        } else {
            View itemView = inflater().inflate(R.layout.query_contract_card, parent, false);
            return new ContractTypesAdapter.ContractTypeViewHolder(itemView, m_quickAddActionEnabled);
        }

    }

    /**
     * Does nothing when no activity is attached, so a tap after detach is ignored.
     */
    private void showTradingPermissionSettings(String tradingPermissionGeneralSso){
        AbstractContractSelectActivity contractSelectionActivity = activity();
        if(contractSelectionActivity != null){
            contractSelectionActivity.showTradingPermissionSettings(tradingPermissionGeneralSso);
        }
    }

    /**
     * Static, so it reaches the adapter through the explicit m_adapter reference.
     */
    public static class TradingPermissionViewHolder extends RecyclerView.ViewHolder{
        public final ContractTypesAdapter m_adapter;
        public final TextView m_requestTradingPermissionLabel;

        public TradingPermissionViewHolder(View itemView, ContractTypesAdapter adapter) {
            super(itemView);
            m_adapter = adapter;
            m_requestTradingPermissionLabel = (TextView)itemView.findViewById(R.id.permission_request_link);
            // The link text is HTML from a localized string formatted with the theme accent color
            // as hex.
            String colorInHex = BaseUIUtil.formatColor(BaseUIUtil.getColorFromTheme(itemView.getContext(), R.attr.colorAccent));
            m_requestTradingPermissionLabel.setText(Html.fromHtml(L.getString(R.string.REQUEST_TRADING_PERMISSION, colorInHex)));
        }

        /**
         * The click uses the tradingPermissionGeneralSso of the subsection passed here, and
         * bindSpecViewHolder passes the first visible group.
         */
        public void bind(final TypeGroupSubsection subsection){
            m_requestTradingPermissionLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    m_adapter.showTradingPermissionSettings(subsection.tradingPermissionGeneralSso());
                }
            });
        }
    }


    /**
     * Its click leaves the activity through one of two exits, chosen by whether a conidEx was
     * stored.
     */
    public class LocalSearchViewHolder extends RecyclerView.ViewHolder {

        public String m_searchedTicker;
        public String m_conidEx;
        public final TextView m_text;

        public LocalSearchViewHolder(View v) {
            super(v);
            m_text = (TextView)v.findViewById(R.id.text);
            v.setOnClickListener(clickedView -> onItemClick());
        }

        /**
         * Uppercases the text and forces it left-to-right before formatting. It clears m_conidEx,
         * so a reused holder falls back to the ticker exit.
         */
        public void updateView(String i18nText, String text) {
            m_text.setText(String.format(i18nText, BaseUIUtil.forceLTRTextDirection(text.toUpperCase())));
            m_searchedTicker = text;
            m_conidEx = null;
        }

        /**
         * Must call the two-argument form first, because that call resets m_conidEx before it is
         * set here.
         */
        public void updateView(String i18nText, String text, String conidEx) {
            updateView(i18nText, text);
            m_conidEx = conidEx;
        }

        /**
         * Example: bound with "IBM NYSE" and a conidEx, the conidEx exit is used and the combined
         * text is ignored.
         */
        private void onItemClick() {
            if(m_conidEx != null) {
                activity().exitActivityForLocalSearchByConidEx(m_conidEx);
            } else {
                activity().exitActivityForLocalSearch(m_searchedTicker);
            }
        }
    }

    /**
     * Tapping reveals all groups, including fully restricted ones, and redraws the whole list,
     * since the row count and types change.
     */
    public class ShowMoreInstrumentViewHolder extends RecyclerView.ViewHolder{
        public ShowMoreInstrumentViewHolder(View itemView) {
            super(itemView);
            itemView.findViewById(R.id.show_more_results).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAllResults(groups());
                    notifyDataSetChanged();
                }
            });

        }
    }

    /**
     * Reuses child views of the derivatives list across binds, adding or removing only the
     * difference.
     */
    public class ContractTypeViewHolder extends RecyclerView.ViewHolder {

        public final int m_restrictedBackgroundResource;
        public final int m_enabledBackgroundResource;
        public final View m_headerView;
        public final TextView m_symbol;
        public final TextView m_company;
        public TextView m_extPosHolder;
        public final TextView m_exchange;
        public final LinearLayout m_derivativesList;
        public final boolean m_quickAddActionEnabled;
        public final View m_derivativeListTopMargin;
        public final View m_derivativeListBottomMargin;

        public ContractTypeViewHolder(View v, boolean quickAddActionEnabled) {
            super(v);

            m_headerView = v.findViewById(R.id.company_header);
            m_symbol = (TextView)v.findViewById(R.id.symbol);
            m_company = (TextView)v.findViewById(R.id.company);
            m_extPosHolder = (TextView)v.findViewById(R.id.ext_pos_holder);
            BaseUIUtil.accessabilityDescription(m_company, R.string.COMPANY, "COMPANY");
            m_exchange = (TextView)v.findViewById(R.id.exchange);
            m_derivativesList = (LinearLayout)v.findViewById(R.id.derivativesList);
            BaseUIUtil.accessabilityDescription(m_derivativesList, R.string.DERIVATIVES_LIST, "DERIVATIVES_LIST");
            m_quickAddActionEnabled =  quickAddActionEnabled;
            m_derivativeListTopMargin = v.findViewById(R.id.derivative_list_top_margin);
            m_derivativeListBottomMargin = v.findViewById(R.id.derivative_list_bottom_margin);
            m_enabledBackgroundResource = R.drawable.enabled_sec_type_row_background;
            m_restrictedBackgroundResource = R.drawable.restricted_sec_type_row_background;

        }

        /**
         * Converts the section's secType and comboLegSecType keys into enums before asking
         * BaseUIUtil for the icon.
         */
        public final int getSectionDisplayImage(TypeGroupSection sec) {
            SecType secType = SecType.get(sec.secType());
            ComboLegSecType comboLegSecType = ComboLegSecType.get(sec.comboLegSecType());
            return BaseUIUtil.getIconForSecType(secType, comboLegSecType, sec);
        }

        /**
         * Fills the header, builds the section list (allowed sections, then web-app combo items,
         * then the options wizard), resizes the child list to match, and wires each child's click
         * and heart button.
         */
        public void updateView(TypeGroupSubsection subSection, LayoutInflater li) {

            // Uses the company name, falling back to the company header when the name is null.
            String headerTitle = subSection.companyName();
            if (headerTitle == null) {
                headerTitle = subSection.companyHeader();
            }
            m_company.setText(headerTitle);

            String symbol = subSection.symbol();
            m_symbol.setText(BaseUIUtil.forceLTRTextDirection(symbol));
            BaseUIUtil.accessabilityDescription(m_symbol, symbol, "SYMBOL");
            String exchange = subSection.exchange();
            m_exchange.setText(exchange);
            BaseUIUtil.accessabilityDescription(m_exchange, exchange, "EXCHANGE");
            // Symbol and exchange are shown together if either is non-empty, and hidden together
            // if both are null or empty.
            if ((symbol != null && symbol.length() != 0) || (exchange != null && exchange.length() != 0)) {
                m_exchange.setVisibility(View.VISIBLE);
                m_symbol.setVisibility(View.VISIBLE);
            } else {
                m_exchange.setVisibility(View.GONE);
                m_symbol.setVisibility(View.GONE);
            }

            // The header gets the restricted look only when every subsection is restricted.
            if(!subSection.allSubsectionRestricted()){
               m_headerView.setBackgroundResource(m_enabledBackgroundResource);
            } else {
               m_headerView.setBackgroundResource(m_restrictedBackgroundResource);
            }

            BaseUIUtil.updateExtPosHolder(m_extPosHolder,subSection.extPosHolder());

            List sections = subSection.sections();
            // Passes m_showAllResults, so the allowed sections follow the adapter's current filter
            // mode.
            List sectionsAllowed = subSection.allowedSections(m_showAllResults);
            sections = TypeGroupSubsection.injectWebAppComboItemsIfNeeded(sectionsAllowed, sections);

            sections = TypeGroupSubsection.injectWizardIfNeeded(sections, m_optionsWizardMode);

            // With no sections, all children are cleared and no header click is set.
            if (sections.size() < 1) {
                S.warning("No section in TypeGroupSubsection. It is really weird.");
                m_derivativesList.removeAllViews();
            } else {
                int newNumViews = sections.size();
                int oldNumViews = m_derivativesList.getChildCount();
                int diff = newNumViews - oldNumViews;
                // Extra children are removed from the end. Example: 5 old and 3 new give diff -2,
                // so removeViews(3, 2) drops children 3 and 4.
                if (diff < 0) {
                    m_derivativesList.removeViews(m_derivativesList.getChildCount() + diff, diff * -1);
                }

                // Missing children are inflated and appended until the count matches.
                while (diff > 0) {
                    LinearLayout item = (LinearLayout) li.inflate(R.layout.query_contract_card_item, null);
                    m_derivativesList.addView(item);
                    --diff;
                }

                TypeGroupSection sec;
                for (int secIndex = 0; secIndex < sections.size(); secIndex++) {
                    sec = (TypeGroupSection) sections.get(secIndex);
                    LinearLayout item = (LinearLayout) m_derivativesList.getChildAt(secIndex);
                    boolean restrictedSecurity = sec.restrictedSecurity();
                    item.setBackgroundResource( restrictedSecurity? m_restrictedBackgroundResource : m_enabledBackgroundResource);
                   // The top margin takes its color from the first section and the bottom margin
                   // from the last, so restricted edges blend with their rows.
                   if(secIndex == 0) {
                       m_derivativeListTopMargin.setBackgroundColor(restrictedSecurity ? m_restrictedSecurityBackgroundColor : m_transparentColor);
                   }
                   if(secIndex == sections.size() - 1){
                       m_derivativeListBottomMargin.setBackgroundColor(restrictedSecurity? m_restrictedSecurityBackgroundColor : m_transparentColor);
                   }


                    TextView tmpText = (TextView) item.findViewById(R.id.item_txt);
                    String sectionDisplayName = sec.getSectionDisplayName();
                    String accessabilityText = sec.secType();

                    // BAG sections share one secType, so the accessibility id is chosen by
                    // comparing the display name with localized labels, falling back to
                    // automationID when one is present.
                    if (BaseUtils.equals(accessabilityText, SecType.BAG.toString())) {
                        if (BaseUtils.equals(L.getString(R.string.FUTURES_SPREAD), sectionDisplayName)) {
                            accessabilityText = "FUT_SPREAD";
                        } else if(BaseUtils.equals(L.getString(R.string.SPREAD_TEMPLATE), sectionDisplayName)){
                            accessabilityText = "SPREAD_TEMPLATE";
                        } else if (BaseUtils.equals(L.getString(R.string.FUTURES_OPTION_CHAIN), sectionDisplayName)
                                || BaseUtils.equals(L.getString(R.string.FUTURES_OPTION_CHAIN_SPREADS), sectionDisplayName)) {
                            accessabilityText = "FUTURES_OPTION_CHAIN";
                        } else if (BaseUtils.equals(L.getString(R.string.OPTION_CHAIN_COMBO_BUILDER), sectionDisplayName)
                                || BaseUtils.equals(L.getString(R.string.OPTION_CHAIN_STRATEGY), sectionDisplayName)) {
                            accessabilityText = "OPTION_CHAIN_COMBO_BUILDER";
                        } else if(BaseUtils.equals(L.getString(R.string.OPTION_WIZARD), sectionDisplayName)){
                            accessabilityText = "OPTIONS_WIZARD";
                        } else if (BaseUtils.isNotNull(sec.automationID())) {
                            accessabilityText = sec.automationID();
                        }
                    }

                    tmpText.setText(sectionDisplayName);
                    BaseUIUtil.accessabilityDescription(tmpText, sectionDisplayName, accessabilityText);
                    ImageView tmpImage = (ImageView) item.findViewById(R.id.item_img);
                    int imgRes = this.getSectionDisplayImage(sec);

                    tmpImage.setImageResource(imgRes);
                    // A row tap selects its section without quick-add, and the heart button passes
                    // ADD.
                    item.setOnClickListener(new SectionClickListener(subSection, sec, ContractSelector.QuickAddToWatchlist.NONE));


                    View heartButton = item.findViewById(R.id.hearth_button);
                    // The heart appears only when quick-add is enabled and the section's type is
                    // in SEC_TYPES_QUICK_ADD_ALLOWED.
                    if(m_quickAddActionEnabled && SEC_TYPES_QUICK_ADD_ALLOWED.contains(sec.secType())){
                        heartButton.setVisibility(View.VISIBLE);
                        heartButton.setOnClickListener(new SectionClickListener(subSection, sec, ContractSelector.QuickAddToWatchlist.ADD));
                    } else {
                        heartButton.setVisibility(View.GONE);
                    }
                }

                // A header tap selects the first section in the built list, which may be an
                // injected item.
                m_headerView.setOnClickListener(new SectionClickListener(subSection, (TypeGroupSection) sections.get(0), ContractSelector.QuickAddToWatchlist.NONE));
            }
        }
    }

    /**
     * The single path to the activity's sectionSelected, used by auto-select and by every
     * SectionClickListener.
     */
    public final void sectionClicked(TypeGroupSubsection subSection, TypeGroupSection sec, ContractSelector.QuickAddToWatchlist quickAddToWatchlist) {
        activity().sectionSelected(subSection, sec, quickAddToWatchlist);
    }

    /**
     * Fills holders by type. In multiple mode, bind positions below the stored count are local
     * search rows, and the others map to visible groups at position minus that count. Otherwise
     * position 0 with local search text is the search row, and cards sit at position minus one.
     */
    @Override
    public void bindSpecViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The show-more row needs no binding; its click is set in its constructor.
        if(holder.getItemViewType() == 4) {
            return;
        }
        if (holder.getItemViewType() == 5) {
            TypeGroupSubsection subSection = (TypeGroupSubsection)m_visibleGroupSections.get(0);
            ((TradingPermissionViewHolder)holder).bind(subSection);
        }
        else if(m_localSearchText != null && m_localSearchForMultipleGroup) {
            // Example: with two stored positions, bind positions 0 and 1 are search rows, and
            // position 2 shows visible group 0.
            if (position < m_localSearchPositions.size()) {
                // Reads from the full groups() list because the stored indices point there; the
                // row text is symbol plus exchange, and the conidEx is built from the underlying
                // conid.
                TypeGroupSubsection group = (TypeGroupSubsection)groups().get((Integer) m_localSearchPositions.get(position));
                ((LocalSearchViewHolder) holder).updateView(m_localSearchText, group.symbol() + " " + group.exchange(), new ConidEx(group.underlyingConid(), group.exchange()).toString());
            } else {
                ((ContractTypeViewHolder) holder).updateView((TypeGroupSubsection)m_visibleGroupSections.get(position  - m_localSearchPositions.size()), inflater());
            }
        } else if (position == 0 && m_localSearchText != null) {
            ((LocalSearchViewHolder) holder).updateView(m_localSearchText, m_searchedTicker);
        } else {
            ((ContractTypeViewHolder)holder).updateView((TypeGroupSubsection)m_visibleGroupSections.get(m_localSearchText != null? position - 1 : position), inflater());
        }
    }

    /**
     * Captures the subsection, the section and the quick-add mode when the row is bound, so a tap
     * acts on the data shown at that time.
     */
    public class SectionClickListener implements View.OnClickListener {

        public final TypeGroupSubsection m_subSection;
        public final TypeGroupSection m_section;
        public final ContractSelector.QuickAddToWatchlist m_quickAddToWatchlist;

        public SectionClickListener(TypeGroupSubsection subSection, TypeGroupSection sec, ContractSelector.QuickAddToWatchlist quickAddToWatchlist) {
            m_subSection = subSection;
            m_section = sec;
            m_quickAddToWatchlist = quickAddToWatchlist;
        }

        public void onClick(View v) {
            ContractTypesAdapter.this.sectionClicked(m_subSection, m_section, m_quickAddToWatchlist);
        }
    }

    /**
     * Lets the caller learn whether groups() made the selection without a tap.
     */
    public boolean contractAutoSelected(){
        return m_contractAutoSelected;
    }

    /**
     * Called from showAllResults once every group, restricted ones included, becomes visible.
     */
    public interface OnShowRestrictedSecTypesClickListener{
        public void onShowRestrictedSecTypesClicked();
    }
}
