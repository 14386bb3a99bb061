/*
 * Builds the handshake payload for the column chooser web app, saying which table the layout
 * belongs to and which columns are already selected. The constructor fixes the layout id, layout
 * type and secType. putExtrasToPayload then fills a "CLM" object with "TBL", the table mapped from
 * the layout type, plus an optional "secType" and a "supports_pnl_pct" flag. It also adds an "SLC"
 * array of descriptor ids for the layout's current columns. BaseLayoutManager must already hold
 * the layout, and WebAppColumnsDescriptorWrapper its column descriptors.
 */
package com.lannelor.activity.columnchooser;

import column.WebAppColumnsDescriptorWrapper;

import com.lannelor.shared.columnchooser.WebAppColumnsDescriptorUtil;
import com.lannelor.shared.ui.table.BaseLayoutManager;
import com.lannelor.shared.ui.table.Column;
import com.lannelor.shared.ui.table.Layout;
import com.connection.util.BaseUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.S;

import melneno.WebAppDescriptorsMetaData;
import melneno.WebDrivenHandshakePayload;

public class WebAppColumnsChooserHandshakePayload extends WebDrivenHandshakePayload {

    public final String m_layoutId;
    public final String m_layoutType;
    public final String m_secType;

    public WebAppColumnsChooserHandshakePayload(String layoutId,
                                                String layoutType,
                                                String secType) {
        super( "1", null);
        m_layoutId = layoutId;
        m_layoutType = layoutType;
        m_secType = secType;
    }

    @Override
    public void putExtrasToPayload(JSONObject payload) throws JSONException {
        final JSONObject extras = new JSONObject();
        // The extras object is attached before it is filled; the payload keeps a reference to it,
        // so the later puts still show up in the payload.
        payload.put( "CLM" , extras);

        final String table = (String) WebAppColumnsDescriptorUtil.layoutTypeTableMap().get( m_layoutType);
        // A layout type with no table mapping simply leaves out "TBL".
        if( BaseUtils.isNotNull( table)) {
            extras.put( "TBL", table);
        }
        if(BaseUtils.isNotNull(m_secType)) {
            extras.put("secType", m_secType);
        }
        extras.put("supports_pnl_pct", true);
        final Layout layout = BaseLayoutManager.instance().getLayout( m_layoutType, m_layoutId);
        final List layoutWebAppFirstColumns = layout.webAppFirstColumns();
        final List<Column> layoutWebAppColumns = new ArrayList<>();

        // A null first-columns list is skipped; otherwise those columns are placed ahead of the
        // regular ones, so "SLC" lists them first.
        if (!S.isNull(layoutWebAppFirstColumns))
            layoutWebAppColumns.addAll(layoutWebAppFirstColumns);

        layoutWebAppColumns.addAll(layout.webAppColumns());
        final JSONArray selectedColumns = new JSONArray();
        extras.put( "SLC", selectedColumns);

        final WebAppColumnsDescriptorWrapper wrapper = WebAppColumnsDescriptorWrapper.instance();

        // A column adds its descriptor id only if it has a descriptor column id and the wrapper's
        // map returns a descriptor for it; every other column is logged and left out. Example:
        // columns with descriptor ids A, none and B, where B has no mapping, give SLC=[id of A].
        for( Column column : layoutWebAppColumns) {
            final String descriptorColumnID = column.descriptorColumnID();
            if( BaseUtils.isNotNull(descriptorColumnID)) {
                final WebAppColumnsDescriptorWrapper.ColumnDescriptor columnDescriptor = (WebAppColumnsDescriptorWrapper.ColumnDescriptor) wrapper.columnsMap().get(descriptorColumnID);
                if( null != columnDescriptor) {
                    selectedColumns.put(columnDescriptor.id());
                } else {
                    S.err(String.format("WebAppColumnsChooserHandshakePayload.putExtrasToPayload: failed to add selected column \"%s\" since no mapping to ID in \"%s\"",
                            descriptorColumnID, WebAppDescriptorsMetaData.COLUMNS.encryptUserFileName()));
                }
            } else {
                S.err(String.format("WebAppColumnsChooserHandshakePayload.putExtrasToPayload: failed to provide legacy column \"%s\"(%s) into Web App since not found in \"%s\"",
                        descriptorColumnID, column.getClass().getName(), WebAppDescriptorsMetaData.COLUMNS.encryptUserFileName()));
            }
        }
    }
}
