/*
 * Sets up the portfolio table adapter. It picks row, header and cash-row layouts from the impact
 * build flag, picks the sorting type from the forex config, and builds a PortfolioTableModel from
 * the stored sort settings and the context's viewport row count. The constructor reuses the
 * context's subscription or asks the subclass to create one, then gives it to both adapter and
 * model before sorting starts. Rows map to numeric view types that onCreateViewHolder and
 * ExpandLogic use to choose holders. ExpandLogic forwards change notices to the adapter and stores
 * the expanded row key in the model.
 */
package com.lannelor.activity.portfolio;

import amc.table.BaseTableRow;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.activity.partitions.ExpandCashRowViewHolder;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.base.IExpandedRowSubscription;
import com.lannelor.shared.app.BaseClient;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.ui.table.BaseFixedColumnTableModelAdapter;
import com.lannelor.shared.ui.table.BaseLayoutManager;
import com.lannelor.shared.ui.table.BaseTableModel;
import com.lannelor.shared.ui.table.CtExpanderDataProvider;
import com.lannelor.shared.ui.table.ExpandContractDetailsViewHolder;
import com.lannelor.shared.ui.table.Layout;
import com.lannelor.shared.ui.table.TableExpandLogic;
import com.lannelor.shared.ui.table.ViewHolder;
import com.lannelor.shared.ui.table.sort.SortingModel;
import com.lannelor.shared.util.BaseUIUtil;

import control.AllowedFeatures;

import java.util.List;

import zalbevio.ZalbeVioSorting;
import zalbevio.ZalbeVioType;

public abstract class PortfolioAdapter extends BaseRegularPortfolioAdapter {
    /**
     * Worked out once when the class loads, from the impact build flag.
     */
    private static final int CASH_ROW_LAYOUT_ID = AllowedFeatures.impactBuild() ? R.layout.impact_portfolio_cash_row : R.layout.portfolio_cash_row;
    /**
     * When true, viewportRowsCount returns 1 instead of the context's row count.
     */
    private static boolean s_simulateOneRowView = false;

    @Override
    public int getRowItemViewType(final BaseTableRow row) {
        return getRowItemViewType((PortfolioTableModel.PortfolioRow)row);
    }

    static Layout portfolioLayout() {
        return BaseLayoutManager.getPortfolioLayout();
    }

    PortfolioTableModel portfolioModel() {
        return (PortfolioTableModel)tableModel();
    }

    public IBasePortfolioTableContext portfolioContext() {
        return (IBasePortfolioTableContext) getContext();
    }

    @Override
    public int getRowStartPadding() {
        return AllowedFeatures.impactBuild() ? L.getDimensionPixels(R.dimen.general_gap) : super.getRowStartPadding();
    }

    @Override
    public int getRowEndPadding() {
        return AllowedFeatures.impactBuild() ? L.getDimensionPixels(R.dimen.general_gap) : super.getRowEndPadding();
    }

    protected PortfolioAdapter(final IBasePortfolioTableContext context, PortfolioTableModel model) {
        // Layouts and sorting type are chosen here from the impact build flag and the forex
        // portfolio setting; portfolioModel() is used only after this call.
        super(context, Config.INSTANCE.fxPortfolioEnabled() ? ZalbeVioType.COMMON_FOREX : ZalbeVioType.COMMON,
                model, AllowedFeatures.impactBuild() ? R.layout.impact_portfolio_row : R.layout.portfolio_position_row, -1,
                AllowedFeatures.impactBuild() ? R.layout.impact_table_header_row : R.layout.portfolio_table_header_row,
                portfolioLayout());

        // An existing subscription from the context is reused; only when none exists does the
        // subclass build one for this model and a fresh key.
        IBasePortfolioSubscription subscription = context.getBasePortfolioSubscription();
        if (subscription == null) {
            subscription = createPortfolioSubscription(portfolioModel(), context.createSubscriptionKey());
        }
        // Adapter and model are given the same subscription before sorting is set up.
        setSubscription(subscription);
        portfolioModel().subscription(subscription);
        setHasStableIds(true);
        initializeSorting();
    }

    @Override
    public SortingModel createSortModel(final Context context) {
        return new SortingModel(context, this, false);
    }

    @Override
    public BaseTableModel createTableModel(final BaseFixedColumnTableModelAdapter adapter) {
        final IBasePortfolioTableContext portfolioContext = portfolioContext();
        // Sorting comes from the stored sort key, migrated when needed, plus the ascending and
        // absolute-value flags; the model's row count comes from viewportRowsCount.
        return new PortfolioTableModel((PortfolioAdapter) adapter,
                BaseClient.regularPortfolioType(),

                ZalbeVioSorting.migrateLegacySortingIfNeeded(Config.INSTANCE.portfolioSorting()),
                Config.INSTANCE.portfolioSortingAscending(),
                Config.INSTANCE.portfolioSortingAbs(),
                viewportRowsCount(portfolioContext), 0, null, null);
    }

    public static int viewportRowsCount(final IBasePortfolioTableContext portfolioContext) {
        // For example, with the flag off and a context reporting 20 rows the model gets 20; with
        // the flag on it gets 1.
        return s_simulateOneRowView ? 1 : portfolioContext.getViewportRowsCount();
    }

    @Override
    public void bindModel() {
        super.bindModel();
        // After the base binding, the model resubscribes only if it finds it needs to, unlike
        // resubscribe below.
        portfolioModel().resubscribeDataIfNeeded();
    }

    // view types: 14 cash row, 15 cash header, 18 metals header, 13 leg, 3/4 position row
    protected int getRowItemViewType(final PortfolioTableModel.PortfolioRow row) {
        // Checks run in this order, so a row matching several tests gets the first type; any other
        // row is a position row, 3 in impact builds and 4 otherwise.
        if (row.isCashRow()) return 14;
        if (row.isCashHeaderRow()) return 15;
        if (row.isMetalsHeaderRow()) return 18;
        if (row.isLeg()) return 13;
        return AllowedFeatures.impactBuild() ? 3 : 4;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // Cash rows use the full row holder with the cash layout from getRowLayout in impact
        // builds, and a fixed-column-only holder otherwise. The two header types differ only in
        // the FAQ tag and string, which type 18 leaves out.
        if (viewType == 14) {
            if (AllowedFeatures.impactBuild()) {
                return getRowViewHolder(inflateRowView(CASH_ROW_LAYOUT_ID, parent), getRowLayout(viewType), viewType);
            } else {
                return createFixedColumnOnlyViewHolder(parent, viewType, CASH_ROW_LAYOUT_ID);
            }
        }
        else if (viewType == 15)
            return createFixedColumnOnlyViewHolder(parent, viewType, R.layout.portfolio_header_row, true, fxConvFAQTag(), R.string.CONVERT_CURRENCY_FAQ_HEADER);
        else if (viewType == 18)
            return createFixedColumnOnlyViewHolder(parent, viewType, R.layout.portfolio_header_row, true, null, 0);
        else
            return super.onCreateViewHolder(parent, viewType);
    }

    protected abstract String fxConvFAQTag();

    @Override
    public Layout getRowLayout(int viewType) {
        // Only the cash row type gets its own layout; every other type uses the base layout.
        if (viewType == 14)
            return BaseLayoutManager.getCashRowLayout(false);
        return super.getRowLayout(viewType);
    }

    /**
     * Casts base table rows to PortfolioRow and sends expansion changes back to the enclosing
     * adapter.
     */
    protected class ExpandLogic extends TableExpandLogic {
        @Override
        public ViewHolder createExpanderViewHolder(final View view, BaseTableRow row) {
            return createExpanderViewHolder(view, (PortfolioTableModel.PortfolioRow)row);
        }

        @Override
        public void notifyRowChange(BaseTableRow row) {
            notifyRowChange((PortfolioTableModel.PortfolioRow)row);
        }

        protected ViewHolder createExpanderViewHolder(final View view, final PortfolioTableModel.PortfolioRow row) {
            return new ExpandContractDetailsViewHolder(view);
        }

        @Override
        public ViewHolder createExpanderViewHolder(View view, int viewType) {
            // Only type 4, the non-impact position row, gets a holder that finds the legs label in
            // the parent view and shows it when the row's expander record is a combo. Non-impact
            // cash rows get a cash expander, and every other type, such as impact position rows
            // (3), gets null.
            if (viewType == 4) {
                final ViewGroup holderView = (ViewGroup)view.getParent();
                final View legsLabel = holderView.findViewById(R.id.legs_label);

                return new ExpandContractDetailsViewHolder(view) {
                    @Override
                    public void update(BaseTableRow row) {
                        super.update(row);
                        final CtExpanderDataProvider fullRow = (CtExpanderDataProvider) row.expanderDataProvider();
                        final boolean showLegsLabel = (fullRow != null) && fullRow.record().conidExchObj().isCombo();
                        BaseUIUtil.visibleOrGone(legsLabel, showLegsLabel);
                    }
                };
            }
            else if (viewType == 14 && !AllowedFeatures.impactBuild()) {
                return new ExpandCashRowViewHolder(activity(), view);
            } else {
                return null;
            }
        }

        @Override
        public IExpandedRowSubscription expandedRowSubscription() {
            // Uses the expanded-row subscription of the subscription set in the constructor.
            return subscription().expandedRowSubscription();
        }

        @Override
        public void notifyChange() {
            PortfolioAdapter.this.notifyChange();
        }

        protected void notifyRowChange(final PortfolioTableModel.PortfolioRow row) {
            PortfolioAdapter.this.notifyChange(row);
        }

        @Override
        public boolean expandRow(int index, List data) {
            boolean result = super.expandRow(index, data);
            // Whatever the result, the model stores the current expanded row key after the base
            // expansion runs.
            portfolioModel().expandedRowKey(expandedRowKey());
            return result;
        }
    }

    protected abstract IBasePortfolioSubscription createPortfolioSubscription(PortfolioTableModel model, BaseSubscription.SubscriptionKey subscriptionKey);

    protected void resubscribe() {
        // Resubscribes the model's data every time, without the needs-check that bindModel uses.
        portfolioModel().resubscribeData();
    }

    @Override
    public TableExpandLogic initExpandLogic () {
        return new ExpandLogic();
    }

}
