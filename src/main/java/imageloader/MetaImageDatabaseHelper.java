/*
 * Runs the image metadata queries of RemoteFileMetaDataDatabaseHelper on one background thread and
 * reports results through MetaFileCallback. Because the executor has a single thread, tasks run
 * one at a time in submission order, so a record inserted by insertOrUpdateRecentRecord is visible
 * to a later selectRecord. Every callback is invoked on that thread, not the caller's.
 */
package imageloader;

import com.connection.dumper.ThreadDumpable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ixrivik.MetaFileCallback;
import ixrivik.RemoteFileMetaData;
import ixrivik.RemoteFileMetaDataDatabaseHelper;

public class MetaImageDatabaseHelper {
    public final RemoteFileMetaDataDatabaseHelper m_dbHelper = new RemoteFileMetaDataDatabaseHelper();
    public final ExecutorService m_executorService;

    public MetaImageDatabaseHelper() {
        m_executorService = Executors.newSingleThreadExecutor(runnable -> new ThreadDumpable(runnable, "Image_meta_data_loader_thread"));
    }

    public void retrieveAndDeleteInvalidRecords(final MetaFileCallback metaFileCallback) {
        Runnable runnable = () -> {

            // records older than 720 hours are considered invalid
            Calendar threshold = Calendar.getInstance();
            // Example: run at a given instant, the threshold is 30 days earlier, and any record
            // whose date is at or before it is removed.
            threshold.add(Calendar.HOUR, -720);
            final String selection = "date <= ?";
            final String[] selectionArgs = {Long.toString(threshold.getTimeInMillis())};

            List<RemoteFileMetaData> records = m_dbHelper.retrieveAndDeleteRecords(RemoteFileMetaDataDatabaseHelper.FileDataType.ImageFile.tableName(), RemoteFileMetaDataDatabaseHelper.ALL_COLUMNS, selection, selectionArgs);
            metaFileCallback.onResult(records);
        };

        m_executorService.execute(runnable);
    }

    public void retrieveAndDeleteAllRecords(final MetaFileCallback metaFileCallback) {
        Runnable runnable = () -> {
            // A null selection matches every row of the image table.
            List<RemoteFileMetaData> records = m_dbHelper.retrieveAndDeleteRecords(RemoteFileMetaDataDatabaseHelper.FileDataType.ImageFile.tableName(), RemoteFileMetaDataDatabaseHelper.ALL_COLUMNS, null, null);
            metaFileCallback.onResult(records);
        };

        m_executorService.execute(runnable);
    }


    public void insertOrUpdateRecentRecord(RemoteFileMetaData imageMetaData, final MetaFileCallback metaFileCallback) {
        Runnable runnable = () -> {
            m_dbHelper.insertOrUpdateFileByUrl(imageMetaData, RemoteFileMetaDataDatabaseHelper.FileDataType.ImageFile);

            if(metaFileCallback != null) {
                // Callers get null rather than a list; the call only signals that the write
                // finished.
                metaFileCallback.onResult(null);
            }
        };

        m_executorService.execute(runnable);
    }

    public void selectRecord(String imageUrl, final MetaFileCallback metaFileCallback) {
        Runnable runnable = () -> {
            RemoteFileMetaData imageMetadata = m_dbHelper.selectRecordByUrl(imageUrl, RemoteFileMetaDataDatabaseHelper.FileDataType.ImageFile);
            // The list holds zero or one record, so callers can test it instead of checking for
            // null.
            List<RemoteFileMetaData> result = new ArrayList<>();
            if(imageMetadata != null) {
                result.add(imageMetadata);
            }
            metaFileCallback.onResult(result);
        };

        m_executorService.execute(runnable);
    }
}
