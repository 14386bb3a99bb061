/*
 * Builds outgoing portfolio request messages. Each factory creates an anonymous subclass whose
 * addExtra writes the fields for that request. The factory then adds a one-letter SUBMSG_TYPE tag
 * and a request id. The letters are U or S for the main request, M for a viewport move, J for
 * symbol search, F for full sync, T for a sorting change, E for expand/collapse and V for a
 * partition toggle. ZalbeVioRequest holds the main request's fields and writes them in a fixed
 * order.
 */
package zalbevio;

import control.Control;

import messages.BaseMessage;
import messages.tags.FixTags;

import mktdata.UDataFlagMask;

import notify.ClientSettings;
import notify.StatusMessage;

import utils.S;

public abstract class ZalbeVioMessage extends BaseMessage {
    
    /**
     * All the arguments go into a ZalbeVioRequest, with the partition data set through a separate
     * call right after construction. The request is written only when addExtra runs.
     */
    public static ZalbeVioMessage createRequestPortfolioMessage(final ZalbeVioType zalbevioType, final String account, final UDataFlagMask mask, final int viewportHeight,
            final int viewportPosition, final String conidExch, final ZalbeVioSorting sortingType, final Boolean reverseSorting, 
            final Boolean absSorted, final Integer preloadingSize, final Integer preloadingInterval, 
            final String rowTypesFlags, final String expandedPartitionRowIds, String positionsHolderId, Integer colorSchemeId,
            Boolean displayComboPositions, final String clientPortfolioCapabilities) {
        final ZalbeVioRequest req = new ZalbeVioRequest(account, mask, viewportHeight, viewportPosition, conidExch, sortingType, reverseSorting, 
                absSorted, preloadingSize, preloadingInterval, displayComboPositions, clientPortfolioCapabilities);
        req.setPartitionsData(rowTypesFlags, expandedPartitionRowIds, positionsHolderId, colorSchemeId);
        
        // addExtra reads the request's fields at the time it is called, so anything set on req
        // before that point is included.
        ZalbeVioMessage m = new ZalbeVioMessage(zalbevioType) {
            @Override public void addExtra(StringBuffer msg) { req.saveToStream( msg ); }
        };
        // add subtype
        if ( UDataFlagMask.UNSUBSCRIBE_PER_ACCOUNT.equals(mask) ) {
            m.add( FixTags.SUBMSG_TYPE.mkTag( "U" ));
        } else {
            m.add( FixTags.SUBMSG_TYPE.mkTag( "S" ));
        }
        m.addRequestId();
        
        // FORCE_PARTITION is added only when the full-portfolio feature is allowed.
        if (Control.instance().allowedFeatures().allowFullPortfolio()) {
            m.add(FixTags.FORCE_PARTITION.mkTag(true)); 
        }
        
        return m;
    }
    
    /**
     * Besides the subtype and request id, only the viewport start is written; the position is
     * logged when logAll is on.
     */
    public static ZalbeVioMessage createViewportMoveRequest(final ZalbeVioType zalbevioType, final int viewportPosition) {
        if (Control.logAll()) {
            S.warning("ZalbeVioMessage createViewportMoveRequest() viewportPosition=" + viewportPosition);
        }
        final ZalbeVioMessage m = new ZalbeVioMessage(zalbevioType) {
            @Override public void addExtra(StringBuffer msg) { 
                FixTags.VIEWPORT_START.toStream( msg, viewportPosition );
            }
        };
        // add subtype
        m.add( FixTags.SUBMSG_TYPE.mkTag( "M" ));
        m.addRequestId();

        return m;
    }

    /**
     * Writes the viewport start and then the symbol.
     */
    public static ZalbeVioMessage createSymbolSearchRequest(final ZalbeVioType zalbevioType, final int viewportPosition, final String symbol) {
        final ZalbeVioMessage m = new ZalbeVioMessage(zalbevioType) {
            @Override public void addExtra(StringBuffer msg) { 
                FixTags.VIEWPORT_START.toStream( msg, viewportPosition );
                FixTags.SYMBOL.toStream( msg, symbol );
            }
        };
        // add subtype
        m.add( FixTags.SUBMSG_TYPE.mkTag( "J" ));
        m.addRequestId();

        return m;
    }

    /**
     * The sort type is written as its code from ZalbeVioSorting.sortingCode. The two flags are
     * primitives, so all three sorting fields are always written, unlike in saveToStream.
     */
    public static ZalbeVioMessage createFullSyncRequest(final ZalbeVioType zalbevioType, final int viewportPosition, final ZalbeVioSorting sortingType, final boolean reverseSorting, final boolean absSorted) {
        final ZalbeVioMessage m = new ZalbeVioMessage(zalbevioType) {
            @Override public void addExtra(StringBuffer msg) {
                FixTags.VIEWPORT_START.toStream( msg, viewportPosition );
                FixTags.LIST_SORTING_TYPE.toStream( msg, ZalbeVioSorting.sortingCode(sortingType));
                FixTags.LIST_SORTING_REVERSED.toStream(msg, reverseSorting);
                FixTags.LIST_SORTING_ABSOLUTE.toStream(msg, absSorted);
            }
        };
        // add subtype
        m.add( FixTags.SUBMSG_TYPE.mkTag( "F" ));
        m.addRequestId();

        return m;
    }

    /**
     * Writes the same three sorting fields as a full sync, but without a viewport start.
     */
    public static ZalbeVioMessage createChangeSortingRequest(final ZalbeVioType zalbevioType, final ZalbeVioSorting sortingType, final boolean reverseSorting, boolean absSorted) {
        final ZalbeVioMessage m = new ZalbeVioMessage(zalbevioType) {
            @Override public void addExtra(StringBuffer msg) {
                FixTags.LIST_SORTING_TYPE.toStream( msg, ZalbeVioSorting.sortingCode(sortingType));
                FixTags.LIST_SORTING_REVERSED.toStream(msg, reverseSorting);
                FixTags.LIST_SORTING_ABSOLUTE.toStream(msg, absSorted);
            }
        };
        // add subtype
        m.add( FixTags.SUBMSG_TYPE.mkTag( "T" ));
        m.addRequestId();

        return m;
    }
    
    /**
     * Each non-null row id writes a PARTITION_ROW_ID followed by EXPANDED, with 1 for expand and 0
     * for collapse, and the expand pair comes first. For example, expand "p1" and collapse "p2"
     * give p1,1 then p2,0. A non-null positions holder is written before both pairs.
     */
    public static ZalbeVioMessage createExpandCollapseRequest(final ZalbeVioType zalbevioType, final String expandPartitionRowId, 
            final String collapsePartitionRowId, final String positionsHolder) {
        final ZalbeVioMessage m = new ZalbeVioMessage(zalbevioType) {
            @Override public void addExtra(StringBuffer msg) { 
                if (positionsHolder != null) FixTags.POSITIONS_HOLDER_ID.toStream( msg, positionsHolder );
                if (expandPartitionRowId != null) {
                    FixTags.PARTITION_ROW_ID.toStream(msg, expandPartitionRowId);
                    FixTags.EXPANDED.toStream(msg, 1);
                }
                if (collapsePartitionRowId != null) {
                    FixTags.PARTITION_ROW_ID.toStream(msg, collapsePartitionRowId);
                    FixTags.EXPANDED.toStream(msg, 0);
                }
            }
        };
        // add subtype
        m.add( FixTags.SUBMSG_TYPE.mkTag( "E" ));
        m.addRequestId();

        return m;
    }
    
    /**
     * Writes the row id and the flags, with no null checks.
     */
    public static ZalbeVioMessage createTogglePartitionRequest(final ZalbeVioType zalbevioType, final String partitionRowId, final String partitionFlags) {
        final ZalbeVioMessage m = new ZalbeVioMessage(zalbevioType) {
            @Override public void addExtra(StringBuffer msg) { 
                FixTags.PARTITION_ROW_ID.toStream(msg, partitionRowId);
                FixTags.PARTITION_FLAGS.toStream(msg, partitionFlags); 
            }
        };
        // add subtype
        m.add( FixTags.SUBMSG_TYPE.mkTag( "V" ));
        m.addRequestId();

        return m;
    }

    /**
     * The message type code comes from ZalbeVioType.code().
     */
    public ZalbeVioMessage(ZalbeVioType type) { super(type.code()); }
    
    public static class ZalbeVioRequest {
         public final String m_account;
         public final UDataFlagMask m_dataFlags;
         public final int m_viewportHeight;
         public final int m_viewportPosition;
         public final String m_conidExch;
         /**
          * Stores the sorting code string, not the sorting enum.
          */
         public final String m_sortingType;
         public final Boolean m_reverseSorting;
         public final Boolean m_absSorted;
         /**
          * A value of -1 marks an absent preloading setting.
          */
         public final int m_preloadingSize;
         public final int m_preloadingInterval;
         /**
          * These four non-final fields are set only through setPartitionsData.
          */
         public String m_rowTypesFlags;
         public String m_expandedPartitionRowIds;
         public String m_positionsHolderId;
         public Integer m_colorSchemeId;
         public final Boolean m_displayComboPositions;
         public final String m_clientPortfolioCapabilities;
      
         public ZalbeVioRequest(String account, final UDataFlagMask dataFlags, int viewportHeight,
                 int viewportPosition, String conidExch, ZalbeVioSorting sortingType, Boolean reverseSorting, 
                 Boolean absSorted, Integer preloadingSize, Integer preloadingInterval, Boolean displayComboPositions, String clientPortfolioCapabilities
                 ) {
             m_account = account;
             m_dataFlags = dataFlags;
             m_viewportHeight = viewportHeight;
             m_viewportPosition = viewportPosition;
             m_conidExch = conidExch;
             // A null sorting type falls back to the code of ZalbeVioSorting.getDefaultSorting().
             m_sortingType = sortingType != null ? sortingType.code() : ZalbeVioSorting.getDefaultSorting().code();
             m_reverseSorting = reverseSorting;
             m_absSorted = absSorted;
             // Null preloading values become -1, which saveToStream treats as absent.
             m_preloadingSize = preloadingSize == null ? -1 : preloadingSize;
             m_preloadingInterval = preloadingInterval == null ? -1 : preloadingInterval;
             m_displayComboPositions = displayComboPositions;
             m_clientPortfolioCapabilities = clientPortfolioCapabilities;
         }
         
         /**
          * Writes the fields in this order: account, data flags, viewport, conidex, sorting,
          * preloading, partition data, the combo-position capability and then params. Each
          * optional field is guarded separately.
          */
         public void saveToStream(StringBuffer msg) {
             FixTags.ACCOUNT.mkTag(m_account).toStream(msg);
             
             // Data flags are written base64-encoded, and only when UDataFlagMask.sendable accepts
             // them.
             if (UDataFlagMask.sendable(m_dataFlags)) {
                 FixTags.DATA_FLAGS_EXTENDED.toStream(msg, UDataFlagMask.toBase64Stream(m_dataFlags));
             }
             
             // A height of 0 or less is omitted, while a position of 0 is written and a negative
             // position is not. For example, height 0 with position 0 writes only VIEWPORT_START
             // 0.
             if (m_viewportHeight > 0) FixTags.VIEWPORT_HEIGHT.toStream( msg, m_viewportHeight );
             if (m_viewportPosition >= 0) FixTags.VIEWPORT_START.toStream(msg, m_viewportPosition);
             FixTags.CONIDEX.toStream(msg, m_conidExch);
             
             // The three sorting fields are written together or not at all, so a null reverse or
             // absolute flag drops the sort type as well.
             if (m_sortingType != null && m_reverseSorting != null && m_absSorted != null) {
                 FixTags.LIST_SORTING_TYPE.toStream(msg, m_sortingType);
                 FixTags.LIST_SORTING_REVERSED.toStream(msg, m_reverseSorting);
                 FixTags.LIST_SORTING_ABSOLUTE.toStream(msg, m_absSorted);
             }
             
             // Both preloading values must be non-negative. For example, size 50 with a null
             // interval (stored as -1) writes neither value.
             if (m_preloadingSize >= 0 && m_preloadingInterval >= 0) {
                 FixTags.PRELOADING_SIZE.toStream(msg, m_preloadingSize);
                 FixTags.PRELOADING_INTERVAL.toStream(msg, m_preloadingInterval);
             }
             
             // These two fields are written without a null check, unlike the positions holder and
             // the color scheme below.
             FixTags.ROW_TYPES_FLAGS.toStream(msg, m_rowTypesFlags);
             FixTags.EXPANDED_PARTITION_ROW_IDS.toStream(msg, m_expandedPartitionRowIds);
             if (m_positionsHolderId != null) FixTags.POSITIONS_HOLDER_ID.toStream(msg, m_positionsHolderId);
             if (m_colorSchemeId != null) FixTags.COLOR_SCHEME_ID.toStream(msg, m_colorSchemeId);
             
             // The combo-position preference is sent as a ClientSettings "combopos" capability
             // only when it was given and the position-context feature is not allowed.
             if (m_displayComboPositions != null && !Control.instance().allowedFeatures().allowPositionContext()) {
                 ClientSettings cs = new ClientSettings();
                 cs.setBoolean("combopos", m_displayComboPositions);
                 FixTags.CHANGEABLE_CAPABILITY.toStream( msg, StatusMessage.capabilitiesToStream(cs) );
             }
             
             FixTags.PARAMS.toStream(msg, m_clientPortfolioCapabilities);
         }
         
         /**
          * Must run before saveToStream for these values to be written;
          * createRequestPortfolioMessage calls it right after construction.
          */
         public void setPartitionsData(String rowTypesFlags, String expandedPartitionRowIds, String positionsHolderId, Integer colorSchemeId) {
             m_rowTypesFlags = rowTypesFlags;
             m_expandedPartitionRowIds = expandedPartitionRowIds;
             m_positionsHolderId = positionsHolderId;
             m_colorSchemeId = colorSchemeId;
         }
     }
}
