/*
 * Table adapter for the option exercise list, built on the regular portfolio adapter for the
 * OPTION_EXERCISE portfolio. Row, header and padding choices depend on whether this is an impact
 * build. The constructor links the subscription and the table model to each other. Rows fall into
 * section headers with view type 16, expandable rows with type 4 and plain rows with type 3.
 * Section headers get a fixed-column-only holder that shows a long or short label. Sorting always
 * re-sorts on a worker thread. The inner ExpandLogic forwards change notifications and records the
 * expanded row key in the table model, and bindModel resubscribes data after the base binding.
 */
package com.lannelor.activity.exercise;

import amc.table.BaseTableRow;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.activity.portfolio.BasePortfolioAdapter;
import com.lannelor.activity.portfolio.BasePortfolioFragmentSubscription;
import com.lannelor.activity.portfolio.BaseRegularPortfolioAdapter;
import com.lannelor.activity.portfolio.BaseRegularPortfolioFragment;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.IExpandedRowSubscription;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.table.BaseFixedColumnTableModelAdapter;
import com.lannelor.shared.ui.table.BaseTableModel;
import com.lannelor.shared.ui.table.Column;
import com.lannelor.shared.ui.table.CtExpanderDataProvider;
import com.lannelor.shared.ui.table.ExpandContractDetailsViewHolder;
import com.lannelor.shared.ui.table.FixedColumnRowLayout;
import com.lannelor.shared.ui.table.IBaseTableAdapterContext;
import com.lannelor.shared.ui.table.Layout;
import com.lannelor.shared.ui.table.TableExpandLogic;
import com.lannelor.shared.ui.table.ViewHolder;
import com.lannelor.shared.util.BaseUIUtil;

import control.AllowedFeatures;

import java.util.ArrayList;
import java.util.List;

import zalbevio.ZalbeVioSorting;
import zalbevio.ZalbeVioType;

public class OptionExerciseListAdapter extends BaseRegularPortfolioAdapter {

    /**
     * View type for section rows. It must differ from 3 and 4, which getRowItemViewType returns
     * for data rows.
     */
    private static final int SECTION_ROW_ITEM_VIEW_TYPE = 16;

    @Override
    public int getRowItemViewType(BaseTableRow baseRow) {
        //noinspection unchecked
        return getRowItemViewType((OptionExerciseListRow) baseRow);
    }

    @Override
    public int getRowStartPadding() {
        // Impact builds use general_gap as start padding and non-impact builds keep the base
        // value. getRowEndPadding follows the same rule.
        return AllowedFeatures.impactBuild()
                ? L.getDimensionPixels(R.dimen.general_gap)
                : super.getRowStartPadding();
    }

    @Override
    public int getRowEndPadding() {
        return AllowedFeatures.impactBuild()
                ? L.getDimensionPixels(R.dimen.general_gap)
                : super.getRowEndPadding();
    }

    public OptionExerciseListTableModel optionExerciseTableModel() {
        return (OptionExerciseListTableModel) tableModel();
    }

    public OptionExerciseListAdapter(
            IBaseTableAdapterContext tableAdapterContext,
            BasePortfolioFragmentSubscription subscription,
            OptionExerciseListTableModel tableModel) {
        super(
                tableAdapterContext,
                ZalbeVioType.OPTION_EXERCISE,
                tableModel,
                AllowedFeatures.impactBuild() ? R.layout.impact_portfolio_row : R.layout.option_exercise_list_row,
                -1,
                AllowedFeatures.impactBuild() ? R.layout.impact_table_header_row : R.layout.table_header_row,
                OptionExerciseListTableModel.optionExerciseLayout()
        );
        // The subscription gets the model first, then is set on the adapter, then the model gets
        // the subscription. ExpandLogic later reaches the subscription through subscription().
        subscription.model(optionExerciseTableModel());
        setSubscription(subscription);
        optionExerciseTableModel().subscription(subscription);
        // Stable ids let RecyclerView match rows by id across updates.
        setHasStableIds(true);
    }

    @Override
    public BaseTableModel createTableModel(BaseFixedColumnTableModelAdapter tableModelAdapter) {
        // Impact builds sort by expiration, and others sort by legacy symbol with the boolean flag
        // set. The viewport row count requires the adapter context to be a
        // BaseRegularPortfolioFragment.
        return new OptionExerciseListTableModel(
                (OptionExerciseListAdapter) tableModelAdapter,
                ZalbeVioType.OPTION_EXERCISE,
                AllowedFeatures.impactBuild() ? ZalbeVioSorting.EXPIRATION : ZalbeVioSorting.LEGACY_SYMBOL,
                !AllowedFeatures.impactBuild(),
                ((BaseRegularPortfolioFragment) context()).getViewportRowsCount(),
                0,
                null,
                null);
    }

    public int getRowItemViewType(OptionExerciseListRow row) {
        // A section row always gets 16, even if it could expand. For data rows, an expandable row
        // gives 4 and any other gives 3.
        if (row.isSectionRow()) {
            return SECTION_ROW_ITEM_VIEW_TYPE;
        }

        return row.couldBeExpanded() ? 4 : 3;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Section rows skip the base holder creation and use the section layout.
        return (viewType == SECTION_ROW_ITEM_VIEW_TYPE) ?
                createSectionViewHolder(parent, viewType) :
                super.onCreateViewHolder(parent, viewType);
    }

    public final RecyclerView.ViewHolder createSectionViewHolder(ViewGroup parent, int viewType) {
        return createFixedColumnOnlyViewHolder(parent, viewType, R.layout.option_exercise_list_section_row);
    }

    @Override
    public List /*<ViewHolder>*/ createLayoutViewHolders(boolean fixedMode, View rowView, Layout layout,
                                                         int itemViewType) {
        // A section row gets one SectionViewHolder, set up for screen width. Every other type uses
        // the base holders.
        return (itemViewType != SECTION_ROW_ITEM_VIEW_TYPE) ?
                super.createLayoutViewHolders(fixedMode, rowView, layout, itemViewType) :
                setupBaseSectionViewHolder(rowView, itemViewType,
                        new SectionViewHolder(rowView));
    }

    private List setupBaseSectionViewHolder(View rowView, int itemViewType,
                                            ViewHolder lastColumnViewHolder) {
        setupScreenWidthView(rowView, itemViewType, lastColumnViewHolder);

        List<ViewHolder> holders = new ArrayList<>();
        holders.add(lastColumnViewHolder);
        return holders;
    }

    public static class SectionViewHolder extends ViewHolder {
        /**
         * These static strings are resolved once, when the class initialises, and are reused for
         * every section row after that.
         */
        public static final String LONG_POSITIONS = L.getString(R.string.LONG_POSITIONS);
        public static final String SHORT_POSITIONS = L.getString(R.string.SHORT_POSITIONS);


        public final TextView m_name;

        public SectionViewHolder(View columnView) {
            super(columnView);

            m_name = (TextView) columnView.findViewById(R.id.option_exercise_section_name);

            FixedColumnRowLayout sectionHeaderRow = (FixedColumnRowLayout) columnView.findViewById(R.id.option_exercise_section_row);
            // Section header rows are drawn without a divider.
            sectionHeaderRow.needPaintDivider(false);
        }

        @Override
        public void update(BaseTableRow baseRow) {
            if (baseRow instanceof OptionExerciseListRow) {
                OptionExerciseListSectionRowType sectionRowType = ((OptionExerciseListRow) baseRow).sectionType();
                // Long and short section types get their labels, and any other section type shows
                // an empty string. Rows that are not OptionExerciseListRow are left as they were.
                m_name.setText(sectionRowType == OptionExerciseListSectionRowType.LONG_POSITIONS_SECTION ? LONG_POSITIONS :
                        sectionRowType == OptionExerciseListSectionRowType.SHORT_POSITIONS_SECTION ? SHORT_POSITIONS :
                        "");
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder createFooterViewHolderInstance(View view) {
        return new BasePortfolioAdapter.PortfolioFooterViewHolder(view, false);
    }

    @Override
    public boolean onSort(Column column, Boolean isAscending, boolean shouldKeepRowSelection, boolean notify) {
        // The column, direction and flags are ignored, and true is always returned after the
        // re-sort is scheduled.
        sortRowsInWorkerAndNotifyInUI();
        return true;
    }

    /**
     * Expand behaviour for this adapter. It sends change notifications back to the outer adapter
     * and takes the expanded-row subscription from the adapter's subscription.
     */
    public class ExpandLogic extends TableExpandLogic {
        @Override
        public void notifyChange() {
            OptionExerciseListAdapter.this.notifyChange();
        }

        @Override
        public void notifyRowChange(BaseTableRow row) {
            // The cast assumes an OptionExerciseListRow, then the call goes to the typed overload
            // below.
            notifyRowChange((OptionExerciseListRow) row);
        }

        public void notifyRowChange(OptionExerciseListRow row) {
            OptionExerciseListAdapter.this.notifyChange(row);
        }

        @Override
        public IExpandedRowSubscription expandedRowSubscription() {
            return OptionExerciseListAdapter.this.subscription().expandedRowSubscription();
        }

        @Override
        public ViewHolder createExpanderViewHolder(
                View expanderView,
                BaseTableRow baseTableRow) {
            return createExpanderViewHolder(expanderView, (OptionExerciseListRow) baseTableRow);
        }

        public ViewHolder createExpanderViewHolder(
                View expanderView,
                OptionExerciseListRow row) {
            return new ExpandContractDetailsViewHolder(expanderView, true);
        }

        @Override
        public ViewHolder createExpanderViewHolder(
                View expanderView,
                @SuppressWarnings("UnusedParameters") int numLeaves) {
            // The legs label is found once, in the expander's parent, so the expander must already
            // sit inside a ViewGroup.
            final ViewGroup viewRoot = (ViewGroup) expanderView.getParent();
            final View legsViewLabel = viewRoot.findViewById(R.id.legs_label);
            return new ExpandContractDetailsViewHolder(expanderView, true) {

                @Override
                public void update(BaseTableRow baseRow) {
                    super.update(baseRow);
                    CtExpanderDataProvider expanderDataProvider =
                            (CtExpanderDataProvider) baseRow.expanderDataProvider();
                    // A missing expander data provider counts as not a combo, so the label is
                    // hidden.
                    boolean isCombo = (expanderDataProvider != null) && expanderDataProvider.record().conidExchObj().isCombo();
                    BaseUIUtil.visibleOrGone(legsViewLabel, isCombo);
                }
            };
        }

        @Override
        public boolean expandRow(int rowPosition, List/*ViewHolder*/ rowViewHolders) {
            // After every expandRow call, expanded or not, the table model is given the current
            // expanded row key.
            boolean expanded = super.expandRow(rowPosition, rowViewHolders);
            optionExerciseTableModel().expandedRowKey(expandedRowKey());
            return expanded;
        }
    }

    @Override
    public TableExpandLogic initExpandLogic() {
        return new ExpandLogic();
    }

    @Override
    public void bindModel() {
        super.bindModel();
        // Runs after the base binding, so the model can resubscribe its data if it needs to.
        optionExerciseTableModel().resubscribeDataIfNeeded();
    }
}
