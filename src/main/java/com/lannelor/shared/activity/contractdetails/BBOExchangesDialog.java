/*
 * Shows a dialog that lists the BBO exchanges whose keys occur in a given value string. showDialog
 * first checks that both a value and exchange data exist, showing a toast if not. Otherwise it
 * puts the key and value into a Bundle and asks the activity to show dialog id 123. createDialog
 * builds the dialog from those arguments, and the constructor rebuilds the text with
 * buildBboDataToDisplay, closing itself when that yields null. cancel removes dialog 123 from the
 * activity, so the id used by showDialog and cancel must match.
 */
package com.lannelor.shared.activity.contractdetails;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources.Theme;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.lannelor.shared.R;
import com.lannelor.shared.app.AppCompatBaseDialog;
import com.lannelor.shared.i18n.L;
import com.connection.util.BaseUtils;

import control.Control;

import java.util.Map;

import utils.S;

public class BBOExchangesDialog extends AppCompatBaseDialog {

    /**
     * Resolved once, when the class is first loaded.
     */
    public static final String CANNOT_SHOW_DIALOG_MESSAGE = L.getString(R.string.CANNOT_SHOW_BBO_EXCHANGES_DIALOG);

    public final Activity m_activity;
    public final String m_bboExchangeKey;

    public BBOExchangesDialog(Activity activity, Bundle bundle) {
        // The theme comes from an attribute of the activity's own theme; see getDialogTheme.
        super(activity, getDialogTheme(activity));
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        m_activity = activity;
        setView(getLayoutInflater().inflate(R.layout.bbo_exchange_dialog, null));
        // A null bundle gives a null key, which makes buildBboDataToDisplay return null and the
        // dialog cancel itself below.
        m_bboExchangeKey = bundle != null ? bundle.getString("bbo_exchange_key") : null;
        String bboDataToDisplay = buildBboDataToDisplay(m_bboExchangeKey, bundle != null ? bundle.getString("value_key") : null);
        if (BaseUtils.isNull(bboDataToDisplay)) {
            // Returning here leaves the text and the OK button unset, because the dialog is being
            // removed.
            cancel();
            return;
        }

        ((TextView) findViewById(R.id.bbo_exchanges_text)).setText(bboDataToDisplay);
        setButton(DialogInterface.BUTTON_POSITIVE, L.getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancel();
            }
        });
    }

    /**
     * Joins every exchange whose key occurs as a substring of value, in the map's iteration order,
     * as "name(key)". For example, map {A=Alpha, B=Beta} and value "A,B" give "Alpha(A), Beta(B)".
     * It returns null when the key, the value or the map is missing or empty, and an empty string
     * when no key matches.
     */
    public static String buildBboDataToDisplay(String bboExchangesKey, String value) {
        Map<String, String> bboExchanges = null;
        if (BaseUtils.isNotNull(bboExchangesKey)) {
            bboExchanges = Control.instance().getBBOExchangesMap(bboExchangesKey);
        }
        if (BaseUtils.isNull(value) || bboExchanges == null || bboExchanges.isEmpty()) {
            // The message blames the missing key only when the key is null; any other failure is
            // reported as missing BBO data.
            S.err(String.format("BBOExchangesDialog: forcing to close since %s ", BaseUtils.isNull(bboExchangesKey) ? "no 'bbo_exchange_key' value" : " no BBO data"
            ));
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> exchange : bboExchanges.entrySet()) {
            String exKey = exchange.getKey();
            if (value.contains(exKey)) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(exchange.getValue().toString());
                sb.append("(").append(exKey).append(")");
            }
        }
        return sb.toString();
    }

    public static int getDialogTheme(Activity activity) {
        TypedValue tv = new TypedValue();
        Theme theme = activity.getTheme();
        theme.resolveAttribute(R.attr.bbo_exchanges_dialog, tv, true);
        // If the attribute does not resolve, this stays at 0, the default of a new TypedValue.
        return tv.resourceId;
    }

    @Override
    public void cancel() {
        // This removes the managed dialog instead of calling super.cancel, so the activity drops
        // it under the same id that showDialog used.
        m_activity.removeDialog(123);
    }

    public static void showDialog(Activity activity, String bboExchangesKey, String value) {
        if (activity == null) {
            S.err("No activity to show BBO Exchanges dialog");
            return;
        }

        // Unlike buildBboDataToDisplay, the key is not null-checked before the lookup here.
        Map<String, String> bboExchanges = Control.instance().getBBOExchangesMap(bboExchangesKey);
        if (BaseUtils.isNull(value) || bboExchanges == null || bboExchanges.isEmpty()) {
            Toast.makeText(activity, CANNOT_SHOW_DIALOG_MESSAGE, Toast.LENGTH_LONG).show();
            return;
        }

        Bundle args = new Bundle();
        args.putString("bbo_exchange_key", bboExchangesKey);
        args.putString("value_key", value);

        activity.showDialog(123, args);
    }

    public static BBOExchangesDialog createDialog(Activity activity, Bundle args) {
        return new BBOExchangesDialog(activity, args);
    }


}
