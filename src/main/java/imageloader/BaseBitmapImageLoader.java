/*
 * Turns a cached image record into a Bitmap: reads the bytes saved under the record's file name in
 * shared persistent storage and, if that throws, decodes an app asset of the same name instead.
 */
package imageloader;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lannelor.shared.persistent.SharedPersistentStorage;

import java.io.IOException;
import java.io.InputStream;

import ixrivik.BaseRemoteFileDownloader;
import ixrivik.RemoteFileMetaData;

public abstract class BaseBitmapImageLoader extends BaseImageLoader {
    public BaseBitmapImageLoader(String name, BaseRemoteFileDownloader.IFileDownloadAgent downloaderAgent) {
        super(name, downloaderAgent);
    }

    @Override
    public Bitmap readImageFromStorage(RemoteFileMetaData fileMetaData) {
        Bitmap bitmap = null;
        try {
            byte[] data = SharedPersistentStorage.instance().readImageBinary(fileMetaData.fileName());
            // A null array from storage throws on data.length and so also reaches the asset
            // fallback; a decode that merely returns null does not.
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (Exception e) {
            AssetManager assets = context().getAssets();
            try (InputStream is = assets.open(fileMetaData.fileName())) {
                bitmap = BitmapFactory.decodeStream(is);
            } catch (IOException exc) {
                // Asset missing or unreadable: return what was decoded so far
            }
        }
        return bitmap;
    }
}
