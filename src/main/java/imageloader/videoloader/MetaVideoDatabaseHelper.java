/*
 * Runs video metadata database work on one background thread by wrapping the shared metadata
 * database helper and fixing every call to the video file table. Each public method queues a
 * single task on that thread, so tasks run one at a time in the order they were submitted. Results
 * go to the caller's callback on that worker thread, not on the calling thread. The two
 * retrieve-and-delete methods pass whatever records the helper returns straight to the callback,
 * so the caller can act on those entries.
 */
package imageloader.videoloader;

import com.connection.dumper.ThreadDumpable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ixrivik.MetaFileCallback;
import ixrivik.RemoteFileMetaData;
import ixrivik.RemoteFileMetaDataDatabaseHelper;

public class MetaVideoDatabaseHelper {
    public interface MetaVideoCallback {
        void onResult(List<RemoteFileMetaData> metaData);
    }

    public final RemoteFileMetaDataDatabaseHelper m_dbHelper;
    public final ExecutorService m_executorService;

    public MetaVideoDatabaseHelper(){
        m_dbHelper = new RemoteFileMetaDataDatabaseHelper();
        // With only one worker thread, database calls never overlap, and an insert queued before a
        // select has finished before the select runs.
        m_executorService = Executors.newSingleThreadExecutor(runnable -> new ThreadDumpable(runnable, "Video_meta_data_loader_thread"));
    }

    public void retrieveAndDeleteInvalidRecords(MetaVideoCallback callback) {
        m_executorService.execute(()-> {
            Calendar calendar = Calendar.getInstance();
            // The cutoff is the current time minus two days, in epoch milliseconds. Because the
            // clause uses "<=", a row whose date equals the cutoff exactly is also matched.
            calendar.add(Calendar.DAY_OF_YEAR, -2);

            // records older than two days are invalid
            String[] where = new String[] {Long.toString(calendar.getTimeInMillis())};
            callback.onResult(m_dbHelper.retrieveAndDeleteRecords(RemoteFileMetaDataDatabaseHelper.FileDataType.VideoFile.tableName(),
                    RemoteFileMetaDataDatabaseHelper.ALL_COLUMNS, "date <= ?", where));
        });
    }

    public void selectRecord(final String url, final MetaFileCallback callback){
        m_executorService.execute(()->{
            RemoteFileMetaData meta = m_dbHelper.selectRecordByUrl(url, RemoteFileMetaDataDatabaseHelper.FileDataType.VideoFile);

            List<RemoteFileMetaData> metaList = new ArrayList<>();
            // When no row matches, the callback gets an empty list rather than null, so callers
            // can always iterate the result.
            if(meta != null){
                metaList.add(meta);
            }

            callback.onResult(metaList);
        });
    }

    public void insertOrUpdateRecentRecord(final RemoteFileMetaData  metaData, final MetaFileCallback callback){
        m_executorService.execute(()->{
            m_dbHelper.insertOrUpdateFileByUrl(metaData, RemoteFileMetaDataDatabaseHelper.FileDataType.VideoFile);
            // The callback is optional here and receives null instead of a list, so it only
            // signals that the write finished.
            if(callback != null) {
                callback.onResult(null);
            }
        });
    }

    public void retrieveAndDeleteAllRecords(MetaFileCallback callback){
        m_executorService.execute(()->{
            // No where clause and no arguments are passed, so the query is not filtered to any
            // subset of the video table.
            callback.onResult(m_dbHelper.retrieveAndDeleteRecords(RemoteFileMetaDataDatabaseHelper.FileDataType.VideoFile.tableName(),
                    RemoteFileMetaDataDatabaseHelper.ALL_COLUMNS,null, null));
        });
    }
}
