/*
 * Abstract RecyclerView adapter for portfolio tables, built on the fixed-column table adapter.
 * Around the model rows it adds footer handling: view type 5 gets a footer holder that binds
 * itself, and type 19 is an optional widget slot, counted in getItemCount only when
 * m_showPortfolioWidget was set at construction. Sorting runs in two directions. onSort turns a
 * clicked column into a ZalbeVioSorting and hands it to a BasePortfolioTableModel, and
 * initializeSorting maps the sorting saved in Config back to a layout column through
 * getPortfolioColumn. setSubscription must be called before a slow web-column sort, because onSort
 * reads the loading state from that subscription.
 */
package com.lannelor.activity.portfolio;

import amc.datamodel.portfolio.CommonPortfolioRow;
import amc.table.BaseTableRow;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import column.WebColumnOptionData;

import com.lannelor.handydsa.R;
import com.lannelor.impact.portfolio.ImpactPortfolioSymbolColumn;
import com.lannelor.shared.activity.base.StatefullSubscription;
import com.lannelor.shared.activity.partitions.PartitionAllocationHelper;
import com.lannelor.shared.columnchooser.WebAppColumn;
import com.lannelor.shared.crypto.ContractClarificationUILogic;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.ui.table.BaseFixedColumnTableModelAdapter;
import com.lannelor.shared.ui.table.BaseFixedColumnTableRowAdapter;
import com.lannelor.shared.ui.table.BaseTableModel;
import com.lannelor.shared.ui.table.Column;
import com.lannelor.shared.ui.table.FixedColumnRowLayout;
import com.lannelor.shared.ui.table.IBaseTableAdapterContext;
import com.lannelor.shared.ui.table.Layout;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.FAQUtils;
import com.connection.util.BaseUtils;

import control.AllowedFeatures;
import control.Control;

import crypto.ContractClarificationOrigin;

import java.util.List;

import portfolio.Position;

import zalbevio.ZalbeVio;
import zalbevio.ZalbeVioSorting;
import zalbevio.ZalbeVioType;

import utils.S;

/**
 * Portfolio table adapter: appends footer rows, maps portfolio sort columns to ZalbeVioSorting
 * and can show a web widget row in the footer.
 */
public abstract class BasePortfolioAdapter extends BaseFixedColumnTableModelAdapter
{

  /**
   * The footer uses this type to look up the portfolio through Control when it requests contract
   * clarifications.
   */
  public final ZalbeVioType m_portfolioType;
  /**
   * Set after construction through setSubscription; onSort uses it to reach the hourglass state.
   */
  public IBasePortfolioSubscription m_subscription;
  /**
   * Fixed in the constructor by calling the overridable webWidgetAllowedInFooter. Java runs an
   * override from there before the subclass's own fields are initialized, so the override must not
   * depend on them.
   */
  public final boolean m_showPortfolioWidget;

  @Override
  public void onChildRowClick(BaseTableRow row)
  {
    // Casts to CommonPortfolioRow, so any other row type throws ClassCastException.
    onChildRowClick((CommonPortfolioRow) row);
  }

  public BasePortfolioAdapter(IBaseTableAdapterContext context, ZalbeVioType portfolioType, BaseTableModel model, int maxFixedWidth, int nonFixedWidth, int headerHeight, Layout layout)
  {
    super(context, model, maxFixedWidth, nonFixedWidth, headerHeight, layout);
    m_portfolioType = portfolioType;
    m_showPortfolioWidget = webWidgetAllowedInFooter();
  }

  public RecyclerView.ViewHolder createFixedColumnOnlyViewHolder(ViewGroup parent, int viewType, int resId)
  {
    // Uses no fixed layout and a null sheet id with anchor 0 for the FAQ icon.
    return createFixedColumnOnlyViewHolder(parent, viewType, resId, false, null, 0);
  }

  public RecyclerView.ViewHolder createFixedColumnOnlyViewHolder(ViewGroup parent, int viewType, int resId, boolean needFixedLayout, String sheetId, int anchorResId)
  {
    Layout layout = getRowLayout(viewType);
    View rowView = m_inflater.inflate(resId, parent, false);
    // The FAQ icon is shown only when the build criteria pass and a sheet id is given; a click
    // opens that sheet at anchorResId.
    FAQUtils.setupViewForFAQ(rowView.findViewById(R.id.header_faq_icon),
            it -> FAQUtils.s_showFAQBuildCriteria.test(it)
                    && !BaseUtils.isNull(sheetId),
            v -> FAQUtils.openFaq(sheetId, anchorResId));


    return newFixedColumnRowViewHolder(viewType, rowView, getFixedViewHolder(rowView, createLayoutViewHolders(true, rowView, layout, viewType), needFixedLayout));
  }

  public BaseFixedColumnTableRowAdapter.FixedColumnRowViewHolder newFixedColumnRowViewHolder(int viewType, View rowView, BaseFixedColumnTableRowAdapter.FixedColumnViewHolder holder) {
    // Subclasses can override this hook; the default ignores viewType and passes null as the third
    // argument.
    return new BaseFixedColumnTableRowAdapter.FixedColumnRowViewHolder(rowView, holder, null);
  }

  @Override
  public int getChildRowScrollableLayout()
  {
    // When combo positions are allowed, child (leg) rows use the leg layouts; otherwise they use
    // the inherited ones.
    return PartitionAllocationHelper.allowComboPositions() ? R.layout.leg_row_layout_scrollable : super.getChildRowScrollableLayout();
  }

  @Override
  public int getChildRowFixedLayout()
  {
    return PartitionAllocationHelper.allowComboPositions() ? R.layout.leg_row_layout_fixed : super.getChildRowFixedLayout();
  }

  public void onChildRowClick(CommonPortfolioRow row)
  {
    // Rows without a position ignore the click, and a context that is not an
    // IBasePortfolioTableContext is only logged.
    Position position = row.position();
    if (position != null) {
      IBaseTableAdapterContext context = context();
      if (context instanceof IBasePortfolioTableContext) {
        IBasePortfolioTableContext portfolioTableContext = (IBasePortfolioTableContext) context;
        portfolioTableContext.onPositionClickAction(position);
      } else
        S.err("Failed to open contract details for leg. Context is not instance of IBasePortfolioTableContext");
    }
  }

  @Override
  public int getItemCount()
  {
    // Adds the widget slot: if super counts 10 items and the widget is enabled with footer
    // sections shown, the result is 11.
    return super.getItemCount() + (m_showPortfolioWidget && showFooterSections(rows().size()) ? 1 : 0);
  }

  @Override
  public boolean showFooterSections(int rowsCnt)
  {
    // Always true here, so only m_showPortfolioWidget decides the widget slot unless a subclass
    // overrides this.
    return true;
  }

  // footer layout: trade it fab button + widget + hsbc disclaimer
  @Override
  public Integer getFooterViewType(int position, int totalNum, int rowNum)
  {
    // View type 19 marks the widget slot; onBindViewHolder leaves it unbound. Boxed, so a row's null (no footer)
    // passes through instead of being unboxed by the conditional.
    return m_showPortfolioWidget && showFooterSections(rowNum)
            && (position == totalNum - 2)
            ? (Integer) 19 : super.getFooterViewType(position, totalNum, rowNum);
  }

  public boolean webWidgetAllowedInFooter()
  {
    // Default keeps the widget slot off; subclasses return true to enable it.
    return false;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
  {
    // Only footer type 5 is created here; every other type, including 19, goes to the base
    // adapter.
    if (viewType == 5) {
      return createFooterViewHolder(parent, viewType);
    } else
      return super.onCreateViewHolder(parent, viewType);
  }

  @Override
  public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position)
  {
    // Type 5 is cast to BaseFooterViewHolder, so createFooterViewHolderInstance must return a
    // subclass of it.
    if (holder.getItemViewType() == 5)
      ((BaseFooterViewHolder) holder).bindViewHolder();
    else if (holder.getItemViewType() == 19)
      return;
    else
      super.onBindViewHolder(holder, position);
  }

  @Override
  public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
    // A web-app holder attaches its fragment when its view reaches the window, before the base
    // handling runs.
    if (holder instanceof BasePortfolioFragment.WebAppViewHolder) {
      ((BasePortfolioFragment.WebAppViewHolder) holder).attachFragment();
    }
    super.onViewAttachedToWindow(holder);
  }

  public RecyclerView.ViewHolder createFooterViewHolder(ViewGroup parent, int viewType)
  {
    // Type 5 is the only footer built here; any other type throws IllegalStateException.
    if (viewType == 5) {
      View view = m_inflater.inflate(R.layout.portfolio_recyclerview_empty_footer, parent, false);
      return createFooterViewHolderInstance(view);
    } else
      throw new IllegalStateException("Footer view holder not supported with type " + viewType);
  }

  public RecyclerView.ViewHolder createFooterViewHolderInstance(View view)
  {
    // Subclasses can override this to supply their own footer holder around the inflated view.
    return new PortfolioFooterViewHolder(view);
  }

  /**
   * Inner, not static, so binding reads m_portfolioType from the owning adapter.
   */
  public class PortfolioFooterViewHolder extends BaseFooterViewHolder
  {
    public final View m_fabPlaceHolder;
    public final ContractClarificationUILogic m_contractClarificationUILogic;
    public final View m_isABrandLabel;
    public final TextView m_disclaimerLink;

    public PortfolioFooterViewHolder(View itemView)
    {
      // The one-argument form always enables contract clarifications.
      this(itemView, true);
    }

    public PortfolioFooterViewHolder(View itemView, boolean showClarifications)
    {
      super(itemView);
      m_fabPlaceHolder = itemView.findViewById(R.id.fab_placeholder);
      ((FixedColumnRowLayout) itemView).needPaintDivider(false);
      // Without clarifications this field stays null, and bindViewHolder then skips the
      // clarification request.
      m_contractClarificationUILogic = showClarifications ? new ContractClarificationUILogic(itemView, -1) : null;
      m_isABrandLabel = itemView.findViewById(R.id.brandLabel);
      m_disclaimerLink = itemView.findViewById(R.id.disclaimer_link);
    }

    @Override
    public void bindViewHolder()
    {
      // The FAB placeholder is shown only while the trade launchpad is shown.
      BaseUIUtil.visibleOrGone(m_fabPlaceHolder, BaseUIUtil.isShowTradeLaunchpad());
      if (m_contractClarificationUILogic != null) {
        ZalbeVio portfolio = Control.instance().zalbeVio(m_portfolioType);
        if (portfolio != null) {
          List<String> contractClarificationTypes = portfolio.contractClarificationTypes();
          // Clarifications are requested only when the portfolio exists for this type and lists at
          // least one clarification type.
          if (!contractClarificationTypes.isEmpty()) {
            m_contractClarificationUILogic.requestClarifications(contractClarificationTypes, ContractClarificationOrigin.POSITION);
          }
        }
      }
      // The brand label is shown only in impact builds that are not white-labelled.
      BaseUIUtil.visibleOrGone(m_isABrandLabel, AllowedFeatures.impactBuild() && !Control.whiteLabeled());
      BaseUIUtil.initHsbcDisclaimerLink(m_disclaimerLink, null);
    }
  }

  public abstract class BaseFooterViewHolder extends RecyclerView.ViewHolder
  {
    public BaseFooterViewHolder(View itemView)
    {
      super(itemView);
    }

    public abstract void bindViewHolder();
  }

  public String sortingKey(WebAppColumn column) {
    // A null server-sorting flag counts as false: then the column's serverSortingKey is used, and
    // with the flag true its descriptor column id.
    return S.safeUnbox(Control.instance().allowedFeatures().allowServerSorting(), false) ?
            column.descriptorColumnID() : column.serverSortingKey();
  }

  /**
   * A null column, or one with no SLOW_SORTING option, gives false.
   */
  public boolean isSlowSortingSupported(WebAppColumn column) {
    if (column != null) {
      List<WebColumnOptionData> options = column.columnDescriptor().options();
      for (WebColumnOptionData option : options) {
        if (option.optionType() == WebColumnOptionData.Type.SLOW_SORTING) {
          return true;
        }
      }
    }
    return false;
  }

  public void initializeSorting() {
    // Restores the stored sorting. If no column matches, the sort model is left as it was;
    // otherwise it gets the negated stored ascending flag and the abs flag.
    Column portfolioColumn = getPortfolioColumn(Config.INSTANCE.portfolioSorting());
    if (portfolioColumn != null) {
      m_sortModel.init(
              portfolioColumn,
              !Config.INSTANCE.portfolioSortingAscending(),
              Config.INSTANCE.portfolioSortingAbs()
      );
    }
  }

  @Override
  public boolean onSort(Column column, Boolean ascending, boolean byUser, boolean adjust) {
    // A null ascending counts as not descending: null or TRUE gives false, and only FALSE gives
    // true.
    boolean descending = ascending != null && !ascending;

    // The two symbol columns both map to LEGACY_SYMBOL. If the model is not a
    // BasePortfolioTableModel, control falls through to the warning and returns false.
    if (column instanceof PortfolioSymbolColumn || column instanceof ImpactPortfolioSymbolColumn) {
      final BaseTableModel tableModel = tableModel();
      if (tableModel instanceof BasePortfolioTableModel) {
        return ((BasePortfolioTableModel) tableModel).sortingTypeChanged(ZalbeVioSorting.LEGACY_SYMBOL, descending, byUser, adjust);
      }
    } else if (column instanceof PortfolioValueUPnLColumn) {
      final BaseTableModel tableModel = tableModel();
      if (tableModel instanceof BasePortfolioTableModel) {
        return ((BasePortfolioTableModel) tableModel).sortingTypeChanged(ZalbeVioSorting.LEGACY_PNL, descending, byUser, adjust);
      }
    } else if (column instanceof WebAppColumn) {
      WebAppColumn appColumn = (WebAppColumn) column;
      String serverSortingKey = sortingKey(appColumn);
      // A web column with a null sorting key is not sortable and falls through to the warning.
      if (BaseUtils.isNotNull(serverSortingKey)) {
        final boolean slowSorting = isSlowSortingSupported(appColumn);
        ZalbeVioSorting sorting = ZalbeVioSorting.get(serverSortingKey);
        boolean updated = false;
        final BaseTableModel tableModel = tableModel();
        if (tableModel instanceof BasePortfolioTableModel) {
          updated = ((BasePortfolioTableModel) tableModel).sortingTypeChanged(sorting, descending, byUser, adjust);
        }
        // The hourglass starts only when the model reports a change and the column is marked slow.
        // Its message is REFRESHING_SORT for an adjusting sort and WAIT otherwise.
        if (updated && slowSorting) {
          StatefullSubscription.HourglassState hourglassState = subscription().loadingState();
          hourglassState.setMessage(L.getString(adjust ? R.string.REFRESHING_SORT : R.string.WAIT));
          hourglassState.startAction();
        }
        return updated;
      }
    }

    // Reached for a null column, an unsupported column type, a model of the wrong type or a web
    // column without a key.
    if (column == null)
      S.warning("Portfolio.onSort called with null column");
    else
      S.warning("Portfolio doesn't support sorting by column with id=" + column.getIdForLogOrAqa() + " & Column Name=" + column.columnName());

    return false;
  }

  /**
   * sorting must not be null. With server sorting, legacy values are migrated first and the column
   * is found by code. Without it, only the two legacy codes map, to INSTRUMENT and UNREALIZED_PL,
   * and any other code gives null.
   */
  public final Column getPortfolioColumn(ZalbeVioSorting sorting) {
    Column column;
    if (S.safeUnbox(Control.instance().allowedFeatures().allowServerSorting(), false)) {
      final ZalbeVioSorting upportunitySorting = ZalbeVioSorting.migrateLegacySortingIfNeeded(sorting);
      final String key = upportunitySorting.code();
      column = layout().getColumn(key);
    } else {
      final String key = sorting.code();
      if (ZalbeVioSorting.LEGACY_SYMBOL.code().equals(key)) {
        column = layout().getColumn("INSTRUMENT");
      } else if (ZalbeVioSorting.LEGACY_PNL.code().equals(key)) {
        column = layout().getColumn("UNREALIZED_PL");
      } else {
        column = null;// unknown
      }
    }
    return column;
  }

  public void sortingChanged(boolean sorting) {
    // The sorting argument is ignored; the sort model is always notified.
    m_sortModel.sortingChanged();
  }

  @Override
  public int getScrollableCellContainerId()
  {
    return R.id.row_scrollable;
  }

  public void setSubscription(IBasePortfolioSubscription subscription)
  {
    m_subscription = subscription;
  }

  public IBasePortfolioSubscription subscription() {
    return m_subscription;
  }
}
