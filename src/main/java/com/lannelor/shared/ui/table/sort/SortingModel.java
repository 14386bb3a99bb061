/*
 * Keeps one table's sort state: the sort column, a direction that is null when unsorted, an
 * absolute-sort flag, and the previous column and direction, which act as the tie-breaker. Header
 * clicks reach onSort through the listener that install sets. onSort steps the state, asks the
 * adapter to apply it, and rolls back if the adapter refuses. install redraws header indicators
 * and consumes m_sortingChanged so that a change animates once. sort and safeSort build a
 * comparator from this state and sort a copy of the list, with compareRows doing the row-by-row
 * work.
 */
package com.lannelor.shared.ui.table.sort;

import amc.table.BaseTableRow;

import android.content.Context;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.columnchooser.WebAppColumn;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.table.Column;
import com.lannelor.shared.ui.table.IBaseTableAdapter;
import com.lannelor.shared.ui.table.SortableHeaderView;
import com.lannelor.shared.util.AccessibilityUtils;
import com.lannelor.shared.util.BaseUIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import messages.tags.FixTags;

import utils.S;

/**
 * Модель сортировки для одной таблицы.
 */
public class SortingModel {
  public Column m_sortColumn;
  /**
   * Null means unsorted, true forward, false backward. isSorted needs both this and m_sortColumn
   * to be set.
   */
  public Boolean m_forwardSorted;
  public boolean m_absSorted;

  /**
   * Set only when the user switches to another column. compareRows uses it to break ties when its
   * direction is non-null.
   */
  public Column m_prevSortColumn;
  public Boolean m_prevForwardSorted;
  public boolean m_previousAbsSorted;

  public final boolean m_allowNoSort;

  /**
   * Set by onSort and sortingChanged, and cleared by install once it has drawn the sort column's
   * header.
   */
  public boolean m_sortingChanged;

  public final IBaseTableAdapter m_tableAdapter;

  /**
   * Theme colors are resolved once here. The sortable color marks server-sorted columns that are
   * not the sort column, and the outdated color marks the active column's static indicator.
   */
  public final int m_sortableColor;
  public final int m_sortedColor;
  public final int m_outdatedSortedColor;


  @Override
  public String toString() {
    return "SortingModel[" +
        "forwardSorted=" + m_forwardSorted +
        "; sortColumn=" + m_sortColumn +
        ']';
  }

  /**
   * @return знак сортировки (1 = прямая сортировка; -1 = обратная сортировка).
   */
  public int sign() {
    // An unsorted model also yields -1; sort reads it only when isSorted holds.
    return m_forwardSorted != null && m_forwardSorted ? 1 : -1;
  }

  public String getSortKey() {
    // A forward sort on a column whose idForSorting is price gives "+price". The absolute flag is
    // not part of the key.
    if (m_forwardSorted == null || null == m_sortColumn) return "u";
    return (m_forwardSorted ? "+" : "-") + m_sortColumn.idForSorting();
  }


  public SortingModel(Context ctx, IBaseTableAdapter tableAdapter) {
    this(ctx, tableAdapter, true);
  }


  public SortingModel(
      Context ctx,
      IBaseTableAdapter tableAdapter,
      boolean allowNoSort
  ) {
    m_tableAdapter = tableAdapter;
    m_allowNoSort = allowNoSort;

    m_sortableColor = BaseUIUtil.getColorFromTheme(ctx, R.attr.combo_builder_negative_button_color);
    m_sortedColor = BaseUIUtil.getColorFromTheme(ctx, R.attr.icon_tint);
    m_outdatedSortedColor = BaseUIUtil.getColorFromTheme(ctx, R.attr.sort_outdated);
  }


  /**
   * Clears only the column and direction; the previous column and the abs flag remain. Every row
   * must be a BaseTableRow, and ISortableRow rows get sortOrder -1.
   */
  public void resetSorting(List rows){
    m_sortColumn = null;
    m_forwardSorted = null;
    for (BaseTableRow row : (List<BaseTableRow>) rows) {
      if(row instanceof ISortableRow) {
        ((ISortableRow)row).sortOrder(-1);
      }
    }
  }

  /**
   * Установить видимый сигнал сортировки (если есть) и обработчик клика для
   * сортировки в текущую ячейку заголовка таблицы.
   *
   * @param headerCell    текущая ячейка заголовка таблицы
   * @param column  колонка таблицы, соответствующая данной ячейки
   */
  public void install(TextView headerCell, final Column column) {
    String cellText = column.title();
    if (column.isSortable()) {
      headerCell.setOnClickListener(v -> onSort(column));
      AccessibilityUtils.setColumnSortAction(headerCell);
      if (column.equals(m_sortColumn)) {
        boolean hasForwardSorted = m_forwardSorted != null;
        // Animation needs a fresh change, a set direction and a SortableHeaderView. Otherwise a
        // static indicator is drawn, with color 0 when the column holds the sort but has no
        // direction.
        if (m_sortingChanged && hasForwardSorted && headerCell instanceof SortableHeaderView) {
          ((SortableHeaderView) headerCell).animateSortChange(m_sortedColor, m_outdatedSortedColor, m_forwardSorted, m_absSorted);
        } else {
          setHeaderCellSortingIndicator(headerCell, m_forwardSorted, m_absSorted, hasForwardSorted ? m_outdatedSortedColor : 0);
        }
        // Cleared here so that later redraws of this header show the static indicator instead of
        // replaying the animation.
        m_sortingChanged = false;
        if(m_forwardSorted != null) {
          cellText = L.getString(
              m_forwardSorted ? R.string.ACCESSIBILITY_SORTED_BY_ASCENDING : R.string.ACCESSIBILITY_SORTED_BY_DESCENDING
              , cellText
          );
        }
      }
      else if (
          column instanceof WebAppColumn &&
          ((WebAppColumn)column).isServerSorted()
      ) {
        // A server-sorted column that is not the sort column shows a neutral indicator with no
        // direction.
        setHeaderCellSortingIndicator(headerCell, null, false, m_sortableColor);
      }
    }
    else {
      AccessibilityUtils.setTableHeaderRole(headerCell);
    }
    BaseUIUtil.accessabilityDescription(headerCell, cellText, column.getIdForLogOrAqa());
  }


  /**
   * A plain TextView has no indicator, so only the color is applied, as background; 0 gives a
   * transparent one.
   */
  public final void setHeaderCellSortingIndicator(TextView headerCell, Boolean sort, boolean abs, int color) {
    if(headerCell instanceof SortableHeaderView)
      ((SortableHeaderView)headerCell).setSorting(color, sort, abs);
    else
      headerCell.setBackgroundColor(color);

  }

  /**
   * Событие клика в ячейку заголовка таблицы (сортировка).
   *
   * @param clickSortColumn колонка сортировки по которой произошел клик
   */
  public void onSort(Column clickSortColumn) {
    S.log("onSort " + clickSortColumn);

    // Snapshots every field onSort may change, so they can be restored if the adapter rejects the
    // new sort.
    final Column prevSortColumn = m_prevSortColumn;
    final Boolean prevForwardSorted = m_prevForwardSorted;
    final boolean previousAbsSorted = m_previousAbsSorted;
    final Column sortColumn = m_sortColumn;
    final Boolean forwardSorted = m_forwardSorted;
    final boolean absSorted = m_absSorted;

    // A new column starts forward and non-absolute. The old column, with its direction and abs
    // flag, becomes the tie-breaker; a null old direction disables that tie-breaker.
    if (!clickSortColumn.equals(sortColumn)) {
      m_prevSortColumn = sortColumn;
      m_sortColumn = clickSortColumn;
      m_prevForwardSorted = forwardSorted;
      m_forwardSorted = true;
      m_previousAbsSorted = absSorted;
      m_absSorted = false;

      S.log("sorting changed. sortColumn=" + m_sortColumn + ", prevSortColumn=" + m_prevSortColumn +
          ", forwardSorted=" + m_forwardSorted + ", prevForwardSorted=" + m_prevForwardSorted +
          ", absSorted=" + m_absSorted + ", prevAbsSorted=" + m_previousAbsSorted);
    }
    else {
      // Clicking the same column with absolute support cycles forward, backward, abs forward, abs
      // backward, then restartSorting. That last step means unsorted, or forward when allowNoSort
      // is false. Without absolute support, backward goes straight to restartSorting.
      if (m_forwardSorted == null) {
        m_forwardSorted = true; // now the direction is allowed to toggle between forward and backward
      }
      else if (m_absSorted) {
        if (m_forwardSorted) {
          m_forwardSorted = false;
        } else {
          m_absSorted = false;
          restartSorting();
        }
      }
      else if (m_forwardSorted) {
        m_forwardSorted = false;
      }
      else if (
          clickSortColumn instanceof WebAppColumn &&
          ((WebAppColumn)clickSortColumn).isAbsoluteSortingSupported()
      ) {
        m_forwardSorted = true;
        m_absSorted = true;
      }
      else {
        restartSorting();
      }

      S.log("sorting direction changed. sortColumn=" + m_sortColumn + ", prevSortColumn=" + m_prevSortColumn +
          ", forwardSorted=" + m_forwardSorted + ", prevForwardSorted=" + m_prevForwardSorted +
          ", absSorted=" + m_absSorted + ", prevAbsSorted=" + m_previousAbsSorted);
    }
    m_sortingChanged = true;

    // Passing false marks a click; resort passes true. A false result restores the snapshot and
    // clears the change flag.
    if (!m_tableAdapter.onSort(m_sortColumn, m_forwardSorted, m_absSorted, false)) {
      m_prevSortColumn = prevSortColumn;
      m_sortColumn = sortColumn;
      m_prevForwardSorted = prevForwardSorted;
      m_forwardSorted = forwardSorted;
      m_previousAbsSorted = previousAbsSorted;
      m_absSorted = absSorted;
      m_sortingChanged = false;
    }


    // Headers are redrawn whether or not the adapter accepted the sort.
    m_tableAdapter.adjustHeaders();
  }


  /**
   * Повторно применить текущий порядок сортировки, если он задан.
   */
  public void resort() {
    // When unsorted this only logs a warning.
    if (isSorted()) {
      m_tableAdapter.onSort(m_sortColumn, m_forwardSorted, m_absSorted, true);
    } else {
      S.warning("SortingModel.resort ignored: isSorted==false");
    }
  }


  /**
   * Ends the click cycle: without allowNoSort the table never returns to unsorted and restarts at
   * forward.
   */
  public final void restartSorting() {
    if (allowNoSort()) {
      m_forwardSorted = null;
    } else {
      m_forwardSorted = true;
    }
  }


  /**
   * Выполнить сортировку списка.
   *
   * @param is список объектов типа BaseTableRow
   * @return отсортированный список
   */
  public List sort(List is) {
    return sort(is, null);
  }


  /**
   * Выполнить сортировку списка.
   *
   * @param is                 список объектов типа BaseTableRow
   * @param fallbackComparator компаратор, используемый если сортировка не задана
   * @return отсортированный список
   */
  public final List sort(List is, Comparator fallbackComparator) {
    if (S.extLogEnabled())
      S.log("  sort...  sortColumn=" + m_sortColumn + "; forwardSorted=" + m_forwardSorted + "; fallbackComparator=" + fallbackComparator);
    // The comparator fixes the sign now but reads the current column from the model on each
    // comparison.
    if (isSorted()) {
      if (m_sortColumn.sorter() != null) {
        return safeSort(is, new SortComparator(sign()));
      } else {
        S.err(String.format("SortingModel.sort: column \"%s\" has no sorter object", m_sortColumn));
        // Without a sorter, the same list object is returned unsorted.
        return is;
      }
    } else {
      // Unsorted tables use the fallback, such as InitialSortComparator from initialSort. With no
      // fallback the input comes back as is.
      return safeSort(is, fallbackComparator);
    }
  }

  /**
   * Returns null for null input and the same list for a null comparator. Otherwise it sorts a
   * copy, so the input list is left unchanged.
   */
  public List safeSort(final List is, Comparator fallbackComparator) {
    if (is == null)
      return null;
    if (fallbackComparator == null)
      return is;

    List sorted_collection = new ArrayList(is);
    try
    {
      // List.sort can throw, for example IllegalArgumentException when a comparator breaks its
      // contract, and the comparator may also fail on row data.
      sorted_collection.sort(fallbackComparator);
    }
    catch(Throwable e1)
    {
      try
      {
        //sorting failed: give it a second try on a fresh copy
        sorted_collection = new ArrayList(is);
        sorted_collection.sort(fallbackComparator);
      }
      catch(Throwable e2)
      {
        // After two failures the rows come back in input order in a new list, with only a warning.
        sorted_collection = new ArrayList(is);
        S.warning("SortingModel.sort failed on second attempt with " +e2.getMessage());
      }
    }

    return sorted_collection;

  }

  @SuppressWarnings("unchecked")
  public int compareRows(int sign, BaseTableRow row1, BaseTableRow row2) {
    // Fake rows go last whatever the sign, and two fake rows compare equal.
    boolean f1 = m_tableAdapter.isFakeRow(row1);
    boolean f2 = m_tableAdapter.isFakeRow(row2);

    if(f1 && f2) {
      return 0;
    }
    else if(f1) {
      return 1;
    }
    else if(f2) {
      return -1;
    }

    Column sortColumn = m_sortColumn;
    if(null==sortColumn) return 0;

    Boolean prevForwardSorted = m_prevForwardSorted;
    Column prevSortColumn = m_prevSortColumn;

    Object v1 = getValueForSort(row1, sortColumn);
    Object v2 = getValueForSort(row2, sortColumn);

    // Null values go last in either direction, because these returns are not multiplied by sign.
    // Rows whose lookup failed land here too.
    if(v1==null&&v2!=null) {
      return 1;
    }
    if(v2==null&&v1!=null) {
      return -1;
    }

    // With sign -1 and a sorter result of 1, the result is -1, putting row1 first.
    int result = sign * sortColumn.sorter().compare(v1, v2);

    // Ties use the previous column with its own direction. Sorting by price backward after name
    // forward leaves rows with equal prices in ascending name order.
    if(result == 0 && prevSortColumn != null && prevForwardSorted != null) {
      v1 = getValueForSort(row1, prevSortColumn);
      v2 = getValueForSort(row2, prevSortColumn);

      if(v1==null&&v2!=null) {
        return 1;
      }

      if(v2==null&&v1!=null) {
        return -1;
      }

      sign = prevForwardSorted ? 1 : -1;

      result = sign * prevSortColumn.sorter().compare(v1, v2);
    }

    return result;
  }

  /**
   * Any exception from the column's lookup is swallowed and gives null, which compareRows sorts
   * after real values.
   */
  public final Object getValueForSort(BaseTableRow row, Column column) {
    Object result = null;
    try {
      result = column.getValueForSort(row);
    } catch (Exception e) {
    }
    return result;
  }


  /**
   * The sign is fixed at construction, while the column comes from the model on each call.
   */
  public class SortComparator implements Comparator {
    public final int m_sign;

    public SortComparator(int sign)
    {
      m_sign = sign;
    }

    @Override
    public int compare(Object ob1, Object ob2)
    {
      return compare((BaseTableRow)ob1, (BaseTableRow)ob2);
    }

    @SuppressWarnings("unchecked")
    public int compare(BaseTableRow row1, BaseTableRow row2) {
      return compareRows(m_sign, row1, row2);
    }
  }

  /**
   * sortOrder is the row's position for InitialSortComparator; resetSorting sets it to -1.
   */
  public interface ISortableRow {
    int sortOrder();
    void sortOrder(int sortNum);
  }

  public class InitialSortComparator implements Comparator {
    @Override
    public int compare(Object ob1, Object ob2)
    {
      return compare((BaseTableRow)ob1, (BaseTableRow)ob2);
    }

    @SuppressWarnings("unchecked")
    public int compare(BaseTableRow row1, BaseTableRow row2) {
      boolean f1 = m_tableAdapter.isFakeRow(row1);
      boolean f2 = m_tableAdapter.isFakeRow(row2);

      if(f1 && f2) {
        return 0;
      }
      else if(f1) {
        return 1;
      }
      else if(f2) {
        return -1;
      }

      // Rows sort by ascending sortOrder. If either row lacks the interface, the two compare
      // equal.
      if(row1 instanceof ISortableRow && row2 instanceof ISortableRow) {
        // Equal sortOrder values compare as equal.
        return Integer.compare(((ISortableRow)row1).sortOrder(), ((ISortableRow)row2).sortOrder());
      } else {
        return 0;
      }
    }
  }

  /**
   * Takes effect only while unsorted; once a column is sorted, sort uses the column comparator
   * instead.
   */
  public List initialSort(List is) {
    return sort(is, new InitialSortComparator());
  }


  /**
   * Позволить ли отключить сортировку таблицы (скрыв порядок сортировки в заголовке колонки)?
   */
  public boolean allowNoSort() {
    return m_allowNoSort;
  }


  /**
   * Инициализация модели сортировки заданными параметрами: сортировка включена, если колонка сортировки на момент вызова метода не null, и {@code forwardSorted} не null.
   */
  public void init(Column sortColumn, Boolean forwardSorted, boolean absSorted) {
    // Sets the state directly, with no adapter call, no previous-column update and no change flag,
    // so nothing animates.
    m_sortColumn = sortColumn;
    m_forwardSorted = forwardSorted;
    m_absSorted = absSorted;
  }

  /**
   * @return Включена ли сортировка? (сортировка включена, если колонка сортировки на момент вызова метода не null, и направление сортировки не null).
   */
  public boolean isSorted() {
    return m_sortColumn != null && m_forwardSorted != null;
  }


  /**
   * Returns the same static set for every model.
   */
  public Set requiredTags() {
    return SORTING_TAGS;
  }

  public static final HashSet SORTING_TAGS = new HashSet(Arrays.asList(
      FixTags.PARENT_ORDER_ID.fixId(),
      FixTags.ORDER_TIME.fixId()
  ));


  public Column sortColumn() {
    return m_sortColumn;
  }

  /**
   * Makes the next install animate the sort column's header, provided a direction is set.
   */
  public void sortingChanged() {
    m_sortingChanged = true;
  }
}
