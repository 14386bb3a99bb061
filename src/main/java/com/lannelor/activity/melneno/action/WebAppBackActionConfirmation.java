package com.lannelor.activity.melneno.action;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.connection.util.BaseUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is part of the back button action configuration. It is meant for showing a dialog with
 * configurable title, content message, positive and negative buttons with labels.
 */
public class WebAppBackActionConfirmation {

    /**
     * Shared sentinel returned when no usable confirmation can be parsed; isValid always reports
     * false, so callers can skip null checks.
     */
    public static final WebAppBackActionConfirmation NOT_VALID = new WebAppBackActionConfirmation() {
        @Override
        public boolean isValid() {
            return false;
        }
    };

    public String m_title;

    public String m_message;

    public String m_posMessage;

    public String m_negMessage;

    public WebAppBackActionConfirmation() {
    }

    public WebAppBackActionConfirmation(JSONObject json) {
        if (null != json) {

            if (null != json.optJSONObject("confirm")) {
                // json.has("confirm") is true even when the value is not an object, so the value
                // itself is checked; otherwise the fields stay null and isValid reports false.
                final JSONObject confirm = json.optJSONObject("confirm");

                // optString yields an empty string for a missing key, so an absent label leaves
                // the field non-null; isValid depends on BaseUtils.isNotNull for that case.
                m_title = confirm.optString("title");
                m_message = confirm.optString("msg");
                m_posMessage = confirm.optString("pos_action");
                m_negMessage = confirm.optString("neg_action");
            }
        }
    }

    /**
     * @return true if title, message and both button labels are present.
     */
    public boolean isValid() {
        return BaseUtils.isNotNull(m_title) && BaseUtils.isNotNull(m_message) && BaseUtils.isNotNull(m_posMessage) && BaseUtils.isNotNull(m_negMessage);
    }

    /**
     * Parses the JSON string and extracts the confirmation parameters.
     *
     * @param jsonMessage - format is:
     *                    {
     *                    "confirm": {
     *                    "title": "Some title"
     *                    "msg": "Some message"
     *                    "pos_action": "Positive text",
     *                    "neg_action": "Negative text"
     *                    }
     *                    }
     * @return {@link #NOT_VALID} if the JSON can't be parsed, has no "confirm" object or is <code>null</code>.
     */
    public static WebAppBackActionConfirmation fromString(String jsonMessage) {
        // Null input short-circuits to the sentinel before JSON parsing is attempted.
        if (BaseUtils.isNull(jsonMessage)) {
            return NOT_VALID;
        }

        try {
            JSONObject jsonObject = new JSONObject(jsonMessage);

            if (jsonObject.has("confirm")) {
                return new WebAppBackActionConfirmation(jsonObject);
            }

        } catch (JSONException ignore) {
            // not a JSON string
        }

        // Reached both for malformed JSON and for JSON without a "confirm" key.
        return NOT_VALID;
    }

    /**
     * Only checks for the key, not that its content would pass isValid.
     */
    public static boolean isDialogNeeded(JSONObject jsonObject) {
        return null != jsonObject && jsonObject.has("confirm");
    }

    /**
     * Returns null when the message does not describe a complete confirmation, so callers must
     * handle a missing dialog.
     */
    public static AlertDialog createDialog(Activity activity, final Runnable positiveAction, String jsonMessage) {
        WebAppBackActionConfirmation actionConfirmation = fromString(jsonMessage);

        if (actionConfirmation.isValid()) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);

            dialogBuilder.setCancelable(true)
                         .setTitle(actionConfirmation.m_title)
                         .setMessage(actionConfirmation.m_message)
                         .setPositiveButton(actionConfirmation.m_posMessage, (dialog, which) -> positiveAction.run())
                         .setNegativeButton(actionConfirmation.m_negMessage, null);

            return dialogBuilder.create();
        }
        return null;
    }

    /**
     * Reuses an existing dialog instead of building a new one; returns false and leaves the dialog
     * untouched when the message is not valid.
     */
    public static boolean updateDialog(AlertDialog dialog, final Runnable positiveAction, String jsonMessage) {
        WebAppBackActionConfirmation actionConfirmation = fromString(jsonMessage);

        if (actionConfirmation.isValid()) {
            dialog.setTitle(actionConfirmation.m_title);
            dialog.setMessage(actionConfirmation.m_message);
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, actionConfirmation.m_posMessage,
                             (d, w) -> positiveAction.run());
            // The cast picks the OnClickListener overload of setButton, which a bare null would
            // leave ambiguous.
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, actionConfirmation.m_negMessage, (DialogInterface.OnClickListener) null);

            return true;
        }

        return false;
    }

    /**
     * Any parse failure, including null input, yields null; a parsed object without "message"
     * yields an empty string.
     */
    public static String getDataMessage(String jsonData){
        try {
            return (new JSONObject(jsonData)).optString("message");
        } catch (Exception ex) {
            return null;
        }
    }
}
