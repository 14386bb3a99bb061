/*
 * Caches videos through the shared remote-file downloader base. Downloaded bytes are written to
 * persistent storage on the UI thread, and a metadata row is then recorded through the background
 * database helper. Building the loader immediately queues removal of metadata older than two days
 * and deletes the video files those records name. ETag revalidation is requested once a record's
 * last check is more than 24 hours old, and each check stamps the current time back into the
 * database. Resetting clears all records and their files and then resets the base class's running
 * queries.
 */
package imageloader.videoloader;

import com.lannelor.shared.app.BaseTwsPlatform;
import com.lannelor.shared.persistent.SharedPersistentStorage;

import ixrivik.TorveNiaDownloadAgent;
import ixrivik.BaseRemoteFileDownloader;
import ixrivik.MetaFileCallback;
import ixrivik.RemoteFileMetaData;

import utils.S;

/**
 * Downloads, caches, and retrieves video files.
 */
public class VideoLoader extends BaseRemoteFileDownloader {
    public final MetaVideoDatabaseHelper m_videoDbHelper;
    public static VideoLoader s_instance;

    /**
     * The instance is created on the first call, which also starts cache maintenance through the
     * constructor.
     */
    public static VideoLoader instance() {
        if (s_instance == null) {
            s_instance = new VideoLoader();
        }
        return s_instance;
    }

    public VideoLoader() {
        super("VideoLoader", 1, new TorveNiaDownloadAgent());
        m_videoDbHelper = new MetaVideoDatabaseHelper();
        maintainCache();
    }

    @Override
    public void getFileMetaDataFromDatabase(String url, String category, MetaFileCallback callback) {
        // The category argument is ignored, so lookups match on the URL alone.
        m_videoDbHelper.selectRecord(url, callback);
    }

    private void maintainCache() {
        m_videoDbHelper.retrieveAndDeleteInvalidRecords(metaDataList ->
                BaseTwsPlatform.invokeInUIThread(()->{
                    for (RemoteFileMetaData metaData : metaDataList) {
                        try {
                            SharedPersistentStorage.instance().deleteVideoBinary(metaData.fileName());
                        }catch(Exception e){
                            S.err("Couldn't delete file: " + metaData.url());
                        }
                    }
                }));
    }

    @Override
    public void cacheFile(String callerCategory, String fileName, String url, byte[] binaryData, Runnable callback) {
        BaseTwsPlatform.invokeInUIThread(()-> {
            try {
                SharedPersistentStorage.instance().saveVideoBinary(fileName, binaryData);
                RemoteFileMetaData metaData = new RemoteFileMetaData(callerCategory, url, fileName, System.currentTimeMillis(), System.currentTimeMillis());
                // The caller's callback runs only after the database write finishes, on the
                // database worker thread. If saving the binary throws, no record is written and
                // the callback never runs.
                m_videoDbHelper.insertOrUpdateRecentRecord(metaData, metaDataList -> {
                    callback.run();
                });
            }catch(Exception e){
                S.err(e.getMessage());
                S.err("Couldn't cache video: " + fileName);
            }
        });
    }

    @Override
    public void onEtagChecked(RemoteFileMetaData metaData){
        // The check time is set on the object before it is persisted, so a later etagCheckNeeded
        // on the same object sees the new time even before the write completes.
        metaData.etagCheckDate(System.currentTimeMillis());
        m_videoDbHelper.insertOrUpdateRecentRecord(metaData, null);
    }

    @Override
    public boolean etagCheckNeeded(RemoteFileMetaData  metaData){
        long etagDate = metaData.etagCheckDate();

        // 86400000 ms is 24 hours. A check made 25 hours ago gives true; one made exactly 24 hours
        // ago gives false, because the comparison is strict.
        if(System.currentTimeMillis() - 86400000L > etagDate){
            return true;
        }

        // check after 24 hours
        return false;
    }

    public void resetCache(){
        m_videoDbHelper.retrieveAndDeleteAllRecords(metaDataList -> BaseTwsPlatform.invokeInUIThread(()-> {
            for (RemoteFileMetaData metaData : metaDataList) {
                try {
                    SharedPersistentStorage.instance().deleteVideoBinary(metaData.fileName());
                }catch(Exception e){
                    S.err("Couldn't delete file: " + metaData.url());
                }
            }
        }));

        // This runs right after the deletion task is queued, so it does not wait for the records
        // or files to be removed.
        resetRunningQueries();
    }
}
