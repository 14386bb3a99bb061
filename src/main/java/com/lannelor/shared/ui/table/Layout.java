/*
 * Holds one table layout's columns in two parallel forms: legacy first, configurable and static
 * lists joined into m_allColumns, and WebApp columns built from descriptor default ids or migrated
 * from the legacy defaults. The accessors pick a form by layout type id: seven table types use
 * WebApp lists everywhere, while the market data panel uses them only in allColumns. Each rebuild
 * of a combined list raises m_version. getColumn searches the WebApp lists before the legacy ones,
 * and the market-data-field getters collect tags from whichever combined list is active.
 */
package com.lannelor.shared.ui.table;

import column.WebAppColumnsDescriptorWrapper;

import com.lannelor.shared.columnchooser.WebAppColumn;
import com.lannelor.shared.interfaces.SharedFactory;
import com.connection.util.BaseUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import utils.S;

/**
 * Layout defines the holder of layout columns.
 * Uses WebApp columns for supported layout types, otherwise legacy column definitions.
 */
public class Layout {
   /**
    * Replaced by a copy in setColumns; null until a non-null list is given.
    */
   public List m_configurableColumns;
   /**
    * Stored as passed, not copied, so removeColumn edits the caller's list.
    */
   public final List m_firstColumns;
   /**
    * Rebuilt by initAllColumns as first, then configurable, then static columns.
    */
   public List m_allColumns;   // order of columns is important

   /**
    * After initAllWebAppColumns this holds only the WebApp columns that are neither instrument nor
    * trade time.
    */
   public List m_webAppColumns = new ArrayList<>();
   public List m_webAppFirstColumns = new ArrayList<>();
   public List m_webAppAllColumns = new ArrayList<>();
   /**
    * Filled from the legacy m_staticColumns, not from descriptor ids.
    */
   public List m_webAppStaticColumns = new ArrayList<>();


   public final List m_staticColumns;
   public String m_layoutId;
   public final LayoutType m_layoutType;

   /**
    * Raised by every rebuild of either combined list and by removePnlColumns.
    */
   public int m_version;

   public Layout(String layoutId, LayoutType layoutType, List firstColumns, List configurableColumns, List staticColumns) {
      m_layoutId = layoutId;
      m_layoutType = layoutType;
      m_firstColumns = firstColumns;
      m_staticColumns = staticColumns;

      // Legacy lists are built first; the WebApp path below may migrate them and reads
      // m_firstColumns.
      setColumns(configurableColumns);

      if (supportsWebAppColumns() || supportsMktPanelWebAppColumns()) {
         WebAppColumnsDescriptorWrapper descriptorWrapper = WebAppColumnsDescriptorWrapper.instance();
         // The market data panel looks up defaults by layout id, tables by layout type id.
         String currentLayoutId = supportsMktPanelWebAppColumns() ? layoutId : layoutType.id();
         // A missing descriptor wrapper gives null ids and sends the constructor down the legacy
         // migration path.
         List defaultColumnIds = descriptorWrapper != null ? (supportsMktPanelWebAppColumns() ?
               descriptorWrapper.mktPanelDefaultColumnIds(currentLayoutId) :
               descriptorWrapper.tableDefaultColumnIds(currentLayoutId)) : null;
         // fallback: partitioned portfolio without own defaults uses the portfolio defaults
         if (descriptorWrapper != null && S.isNull(defaultColumnIds) && BaseUtils.equals(currentLayoutId, "PARTITIONED_PORTFOLIO")) {
            defaultColumnIds = descriptorWrapper.tableDefaultColumnIds("PORTFOLIO");
         }

         List defaultColumns;
         if (!S.isNull(defaultColumnIds)) {
            // defaultColumns is assigned inside the log arguments, so the log call cannot be
            // removed without moving that assignment.
            S.log(String.format("WebAppColumnsChooser-Layout: default columnIds for %s " +
                  "'layout' %s", currentLayoutId, defaultColumns = createWebAppColumns(defaultColumnIds)));
         } else {
            defaultColumns = createWebAppColumnsBasedOnLegacyColumns(configurableColumns);
            S.err(String.format("WebAppColumnsChooser-Layout: no default columnIds for %s " +
                  "'layout' migrated legacy default layout.", currentLayoutId));
         }
         // Copies the defaults and splits out first and static columns.
         setWebAppColumns(defaultColumns);

      }
   }

   /**
    * Wraps the single first column in a list so the main constructor can use it.
    */
   public Layout(String layoutId, LayoutType layoutType, Column firstColumn, List configurableColumns, List staticColumns) {
      this(layoutId, layoutType, asList(firstColumn), configurableColumns, staticColumns);
   }

   public static List asList(Column column) {
      // A mutable list, so removeColumn can later remove from it.
      List columns = new ArrayList();
      columns.add(column);
      return columns;
   }

   public Layout(List columns) {
      m_layoutId = null; // indicates non-real layout
      m_layoutType = LayoutType.NULL;
      m_firstColumns = null;
      // A null list leaves m_configurableColumns null; initAllColumns skips nulls. The type id is
      // empty, so no WebApp lists are built.
      setColumns(columns);

      m_staticColumns = null;
   }

   /**
    * Get list of configurable columns.
    * WebApp columns are used if the layout type supports them.
    */
   public List configurableColumns() {
      // For WebApp types the result excludes instrument and trade time columns, which are in
      // firstColumns().
      return supportsWebAppColumns() ? m_webAppColumns : m_configurableColumns;
   }

   /**
    * Get list of first columns.
    * WebApp columns are used if the layout type supports them.
    */
   public List firstColumns() {
      return supportsWebAppColumns() ? m_webAppFirstColumns : m_firstColumns;
   }

   public List staticColumns() {
      return supportsWebAppColumns() ? m_webAppStaticColumns : m_staticColumns;
   }

   /**
    * WebApp columns are used if the layout type supports them, also for the market data panel.
    */
   public List allColumns() {
      // The market data panel uses WebApp columns here but legacy lists in configurableColumns,
      // firstColumns and staticColumns.
      return supportsWebAppColumns() || supportsMktPanelWebAppColumns() ? m_webAppAllColumns : m_allColumns;
   }

   public LayoutType layoutType() {
      return m_layoutType;
   }

   public String layoutId() {
      return m_layoutId;
   }

   public int version() {
      return m_version;
   }

   public List legacyConfigurableColumns() {
      return m_configurableColumns;
   }

   public List webAppColumns() {
      return m_webAppColumns;
   }


   public List webAppFirstColumns() {
      return m_webAppFirstColumns;
   }

   public List legacyFirstColumns() {
      return m_firstColumns;
   }


   /**
    * Unsupported ids are logged and skipped, and order is kept; for example ids [a, x, b] with x
    * unknown give two columns, a then b.
    */
   public final List createWebAppColumns(List columnIds) {
      List webAppColumns = new ArrayList();
      for (String columnId : (List<String>) columnIds) {
         if (WebAppColumnsDescriptorWrapper.isColumnSupported(columnId)) {
            webAppColumns.add(new WebAppColumn(columnId, m_layoutType));
         } else {
            S.err(String.format("Layout.createWebAppColumns: failed to create column with id '%s' since no ID found in descriptor file", columnId));
         }
      }
      return webAppColumns;
   }

   /**
    * If no default columns are configured, the legacy default layout is migrated.
    */
   public final List createWebAppColumnsBasedOnLegacyColumns(List legacyDefaultColumns) {
      // The legacy defaults come first and the first columns are appended; initAllWebAppColumns
      // later moves instrument and trade time to the front. m_firstColumns must not be null, since
      // addAll(null) throws.
      List allLegacyColumns = new ArrayList(legacyDefaultColumns);
      allLegacyColumns.addAll(m_firstColumns);
      List migratedColumns = BaseLayoutManager.migrateLegacyColumns(allLegacyColumns, m_layoutType);
      S.log(String.format("WebAppColumnsChooser-Layout: migrated default %s to %s",
            legacyDefaultColumns, migratedColumns), true);
      return migratedColumns;
   }

   public void setColumns(List columns) {
      if (columns != null)
         m_configurableColumns = new ArrayList(columns);
      initAllColumns();
   }

   public void setWebAppColumns(List custom) {
      // Copies the input so the removeAll in initAllWebAppColumns does not change the caller's
      // list; custom must not be null.
      m_webAppColumns = new ArrayList(custom);
      initAllWebAppColumns();
   }

   /**
    * Acts only on legacy lists and raises the version twice, once in initAllColumns and once here;
    * version 3 becomes 5.
    */
   public void removePnlColumns() {
      if (!SharedFactory.getClient().allowContractPnl()) {
         removeColumn("q.rlz.pnl");
         removeColumn("q.urlzd.pnl.perc");
         removeColumn("p.rlz.pnl");
         removeColumn("p.daily.pnl");
         removeColumn("p.urlzd.pnl.perc");
         removeColumn("pp.rlz.pnl");
         removeColumn("pp.daily.pnl");
         removeColumn("pp.urlzd.pnl.perc");
      }
      // Runs even when nothing was removed.
      initAllColumns();
      ++m_version;
   }

   public void initAllColumns() {
      // A new list each time, so references to the previous m_allColumns stay unchanged.
      m_allColumns = new ArrayList();
      if (m_firstColumns != null)
         m_allColumns.addAll(m_firstColumns);
      if (m_configurableColumns != null)
         m_allColumns.addAll(m_configurableColumns);
      if (m_staticColumns != null)
         m_allColumns.addAll(m_staticColumns);
      increaseVersion();
   }

   /**
    * WebApp columns should be shown from first columns, i.e. Instrument and Trade Time
    * All Columns is comprised from: webAppFirstColumns, webAppColumns, webAppStaticColumns (if not empty!)
    */
   public final void initAllWebAppColumns() {
      m_webAppAllColumns = new ArrayList<>();

      m_webAppFirstColumns = new ArrayList<>();
      m_webAppStaticColumns = new ArrayList<>();
      if (!S.isNull(m_webAppColumns)) {
         //Extract first columns from all layout columns
         for (Column column : (List<Column>) m_webAppColumns) {
            // Every entry must be a WebAppColumn, or the cast throws.
            if (((WebAppColumn) column).isInstrument() || ((WebAppColumn) column).isTradeTime()) {
               m_webAppFirstColumns.add(column);
            }
         }
         //Remove first columns, since we want to show them at the beginning
         m_webAppColumns.removeAll(m_webAppFirstColumns);

         m_webAppAllColumns.addAll(m_webAppFirstColumns);
         m_webAppAllColumns.addAll(m_webAppColumns);
      }
      if (!S.isNull(m_staticColumns)) {
         m_webAppStaticColumns.addAll(m_staticColumns);
         if (!S.isNull(m_webAppStaticColumns)) {
            m_webAppAllColumns.addAll(m_webAppStaticColumns);
         }
      }
      increaseVersion();
   }

   public boolean supportsWebAppColumns() {
      // Matches the type id exactly against seven table kinds; the market data panel is checked
      // separately.
      String layoutId = m_layoutType.id();
      return BaseUtils.equals("ORDERS", layoutId) ||
            BaseUtils.equals("TRADES", layoutId) ||
            BaseUtils.equals("WATCHLIST", layoutId) ||
            BaseUtils.equals("PORTFOLIO", layoutId) ||
            BaseUtils.equals("PARTITIONED_PORTFOLIO", layoutId) ||
            BaseUtils.equals("OPTION_EXERCISE", layoutId) ||
            BaseUtils.equals("OPTION_CHAIN", layoutId);
   }

   public final boolean supportsMktPanelWebAppColumns() {
      return BaseUtils.equals("MARKET_DATA_PANEL", m_layoutType.id());
   }

   /**
    * Get WebAppColumn firstly, otherwise fallback to legacy-column.
    */
   public Column getColumn(final String columnId) {
      Column column;
      // Search order: WebApp first, WebApp configurable, legacy first, legacy static, legacy
      // configurable. WebApp static columns hold the same items as the legacy static list.
      if ((column = findColumnInListByColumnId(m_webAppFirstColumns, columnId)) != null) {
         return column;
      }
      if ((column = findColumnInListByColumnId(m_webAppColumns, columnId)) != null) {
         return column;
      }

      // legacy fallback
      if ((column = findColumnInListByColumnId(m_firstColumns, columnId)) != null) {
         return column;
      }
      if ((column = findColumnInListByColumnId(m_staticColumns, columnId)) != null) {
         return column;
      }
      return findColumnInListByColumnId(m_configurableColumns, columnId);
   }

   public final Column findColumnInListByColumnId(final List columns, final String columnId) {
      if (S.isNotNull(columns)) {
         // A column matches by descriptor id or by column id, and the first match in list order is
         // returned.
         return (Column) columns.stream().filter(item ->
               BaseUtils.equals(((Column) item).descriptorColumnID(), columnId) ||
                     BaseUtils.equals(((Column) item).columnId(), columnId)).findFirst().orElse(null);
      }
      return null;
   }

   /**
    * Transforms an array to a list
    */
   public static List toList(Column[] columns) {
      // Null input gives null, not an empty list.
      if (columns == null)
         return null;
      ArrayList list = new ArrayList(columns.length);
      Collections.addAll(list, columns);
      return list;
   }

   /**
    * Gets MktDataField associated to the Layout
    */
   public List getColumnsMktDataField() {
      List columns = new ArrayList();
      // Follows allColumns(), so tags come from the WebApp or the legacy list depending on layout
      // type.
      List columnsToCheck = allColumns();

      for (Column column : (List<Column>) columnsToCheck) {
         if (column instanceof IMktDataColumn) {
            for (Integer layoutTag : ((IMktDataColumn) column).getMktDataField()) {
               // Tags equal to Integer.MAX_VALUE are skipped; duplicates across columns are kept,
               // so TICKER from two columns appears twice.
               if (layoutTag != Integer.MAX_VALUE)
                  columns.add(layoutTag);
            }
         }
      }

      return columns;
   }

   public List getColumnsMktDataFieldForOrders() {
      List columns = new ArrayList();
      List columnsToCheck = allColumns();

      for (Column column : (List<Column>) columnsToCheck) {
         // Only WebAppColumn entries contribute, so a legacy column list yields an empty result.
         if ((column instanceof WebAppColumn)) {
            for (Integer layoutTag : ((WebAppColumn) column).getMktDataFieldForOrder()) {
               if (layoutTag != Integer.MAX_VALUE)
                  columns.add(layoutTag);
            }
         }
      }

      return columns;
   }

   /**
    * Removes at most the first match in each legacy list. The break ends iteration right after the
    * removal, so the loop does not continue over a list it has just changed. The WebApp lists and
    * m_allColumns are left as they are, so callers must call initAllColumns, as removePnlColumns
    * does.
    */
   public final void removeColumn(final String columnId) {
      if (m_firstColumns != null) {
         for (Column col : (List<Column>) m_firstColumns) {
            if (BaseUtils.equals(col.columnId(), columnId)) {
               m_firstColumns.remove(col);
               break;
            }
         }
      }
      if (m_configurableColumns != null) {
         for (Column col : (List<Column>) m_configurableColumns) {
            if (BaseUtils.equals(col.columnId(), columnId)) {
               m_configurableColumns.remove(col);
               break;
            }
         }
      }
      if (m_staticColumns != null) {
         for (Column col : (List<Column>) m_staticColumns) {
            if (BaseUtils.equals(col.columnId(), columnId)) {
               m_staticColumns.remove(col);
               break;
            }
         }
      }
   }

   @Override
   public String toString() {
      // m_allColumns is set by every constructor through setColumns, so size() here has a list to
      // read.
      return "Layout[id=" + m_layoutId + "; type=" + m_layoutType.id() +
            "; version=" + m_version +
            "; allColumns[size=" + m_allColumns.size() + "]=" + m_allColumns +
            "]";
   }

   public void increaseVersion() {
      ++m_version;
   }
}
