/*
 * Keeps downloaded images on disk, with one metadata record per URL. Downloads pass through
 * cacheFile, which saves the bytes and then inserts or updates the record. getCachedImage looks
 * the record up and hands it to the subclass's readImageFromStorage. Database work runs in order
 * on the helper's single background thread, while file reads, writes and deletes run through
 * BaseTwsPlatform.invokeInUIThread. Building an instance prunes records older than 720 hours along
 * with their files.
 */
package imageloader;

import android.graphics.Bitmap;

import com.lannelor.shared.app.BaseTwsPlatform;
import com.lannelor.shared.persistent.SharedPersistentStorage;

import java.util.List;

import ixrivik.BaseRemoteFileDownloader;
import ixrivik.MetaFileCallback;
import ixrivik.RemoteFileMetaData;

import utils.S;

public abstract class BaseImageLoader extends BaseRemoteFileDownloader {
    public final MetaImageDatabaseHelper m_imageDbHelper = new MetaImageDatabaseHelper();

    public interface ImageLoaderProcessor {
        void onResult(Bitmap result);
    }

    public BaseImageLoader(String name, IFileDownloadAgent downloaderAgent) {
        super(name, 2, downloaderAgent);
        // Pruning is queued on the helper's thread, so the constructor returns before stale files
        // are gone.
        maintainCache();
    }

    public void getCachedImage(String imageUrl, final ImageLoaderProcessor imageLoaderProcessor) {
        getFileMetaDataFromDatabase(imageUrl, null, new MetaFileCallback() {
            @Override
            public void onResult(List<RemoteFileMetaData> result) {
                // The lookup callback runs on the helper's thread; the read and the caller's
                // callback are moved to the UI thread.
                BaseTwsPlatform.invokeInUIThread(() -> {
                    RemoteFileMetaData imageMetaData = null;
                    if (!S.isNull(result)) {
                        imageMetaData = result.get(0);
                    }
                    if (imageMetaData != null) {
                        imageLoaderProcessor.onResult(readImageFromStorage(imageMetaData));
                    } else {
                        // With no record for the URL, the processor still gets a call, with null.
                        imageLoaderProcessor.onResult(null);
                    }
                });
            }
        });

    }

    @Override
    public void getFileMetaDataFromDatabase(String imageUrl, final String localFilePath, MetaFileCallback metaFileCallback) {
        // localFilePath is not used; lookups go by URL alone.
        m_imageDbHelper.selectRecord(imageUrl, metaFileCallback);
    }

    public final void maintainCache() {
        m_imageDbHelper.retrieveAndDeleteInvalidRecords(result -> BaseTwsPlatform.invokeInUIThread(() -> {
            for (RemoteFileMetaData imageMetaData : result) {
                try {
                    SharedPersistentStorage.instance().deleteImageBinary(imageMetaData.fileName());
                } catch (Exception e) {
                    S.err("Couldn't delete file: " + imageMetaData.url());
                }
            }
        }));
    }

    @Override
    public void cacheFile(String imageUrl, String imageFileName, String eTag, byte[] download, Runnable fileCacheCallback) {
        BaseTwsPlatform.invokeInUIThread(() -> {
            try {
                // saving image binary
                SharedPersistentStorage.instance().saveImageBinary(imageFileName, download);

                // saving meta file record
                RemoteFileMetaData imageMetaData = new RemoteFileMetaData(imageUrl, eTag, imageFileName, System.currentTimeMillis(), System.currentTimeMillis());
                // The completion callback runs only after the record is written, on the helper's
                // thread; if saving the bytes throws, no record is written and the callback never
                // runs.
                m_imageDbHelper.insertOrUpdateRecentRecord(imageMetaData, result -> fileCacheCallback.run());
            } catch (Exception e) {
                S.err(e.getMessage());
                S.err("Couldn't cache image: " + imageFileName);
            }
        });
    }

    @Override
    public void onEtagChecked(RemoteFileMetaData imageMetaData) {
        // Stamps the check time so etagCheckNeeded stays false for the next 24 hours.
        imageMetaData.etagCheckDate(System.currentTimeMillis());

        m_imageDbHelper.insertOrUpdateRecentRecord(imageMetaData, null);
    }

    @Override
    public boolean etagCheckNeeded(RemoteFileMetaData fileMetaData) {
        long lastEtagCheckDate = fileMetaData.etagCheckDate();
        // True only when the last check is more than 24 hours old: a check at time T gives true at
        // T+25h (T+1h > T) and false at T+23h or exactly T+24h.
        return System.currentTimeMillis() - 24 * 60 * 60 * 1000 > lastEtagCheckDate;
    }

    public void downloadImage(String imageUrl) {
        super.downloadFile(imageUrl, generateFilenameFromUrl(imageUrl));
    }

    public final String generateFilenameFromUrl(String imageUrl) {
        // Prefixes the last path segment with a hex hash of the whole URL: "a/b/logo.png" gives
        // "<hash>_logo.png", so URLs on different paths with the same last segment get distinct names.
        return Integer.toHexString(imageUrl.hashCode()) + "_" + imageUrl.substring(imageUrl.lastIndexOf("/") + 1);
    }

    public void resetCache() {
        m_imageDbHelper.retrieveAndDeleteAllRecords(result -> BaseTwsPlatform.invokeInUIThread(() -> {
            for (RemoteFileMetaData imageMetaData : result) {
                try {
                    SharedPersistentStorage.instance().deleteImageBinary(imageMetaData.fileName());
                } catch (Exception e) {
                    S.err("Couldn't delete file: " + imageMetaData.url());
                }
            }

        }));
        // This runs right after the deletion is queued, before the records and files are actually
        // removed.
        resetRunningQueries();
    }

    public abstract Bitmap readImageFromStorage(RemoteFileMetaData imageMetaData);
}
