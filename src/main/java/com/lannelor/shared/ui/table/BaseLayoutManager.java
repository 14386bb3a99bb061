/*
 * Keeps all table layouts in a two-level map keyed by layout type id, then layout id, serializes
 * them to and from one string, and hands out named default layouts. A global instance must be
 * installed with instance(lm) before the static accessors, parseLayouts or
 * simulateToRemoveInstrumentsColumn are used. readLayouts replaces the whole map from a string
 * written by saveLayouts, with readLayout and readColumns reading what saveLayout and
 * saveLayoutColumns write. getLayout creates missing layouts lazily from their LayoutType and
 * caches them. Legacy column ids map to column classes in createColumn, and legacy columns can be
 * migrated to descriptor-based WebAppColumns.
 */
package com.lannelor.shared.ui.table;

import android.util.Pair;

import column.WebAppColumnsDescriptorWrapper;

import com.lannelor.shared.columnchooser.WebAppColumn;
import com.lannelor.shared.columnchooser.WebAppColumnsDescriptorUtil;
import com.lannelor.shared.persistent.IQuotePageStorage;
import com.lannelor.shared.persistent.UserPersistentStorage;
import com.connection.fix.FixUtils;
import com.connection.util.BaseUtils;
import com.connection.util.StringTokenizer;

import control.AllowedFeatures;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import persistent.AbstractConfigMap;

import utils.BaseDeviceInfo;
import utils.S;
import utils.StringUtils;

public abstract class BaseLayoutManager extends Object
{
    /**
     * Read by every static accessor; those throw NullPointerException while it is unset, except
     * reset, which checks for null.
     */
    public static BaseLayoutManager s_instance;

    /**
     * Each separator is StringUtils.concatAll of the one before it and
     * AbstractConfigMap.FIELD_SEPARATOR, giving three levels: LAYOUT_SEPARATOR between layouts,
     * FIELD_SEPARATOR between a layout's fields, COLUMNS_SEPARATOR between column ids.
     */
    public static final String COLUMNS_SEPARATOR               =  StringUtils.concatAll( AbstractConfigMap.FIELD_SEPARATOR,  AbstractConfigMap.FIELD_SEPARATOR );
    public static final String FIELD_SEPARATOR					=  StringUtils.concatAll( COLUMNS_SEPARATOR,  AbstractConfigMap.FIELD_SEPARATOR );
    public static final String LAYOUT_SEPARATOR					=  StringUtils.concatAll( FIELD_SEPARATOR, AbstractConfigMap.FIELD_SEPARATOR );

    /**
     * Inner maps are created on demand by getLayouts.
     */
    public Map/*<String,Map<String,Layout>>*/ m_layoutsMap = new HashMap(); // <LayoutTypeId,<LayoutId,Layout>>

    public Layout getLayout(String layoutTypeId,String layoutId)
    {
        Map layouts = getLayouts( layoutTypeId );
        Layout layout = (Layout)layouts.get( layoutId );
        // On a miss, the type's default layout is built and cached, so later calls return the same
        // object. Null is returned and nothing is cached if the type id is unknown or no default
        // is produced.
        if( layout == null )
        {
            LayoutType layoutType = LayoutType.get( layoutTypeId );
            if( layoutType != null )
                layout = layoutType.createDefaultLayout( layoutId );
            if( layout != null )
                layouts.put( layoutId, layout );
        }
        return layout;
    }

    public Map/*<String,Layout>*/ getLayouts(String layoutTypeId)
    {
        Map layouts = (Map)m_layoutsMap.get( layoutTypeId );
        // Storing the new empty map lets callers put into the result directly. Any queried type id
        // leaves an entry behind, even if it stays empty.
        if( layouts == null )
        {
            layouts = new HashMap();
            m_layoutsMap.put( layoutTypeId, layouts );
        }
        return layouts;
    }

    public String getUniquelayoutId(LayoutType layoutType,String layoutId)
    {
        Map layouts = getLayouts( layoutType.id() );
        String uniquelayoutId = layoutId;
        int idx = 1;
        // Appends a growing counter until unused. With "Main" and "Main(1)" present, "Main" hits,
        // then "Main(1)" hits, and "Main(2)" is returned. The id is only checked, not reserved.
        while( layouts.containsKey( uniquelayoutId ) )
            uniquelayoutId = layoutId + "(" + (idx++) + ")";
        return uniquelayoutId;
    }

    public static void reset()
    {
        BaseLayoutManager lm = instance();
        if( lm != null )
            lm.resetLayouts();
    }

    public final void resetLayouts()
    {
        m_layoutsMap.clear();
    }

    public static void parseLayouts( String wsLayouts )
    {
        // When BaseUtils.isNull reports the input as null, nothing is replaced and existing
        // layouts stay.
        if( BaseUtils.isNull( wsLayouts ) )
            return;
        instance().readLayouts( wsLayouts );
    }

    public final void readLayouts(String layouts)
    {
        // The whole map is replaced, so layouts absent from the string are dropped, including
        // defaults created earlier by getLayout.
        m_layoutsMap.clear();
        StringTokenizer st = new StringTokenizer(layouts,LAYOUT_SEPARATOR,true);
        while( st.hasMoreTokens() )
        {
            String layoutStr = st.nextToken();
            Layout layout = readLayout(layoutStr);
            // Layouts of unknown type come back null and are skipped, so the rest of the string
            // still loads.
            if( layout == null )
                continue;
            // For a duplicate type/id pair the later layout wins, and the replaced one is logged.
            Layout prevLayout = (Layout)getLayouts(layout.layoutType().id()).put( layout.layoutId(), layout );
            if( prevLayout != null )
            {
                S.warning( "   Layout was replaced in global map=" + layout );
                S.warning( "    prev Layout: " + prevLayout );
            }
        }
    }

    public static final String LEGACY_COLUMN_WEBAPP_SEPARATOR = FixUtils.FLD_SEP;
    public final Layout readLayout(String layoutStr)
    {
        // Expects the three fields in the order saveLayout writes them: layout id, layout type id,
        // column string.
        StringTokenizer st = new StringTokenizer(layoutStr, FIELD_SEPARATOR,true);
        String layoutId = st.nextToken();
        String layoutTypeId = st.nextToken();
        String columnsStr = st.nextToken();
        try
        {
            LayoutType layoutType = LayoutType.get( layoutTypeId );

            if( layoutType != null )
            {
                Pair parsedColumns = readColumns(columnsStr, layoutType);
                List<Column> columns = (List<Column>) parsedColumns.first;
                List<WebAppColumn> webAppColumns = (List<WebAppColumn>) parsedColumns.second;

                // Starts from the type's default layout so its other settings are kept, then puts
                // the parsed columns in.
                Layout layout = layoutType.createDefaultLayout( layoutId );
                layout.setColumns( columns );

                // NOTE: having fall back if nothing parsed before.
                if(S.isNull(webAppColumns) && layout.supportsWebAppColumns())
                {
                    // Runs when S.isNull reports the parsed web-app list as missing and the layout
                    // supports web-app columns. The web-app list is then rebuilt from the legacy
                    // columns plus the layout's legacy first columns.
                    List<Column> columnsToMigrate = new ArrayList<>(columns);
                    if(!S.isNull(layout.legacyFirstColumns()))
                        columnsToMigrate.addAll(layout.legacyFirstColumns());


                    webAppColumns = migrateLegacyColumns(columnsToMigrate, layoutType);

                    S.log(String.format("BaseLayoutManager.readLayout-WebAppColumnsChooser: migrated %s to %s", columnsToMigrate, webAppColumns), true);
                }

                layout.setWebAppColumns( webAppColumns );

                return layout;
            }
            else
                S.err( "not supported layout type '" + layoutTypeId + "'" );
        }
        catch( RuntimeException e )
        {
            S.err( "error readColumns: layoutId='" + layoutId + "'; layoutType='"+layoutTypeId+"'; "+"columnsStr='"+columnsStr+"'", e );
            // The raw fields are logged and the exception is rethrown, so one malformed layout
            // aborts the whole readLayouts call.
            throw e;
        }
        return null;
    }

    public static List<WebAppColumn> migrateLegacyColumns(List<Column> columnsToMigrate, LayoutType layoutType)
    {
        // Returns an empty list, not null, when the descriptor is unavailable or nothing maps.
        List<WebAppColumn> result = new ArrayList<>();
        WebAppColumnsDescriptorWrapper webAppColumnsDescriptor = WebAppColumnsDescriptorWrapper.instance();
        if(webAppColumnsDescriptor != null)
        {
            for(Column legacyCol : columnsToMigrate)
            {
                String legacyId = legacyCol.columnId();
                String descriptorId = webAppColumnsDescriptor.findColumnIdByLegacyId(legacyId);
                // A supported descriptor id becomes a new WebAppColumn, and a found but
                // unsupported id is logged and dropped. A column with no descriptor id is kept
                // only if it already is a WebAppColumn; anything else is logged and dropped.
                if(BaseUtils.isNotNull(descriptorId))
                {
                    if(WebAppColumnsDescriptorWrapper.isColumnSupported(descriptorId))
                        result.add(new WebAppColumn(descriptorId, layoutType));
                    else
                        S.err(String.format("BaseLayoutManager.migrateLegacyColumns: failed to create column with id %s since no ID found in descriptor file", descriptorId));
                }
                else if(legacyCol instanceof WebAppColumn)
                    result.add((WebAppColumn) legacyCol);
                else
                {
                    // NOTE: since no descriptor columns are available skipping this column.
                    S.err(String.format("WebAppColumnsChooser-BaseLayoutManager.migrateLegacyColumns failed to restore legacy column \"%s\" with id=%s", legacyCol.getClass().getName(), legacyCol.columnId()));
                }
            }
        }
        else
            S.err("WebAppColumnsChooser-BaseLayoutManager.migrateLegacyColumns failed since Column descriptor file is undefined.");

        return result;
    }

    public final Pair/*<List<Column>,List<WebAppColumn>>*/ readColumns(String columnsStr, LayoutType layoutType)
    {
        List<Column> columns = new ArrayList<>();
        List<WebAppColumn> webAppColumns = new ArrayList<>();

        if(BaseUtils.isNotNull(columnsStr))
        {
            // The column string has a legacy part and a web-app part split by
            // LEGACY_COLUMN_WEBAPP_SEPARATOR. Either part may be "-", which saveLayoutColumns
            // writes for an empty list.
            StringTokenizer st2 = new StringTokenizer(columnsStr, LEGACY_COLUMN_WEBAPP_SEPARATOR, true);

            // Columns parsing
            String colsToRead = st2.hasMoreTokens() ? st2.nextToken() : null;
            // With no second token, webColsToRead stays null and is treated below like "-".
            String webColsToRead = st2.hasMoreTokens() ? st2.nextToken() : null;

            StringTokenizer columnsTokenizer = BaseUtils.equals("-", colsToRead) ? null : new StringTokenizer( colsToRead, COLUMNS_SEPARATOR, true );
            if( columnsTokenizer != null )
            {
                while( columnsTokenizer.hasMoreTokens() )
                {
                    String columnId = columnsTokenizer.nextToken();
                    Column col = createColumn(columnId);
                    // Ids that createColumn does not recognise are logged and dropped, so the rest
                    // of the layout still loads.
                    if( col != null )
                        columns.add( col );
                    else
                        S.err( String.format("Failed to restore column with id='%s'", columnId) );
                }
            }

            // Web Columns parsing.
            if(BaseUtils.isNotNull(webColsToRead) && !BaseUtils.equals("-", webColsToRead))
            {
                StringTokenizer webColumnsTokenizer = new StringTokenizer(webColsToRead, COLUMNS_SEPARATOR, true );
                while( webColumnsTokenizer.hasMoreTokens() )
                {
                    String columnId = webColumnsTokenizer.nextToken();
                    Column col = createWebColumn(columnId, layoutType);
                    if(col != null)
                        webAppColumns.add((WebAppColumn)col);
                    else
                        S.err( String.format("Failed to restore column with Web-App Descriptor ID='%s'", columnId) );
                }
            }
        }

        // Runs even for an empty column string, so required web-app columns can appear in the
        // result whatever was saved.
        WebAppColumnsDescriptorUtil.injectRequiredColumnsIfNeeded(webAppColumns, layoutType.id(), "BaseLayoutManager.readColumns");

        // The first element holds legacy Column objects and the second WebAppColumn objects;
        // readLayout casts them back in that order.
        return new Pair(columns, webAppColumns);
    }

    public final Column createWebColumn(String columnId, LayoutType layoutType)
    {
        if(BaseUtils.isNotNull(columnId))
        {
            // Null or unsupported ids give null, which readColumns logs and skips.
            if(WebAppColumnsDescriptorWrapper.isColumnSupported(columnId))
                return new WebAppColumn(columnId, layoutType);
            else
                S.err(String.format("BaseLayoutManager.createColumn: failed to create column with id %s since no ID found in descriptor file", columnId));
        }

        return null;
    }

    public Column createColumn(String columnId)
    {
        // Each known legacy id maps to the result of configurable() on one column class. columnId
        // must not be null, since equals is called on it.
        if( columnId.equals( "q.lst" ) )
            return LastColumn.configurable();
        if( columnId.equals( "q.lst.sz" ) )
            return LastSizeColumn.configurable();
        if( columnId.equals( "q.ch" ) )
            return ChangePriceColumn.configurable();
        if( columnId.equals( "q.ch.pct" ) )
            return ChangePercentColumn.configurable();
        if( columnId.equals( "q.time.val.pct" ) )
            return TimeValuePercentColumn.configurable();
        if( columnId.equals( "q.volume" ) )
            return VolumeColumn.configurable();
        if( columnId.equals( "q.bid" ) )
            return BidColumn.configurable();
        if( columnId.equals( "q.ask" ) )
            return AskColumn.configurable();
        if( columnId.equals( "q.open" ) )
            return OpenColumn.configurable();
        if( columnId.equals( "q.close" ) )
            return CloseColumn.configurable();
        if( columnId.equals( "q.high" ) )
            return HighColumn.configurable();
        if( columnId.equals( "q.low" ) )
            return LowColumn.configurable();
        if( columnId.equals( "q.ask.sz" ) )
            return BidSizeColumn.configurable();
        if( columnId.equals( "q.bid.sz" ) )
            return AskSizeColumn.configurable();
        if( columnId.equals( "q.avg.price" ) )
            return AvgPriceColumn.configurable();
        if( columnId.equals( "q.avg.vol" ) )
            return AvgDailyVolumeColumn.configurable();
        if( columnId.equals( "q.rlz.pnl" ) )
            return RealizedPnlColumn.configurable();
        if( columnId.equals( "q.dvdnd.yld" ) )
            return DividendYieldColumn.configurable();
        if( columnId.equals( "q.dvdnd.date" ) )
            return DividendDateColumn.configurable();
        if( columnId.equals( "q.dvdnd.amt" ) )
            return DividendAmountColumn.configurable();
        if( columnId.equals( "q.bid.nbbo.ec" ) )
            return BidNBBOExchangeCodesColumn.configurable();
        if( columnId.equals( "q.ask.nbbo.ec" ) )
            return AskNBBOExchangeCodesColumn.configurable();
        if( columnId.equals( "q.lst.nbbo.ec" ) )
            return LastNBBOExchangeCodesColumn.configurable();
        if( columnId.equals( "q.in.the.money" ) )
            return InTheMoneyColumn.configurable();
        if( columnId.equals( "q.urlzd.pnl.perc" ) )
            return UnrealizedPnlPercColumn.configurable();
        if( columnId.equals( "q.cldr.days" ) )
            return QuotesCalendarDaysToLtdColumn.configurable();

        // Unknown ids return null for the caller to skip.
        S.err( "no column found for columnId='"+columnId+"'" );
        return null;
    }

    public String saveLayouts()
    {
        StringBuilder sb = new StringBuilder();
        for(final Object/*Map<String,Layout>*/ map : m_layoutsMap.values())
        {
            for(final Object/*Layout*/ layout : ((Map)map).values())
            {
                // Separators go only between layouts, and an empty map yields an empty string.
                // Output order follows HashMap iteration, so it is not fixed; readLayouts does not
                // depend on it.
                if( sb.length() > 0 )
                    sb.append( LAYOUT_SEPARATOR );
                saveLayout( sb, (Layout)layout );
            }
        }
        return sb.toString();
    }

    // NOTE: removes InstrumentsColumn from all layouts (that contain it) and saves the layouts to storage
    public static String simulateToRemoveInstrumentsColumn()
    {
        // Returns a status string instead of throwing. Nothing changes unless isDailyOrDevBuild is
        // true and a storage is available.
        if (!BaseDeviceInfo.instance().isDailyOrDevBuild())
            return "Allowed for Daily & Dev builds only";

        IQuotePageStorage storage = UserPersistentStorage.instance();
        if (storage == null)
            return "No UserPersistentStorage available, needs to be logged in.";

        for(final Object/*Map<String,Layout>*/ map : instance().m_layoutsMap.values())
        {
            for(final Object/*Layout*/ layout : ((Map)map).values())
            {
                Layout lay = (Layout)layout;

                List<WebAppColumn> webColumns = lay.webAppColumns();
                // Both instrument column variants are looked up with List.indexOf, so matching
                // depends on the columns' equals. Only the first match found is removed.
                int iPos = webColumns.indexOf( WebAppColumnsDescriptorUtil.INSTRUMENT_COLUMN );
                if (iPos < 0)
                    iPos = lay.webAppColumns().indexOf( WebAppColumnsDescriptorUtil.INSTRUMENT_COLUMN_FOR_TRADES );

                if (iPos >= 0)
                {
                    // if WebColumns exist - will search within WebColumns
                    lay.webAppColumns().remove( iPos );
                    // When the column was found among the web-app columns, that layout's first
                    // columns are left untouched.
                    continue;
                }

                List firstColumns = lay.firstColumns();
                iPos = firstColumns.indexOf( WebAppColumnsDescriptorUtil.INSTRUMENT_COLUMN );
                if (iPos < 0)
                    iPos = firstColumns.indexOf( WebAppColumnsDescriptorUtil.INSTRUMENT_COLUMN_FOR_TRADES );

                if (iPos >= 0)
                {
                    // otherwise remove InstrumentColumn from "first columns"
                    firstColumns.remove( iPos );
                }

            }
        }

        // The layouts are edited in memory, then persisted once through the storage after all of
        // them are done.
        storage.saveLayouts();
        return "OK";
    }

    /**
     * Writes layout id, type id and columns joined by FIELD_SEPARATOR, the format readLayout reads
     * back.
     */
    public static void saveLayout( StringBuilder sb, Layout layout )
    {
        sb.append( layout.layoutId() );
        sb.append( FIELD_SEPARATOR );
        sb.append( layout.layoutType().id() );
        sb.append( FIELD_SEPARATOR );
        saveLayoutColumns( sb, layout );
    }

    public static void saveLayoutColumns(final StringBuilder sb, Layout layout)
    {
        List configurableColumns = layout.legacyConfigurableColumns();

        // configurable and first web-app columns are saved together
        List firstColumns_ = new ArrayList(layout.webAppColumns());
        // The web-app first columns follow the web-app columns in one list, so both are written
        // into the same web-app part.
        firstColumns_.addAll(layout.webAppFirstColumns());

        // "-" stands for an empty list so readColumns can tell an empty part apart.
        if( S.isNull( configurableColumns ) )
            sb.append( "-" );
        else
        {
            int sz = configurableColumns.size();
            for( int i=0; i < sz; ++i )
            {
                if( i > 0 )
                    sb.append( COLUMNS_SEPARATOR );
                sb.append( ((Column)configurableColumns.get( i ) ).columnId() );
            }
        }
        // Written even after "-", so readColumns always finds the web-app part second.
        sb.append( LEGACY_COLUMN_WEBAPP_SEPARATOR );

        if( S.isNull( firstColumns_) )
            sb.append( "-" );
        else
        {
            for(int j=0; j<firstColumns_.size(); ++j)
            {
                if(j > 0)
                    sb.append( COLUMNS_SEPARATOR );

                // Web-app columns are saved by descriptor id, which createWebColumn accepts when
                // reading back.
                String descId = ((Column)firstColumns_.get(j)).descriptorColumnID();
                sb.append(descId);
            }
        }
    }

    public static Layout getImpactCarbonOffsetsLayout()
    {
        return getDefLayout("IMPACT_CARBON_OFFSETS");
    }

    public static Layout getImpactRecurringInvestmentsLayout()
    {
        return getDefLayout("IMPACT_RECURRING_INVESTMENTS");
    }

    public static Layout getRecurringInvestmentsLayout()
    {
        return getDefLayout("RECURRING_INVESTMENTS");
    }
    
    public static Layout getTradesLayout() {
        return getDefLayout( "TRADES_NEW" );
    }
    
    public static Layout getImpactTradesLayout() {
        return getDefLayout( "IMPACT_TRADES" );
    }
    
	public static Layout getLiveOrdersLayout()
	{
		return getDefLayout("ORDERS");
	}
	public static Layout getImpactOrdersLayout()
	{
		return getDefLayout("IMPACT_ORDERS");
	}
	
	public static Layout getPortfolioLayout( ) {
		// Impact builds use a separate layout id for the same table.
		String layoutId = AllowedFeatures.impactBuild() ?
			"IMPACT_PORTFOLIO" :
			"PORTFOLIO";

		return getDefLayout(layoutId);
	}

	public static Layout getPartitionedPortfolioLayout() {
		String layoutId = AllowedFeatures.impactBuild() ?
			"IMPACT_PARTITIONED_PORTFOLIO" :
			"PARTITIONED_PORTFOLIO";

		return getDefLayout(layoutId);
	}
	
	public static Layout getCashRowLayout( boolean groupingByPartitioned )
	{
		if(AllowedFeatures.impactBuild())
			return getDefLayout(groupingByPartitioned ? 
				"IMPACT_PARTITIONED_CASH_ROW" :
				"IMPACT_CASH_ROW");

		// Outside impact builds, the cash row uses the CASH_ROW type with a layout id chosen by
		// partitioning. getDefLayout cannot serve this, since it uses one string for both type and
		// layout.
		return instance().getLayout( "CASH_ROW"
			, groupingByPartitioned ?
				"PARTITIONED_PORTFOLIO_CASH_ROW" : "PORTFOLIO_CASH_ROW" );
	}

	public static Layout getPortfolioOrderRowLayout()
	{
		return getDefLayout("PORTFOLIO_ORDER_ROW");
	}
	
	public static Layout getMktDataPanelLayout( String panelId )
	{
		return instance().getLayout("MARKET_DATA_PANEL", panelId);
	}

	public static Layout getUnderLyingMktDataPanelLayout(String optionChainPanelId)
	{
		WebAppColumnsDescriptorWrapper wrapper = WebAppColumnsDescriptorWrapper.instance();
		if(wrapper == null)
			return null;

		String id = wrapper.relatedUnderLyingColumnLayoutId(optionChainPanelId);
		// Null when there is no descriptor wrapper or it names no related layout for this panel.
		return BaseUtils.isNotNull(id) ? instance().getLayout( "MARKET_DATA_PANEL", id): null;
	}
	
	public static Layout getOptionChainLayout()
	{
		return getDefLayout("OPTION_CHAIN");
	}
	
	public static Layout getOptionExerciseLayout()
	{
		// if this is impact build, it should be on the impact name (IMPACT_OPTION_EXPIRATION)
		String layoutId = AllowedFeatures.impactBuild()?
				"IMPACT_OPTION_EXPIRATION" :
					"OPTION_EXERCISE";

		return getDefLayout(layoutId);
	}
	
	public static Layout getRelatedPositionsLayout()
	{
		// Bypasses the map: each call creates a fresh default layout that is neither cached nor
		// saved. A null from LayoutType.get throws here.
		return LayoutType.get("RELATED_POSITIONS").createDefaultLayout("RELATED_POSITIONS");
	}
	
	public static Layout getRelatedPositionsLayoutForCd4() 
	{
		return LayoutType.get("RELATED_POSITIONS_CD4").createDefaultLayout("RELATED_POSITIONS_CD4");
	}
	
	public static Layout getDefLayout(final String layoutId)
	{
		// Type id and layout id are the same string, so the layout comes from the cache or from
		// that type's default.
		return instance().getLayout(layoutId, layoutId);
	}

	public static BaseLayoutManager instance() { return s_instance; }
	
	/**
	 * Replaces the global instance; layouts held by the previous one are not carried over.
	 */
	public static void instance( BaseLayoutManager lm ) { s_instance = lm; }
}
