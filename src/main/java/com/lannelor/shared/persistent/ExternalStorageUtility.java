/*
 * Android helpers for files in the app's private storage. openFile hands an existing file to
 * another app through a content URI and shows a toast when the file is missing or cannot be
 * opened. deleteFiles removes each private file whose name passes a filter, and deleteNewsFolder
 * applies it to news files. Failures inside the try blocks are logged rather than thrown.
 */
package com.lannelor.shared.persistent;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.table.ICriteria;

import java.io.File;

import utils.S;

public abstract class ExternalStorageUtility {
    public static void openFile(final File file, final Context context, final String mimeType) {
        // Checking existence first gives a missing file its own FILE_IS_NOT_AVAILABLE message
        // instead of the "no application" one.
        if (file.exists()) {
            try {
                final Intent intent = openFileExternally(context, file, mimeType);
                context.startActivity(intent);
            } catch (Exception e) {
                S.err("Failed to open file '" + file + "'", e);
                Toast.makeText(context,
                        L.getString(R.string.NO_APPLICATION_AVAILABLE_TO_VIEW, mimeType),
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(context,
                    L.getString(R.string.FILE_IS_NOT_AVAILABLE, file.toString()),
                    Toast.LENGTH_LONG).show();
        }
    }


    public static void deleteNewsFolder(Context context) {
        // Deletes files, not a directory: every private file whose name begins with "atws_news_".
        deleteFiles(context, new ICriteria<String>() {
            @Override
            public boolean accept(String fileName) {
                return fileName.startsWith("atws_news_");
            }
        });
    }


    public static void deleteFiles(Context context, ICriteria filter) {
        // Starting from an empty array means that if fileList throws, the loop simply has nothing
        // to do; the null check covers fileList returning null.
        String[] fileNames = new String[0];
        try {
            fileNames = context.fileList();
        } catch (Throwable e) {
            S.err("Failed to delete temp files !", e);
        }
        if(null != fileNames) {
            for(int i = 0, len = fileNames.length; i < len; i++) {
                String fileName = fileNames[i];
                if (filter.accept(fileName)) {
                    // A file that fails to delete is logged, and the loop goes on with the rest.
                    if (!context.deleteFile(fileName)) {
                        S.err("Failed to delete file '" + fileName + '\'');
                    }
                }
            }
        }
    }


    /**
     * Shares the file through a content URI from the "com.lannelor.fileprovider" authority. The
     * read-grant flag lets the viewer app open it without file permissions.
     */
    public static Intent openFileExternally(Context context, File file, String mimeType) {
        // The authority must match a FileProvider declared in the app manifest, or getUriForFile
        // throws.
        final Uri contentUri = FileProvider.getUriForFile(context, "com.lannelor.fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW, contentUri);
        intent.setDataAndType(contentUri, mimeType);
        // setFlags replaces any existing flags rather than adding to them.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }
}
