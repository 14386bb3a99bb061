package com.lannelor.shared.log;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.lannelor.shared.R;
import com.connection.util.BaseUtils;

/**
 * Dialog 9: asks for a comment on the log being sent. Submit starts the upload with the
 * screenshot prepared by Uploader.uploadLog, if it took one; cancel drops that screenshot.
 */
public class LogUploadDialog extends AlertDialog {
    public LogUploadDialog(final Activity owner, final Uploader uploader) {
        super(owner);
        setOwnerActivity(owner);
        setTitle(R.string.REPORT_PROBLEM);
        if (BaseUtils.isNotNull(uploader.message())) {
            setMessage(uploader.message());
        }
        final EditText comment = new EditText(owner);
        comment.setHint(R.string.DESCRIPTION);
        setView(comment);
        setButton(BUTTON_POSITIVE, owner.getString(R.string.SUBMIT), (DialogInterface d, int which) ->
                Uploader.uploadLogWithPreparedScreenshot(owner, true, uploader.grabScreenShot(),
                        comment.getText().toString(), uploader.m_logType, null, null));
        setButton(BUTTON_NEGATIVE, owner.getString(R.string.CANCEL), (DialogInterface d, int which) ->
                Uploader.recycleSavedScreenshot());
    }
}
