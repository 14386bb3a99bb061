/*
 * Runs a column chooser web app session. It serves "columns.html", builds the handshake from the
 * layout id, type and secType set by the fragment, filters incoming messages and handles actions
 * sent back. A "selection" action turns the chosen descriptor ids into WebAppColumn objects and
 * stores them on the layout through BaseLayoutManager. It then persists all layouts via
 * WatchlistSyncHelper and finishes the activity. layoutData and secType must run before
 * handshakePayload, since the handshake reads the three fields.
 */
package com.lannelor.activity.columnchooser;

import android.widget.Toast;

import com.lannelor.activity.melneno.IWebDrivenContextProvider;
import com.lannelor.activity.melneno.WebDrivenSubscription;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.storage.WatchlistSyncHelper;
import com.lannelor.shared.app.ADeviceInfo;
import com.lannelor.shared.columnchooser.WebAppColumn;
import com.lannelor.shared.columnchooser.WebAppColumnsDescriptorUtil;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.table.BaseLayoutManager;
import com.lannelor.shared.ui.table.LayoutType;
import com.connection.util.BaseUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.BaseDeviceInfo;
import utils.S;

import melneno.WebDrivenCommand;
import melneno.WebDrivenHandshakePayload;

public class WebAppColumnsChooserSubscription extends WebDrivenSubscription {

    public String m_layoutId;
    public String m_layoutType;
    public String m_secType;

    public WebAppColumnsChooserSubscription( BaseSubscription.SubscriptionKey subscriptionKey) {
        super( subscriptionKey);
    }

    @Override
    public WebDrivenCommand.Type screenType() {
        return WebDrivenCommand.Type.COLUMN;
    }

    @Override
    public WebDrivenHandshakePayload handshakePayload() {
        // The payload is built fresh from the current fields on every call, so values changed
        // through onNewIntent reach the next handshake.
        final WebAppColumnsChooserHandshakePayload message = new WebAppColumnsChooserHandshakePayload( m_layoutId, m_layoutType, m_secType);

        if( S.extLogEnabled()) {
            logger().log( ".handshakePayload: " + message.toString());
        }

        return message;
    }

    @Override
    public String preProcessReceivedData(JSONObject jsonObject) {
        // Only "BT" messages, matched ignoring case, pass their "P" object on as a string. "HS" is
        // dropped silently, and any other type is logged as unexpected. Both return null. "P" is
        // read before the type is checked, so even an "HS" message without it throws. That
        // JSONException is logged and also yields null.
        try {
            JSONObject payload = null;
            final JSONObject messageNode = jsonObject.getJSONObject( "P");
            final String messageType = jsonObject.getString( "T");
            if( S.extLogEnabled()) {
                logger().log( String.format( ".preProcessReceivedData: %s)",
                                jsonObject));
            }

            if( S.equalsIgnoreCase( messageType, "BT")) {
                payload = messageNode;
            } else if( !BaseUtils.equals( messageType, "HS")) {
                logger().err( String.format( ".preProcessReceivedData: unexpected message type=\"%s\", %s",
                                             messageType, jsonObject));
            }

            if( null != payload) {
                return payload.toString();
            }
        }catch( JSONException jsonEx) {
            logger().log( jsonEx.getMessage(), true);
        }

        return null;
    }

    @Override
    public String preProcessCustomSentData( JSONObject jsonObject, final String actionName) throws JSONException {
        if( S.extLogEnabled()) {
            logger().log( String.format( ".preProcessCustomSentData: %s ", jsonObject), true);
        }

        // optJSONObject gives null when "data" is missing or not an object, and the branches below
        // allow for that.
        final JSONObject data = jsonObject.optJSONObject( "data");

        if( BaseUtils.equals( actionName, "selection")) {
            final WebAppColumnsChooserActivity activity = (WebAppColumnsChooserActivity)activity();

            final JSONArray selectedColumns;
            if (null != data)
                selectedColumns = data.optJSONArray( "selected_columns");
            else
                selectedColumns = null;
            // For every other layout type a missing or empty selection never overwrites the saved
            // columns; the user gets a toast instead. In both cases the web app is finished
            // afterwards if the activity is present.
            if( (null != selectedColumns && selectedColumns.length() > 0) ||
                    "MARKET_DATA_PANEL".equals(m_layoutType)) { //Market data panel accepts and handles an empty array.
                saveSelectedColumns(m_layoutId, m_layoutType, null != selectedColumns ? selectedColumns : new JSONArray());
            } else {
                logger().err( String.format( ".saveSelectedColumns failed: empty structure \"%s->%s\"-> %s",
                         m_layoutId, m_layoutType, jsonObject));
                if( null != activity) {
                    Toast.makeText(activity, L.getString(R.string.FAILED_TO_SAVE_COLUMNS), Toast.LENGTH_LONG).show();
                }
            }
            if( null != activity) {
                onFinishWebApp(activity);
            }
        } else if( BaseUtils.equals( actionName, "beep")) {
            // No action intended.
        } else if( BaseUtils.equals( actionName, "logEntry") && null != data) {
            // Reached only when data is present. A "logEntry" without data falls to the last
            // branch and is logged as ignored, while a null action name is dropped silently.
            logger().log( ".preProcessCustomSentData " + data.getString("message"), true);
        } else if( !BaseUtils.isNull( actionName)) {
            logger().err( String.format( ".preProcessCustomSentData: ignoring \"%s\"", jsonObject));
        }
        return null;
    }

    @Override
    public void processClientStartedMessage(final JSONObject clientStartedMessage, final JSONObject data) throws JSONException {
        super.processClientStartedMessage(clientStartedMessage, data);

        final String deviceID = BaseDeviceInfo.instance().deviceIdentifier();

        if (ADeviceInfo.isDailyOrDev()
                &&
                (deviceID.startsWith("SM-G960") || deviceID.startsWith("SM-G965"))) {
            // Daily/dev builds on SM-G960/SM-G965 devices raise the web app's logging level
            // upon handshake.

            turnExtendedLoggingOn();

        }
    }

    /**
     * Each id becomes a WebAppColumn for the layout type. An id whose descriptor is null, or whose
     * construction throws, is logged and skipped, so one bad entry doesn't lose the rest. Example:
     * ["a","gone","b"], where "gone" no longer has a descriptor, keeps columns a and b. The
     * surviving list replaces the layout's web app columns, and then all layouts are saved.
     */
    public void saveSelectedColumns(String layoutId, String layoutType, JSONArray selectedColumns) {
        final List<WebAppColumn> columns = new ArrayList<>();

        for( int col = 0; col < selectedColumns.length(); col++) {
            try {
                final String columnId = selectedColumns.getString( col);
                final WebAppColumn webAppColumn = new WebAppColumn( columnId, LayoutType.get(layoutType));
                if( null != webAppColumn.columnDescriptor()) {
                    columns.add( webAppColumn);
                } else {
                    logger().err( String.format( ".saveSelectedColumns: failed to save \"%s\" since already gone from column descriptor.",
                                        columnId));
                }
            }catch(Exception ex) {
                logger().err(ex);
            }
        }

        logger().log( String.format( ".saveSelectedColumns: \"%s->%s\"-> %s",
                                     layoutId, layoutType, columns),
                      true);
        // This runs after filtering, so it works only on the columns that survived.
        WebAppColumnsDescriptorUtil.injectRequiredColumnsIfNeeded( columns, layoutType, loggerName() + ".saveSelectedColumns");
        BaseLayoutManager.instance().getLayout(layoutType, layoutId).setWebAppColumns(columns);

        // Saving comes after setWebAppColumns, so storage gets the new selection.
        WatchlistSyncHelper.currentStorage().saveLayouts();
    }

    /**
     * Sends {"action":"logger","data":{"logLevel":"S9"}} to the web app; with no context provider
     * attached the command is dropped without error.
     */
    public final void turnExtendedLoggingOn() throws JSONException {
        final JSONObject loggerCommand = new JSONObject();
        final JSONObject data = new JSONObject();
        loggerCommand.put("action", "logger");
        data.put("logLevel", "S9");
        loggerCommand.put("data", data);
        final IWebDrivenContextProvider contextProvider = contextProvider();
        if( null != contextProvider) {
            contextProvider.sendToWebApp(loggerCommand.toString());
        }
    }

    @Override
    public String fileName() {
        return "columns.html";
    }

    /**
     * The fragment's initializeSubscription calls this with both values every time, nulls
     * included.
     */
    public void layoutData( String layoutId, String layoutType) {
        m_layoutId = layoutId;
        m_layoutType = layoutType;
    }

    @Override
    public String loggerName() {
        return "WebAppColumnsChooserSubscription";
    }

    public void secType(String secType) {
        m_secType = secType;
    }
}
