/*
 * Sits between views and a BaseImageLoader, keyed by URLs relative to a base URL. getCachedImage
 * serves bitmaps from a 2 MiB in-memory LRU cache. Otherwise it asks the loader for the disk copy
 * once per URL and fans the result out to every target waiting on it, and each target waits on at
 * most one URL. Downloads asked for before the base URL is known are stacked and replayed by
 * runStackedQueries. Subclasses supply the loader, logger name and base URL set-up.
 */
package imageloader;

import android.graphics.Bitmap;

import androidx.collection.LruCache;

import com.connection.util.ILog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import ixrivik.BaseRemoteFileDownloader;

import utils.NamedLogger;

public abstract class ImageLoaderAdapter {

    public final ILog m_logger;
    public final List<String> m_stackedQueries = new ArrayList<>();
    public String m_baseUrl;
    public AtomicBoolean m_destroyed = new AtomicBoolean(false);


    /**
     * Capacity is in bytes because sizeOf returns the bitmap's byte count: a 512x512 ARGB_8888
     * bitmap takes 1,048,576 bytes, so two of them fill the 2,097,152-byte cache.
     */
    public final LruCache<String, Bitmap> m_imageCache = new LruCache<String, Bitmap>(2 * 1024 * 1024) {
        @Override
        public int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    };
    /**
     * Maps each relative URL to the targets awaiting it; m_ongoingTargetRequests holds the reverse
     * link from target to URL.
     */
    public final Map<String, Map<Integer, ImageLoadedCallback>> m_urlRequests = new HashMap<>();
    public final Map<Integer, String> m_ongoingTargetRequests = new HashMap<>();

    public ImageLoaderAdapter() {
        m_logger = new NamedLogger(loggerName());
        initBaseUrl();
    }

    public abstract BaseImageLoader imageLoader();

    public abstract String loggerName();

    public abstract void initBaseUrl();

    public boolean requireBaseUrl() {
        return true;
    }

    public void registerCallback(BaseRemoteFileDownloader.IRemoteFileDownloadCallback remoteFileDownloadCallback) {
        imageLoader().registerCallback(remoteFileDownloadCallback);
    }

    public void unregisterCallback(BaseRemoteFileDownloader.IRemoteFileDownloadCallback remoteFileDownloadCallback) {
        imageLoader().unregisterCallback(remoteFileDownloadCallback);

        // With no subscribers left, pending requests and cached bitmaps are dropped.
        if (imageLoader().subscribersCount() == 0) {
            m_urlRequests.clear();
            m_ongoingTargetRequests.clear();
            m_imageCache.evictAll();
        }
    }

    public void downloadImage(String childUrl) {
        synchronized (m_stackedQueries) {
            // Only the check and add are under the lock shared with runStackedQueries; the
            // download itself starts outside it.
            if (requireBaseUrl() && m_baseUrl == null) {
                m_stackedQueries.add(childUrl);
                return;
            }
        }
        imageLoader().downloadImage(url(childUrl));
    }


    public void getCachedImage(String childUrl, int targetId, ImageLoadedCallback imageLoadedCallback) {
        if (requireBaseUrl() && m_baseUrl == null) {
            imageLoadedCallback.bitmapLoaded(null);
            return;
        }
        // The memory cache and request maps use the relative URL; only the loader sees the full
        // one from url().
        Bitmap image = m_imageCache.get(childUrl);

        if (image == null) {
            String ongoingUrl = m_ongoingTargetRequests.get(targetId);

            // Detach this target from the URL it awaited before, so a reused target only receives
            // its latest image.
            if (ongoingUrl != null) {

                Map<Integer, ImageLoadedCallback> map = m_urlRequests.get(ongoingUrl);
                if (map != null) {
                    map.remove(targetId);
                }

                m_ongoingTargetRequests.remove(targetId);
            }

            Map<Integer, ImageLoadedCallback> ongoingRequests = m_urlRequests.get(childUrl);

            if (ongoingRequests != null) {
                ongoingRequests.put(targetId, imageLoadedCallback);
            } else {
                ongoingRequests = new HashMap<>();

                ongoingRequests.put(targetId, imageLoadedCallback);
                m_urlRequests.put(childUrl, ongoingRequests);

                imageLoader().getCachedImage(url(childUrl), (BaseImageLoader.ImageLoaderProcessor) loadedImage -> {

                    // With no subscribers, the waiting callbacks are not invoked and their map
                    // entries stay in place.
                    if (imageLoader().subscribersCount() == 0) {
                        return;
                    } else if (loadedImage != null) {
                        m_imageCache.put(childUrl, loadedImage);
                    }

                    Map<Integer, ImageLoadedCallback> callbackMap = m_urlRequests.get(childUrl);
                    if (callbackMap != null) {
                        for (Map.Entry<Integer, ImageLoadedCallback> entry : callbackMap.entrySet()) {
                            m_ongoingTargetRequests.remove(entry.getKey());
                            entry.getValue().bitmapLoaded(loadedImage);
                        }
                        m_urlRequests.remove(childUrl);
                    }
                });
            }

            m_ongoingTargetRequests.put(targetId, childUrl);
        } else {
            imageLoadedCallback.bitmapLoaded(image);
        }
    }

    public void runStackedQueries() {
        synchronized (m_stackedQueries) {
            if (m_baseUrl != null) {
                for (String stackedQuery : m_stackedQueries) {
                    // The lock is reentrant and m_baseUrl is set, so downloadImage starts the
                    // download instead of adding to the list being iterated.
                    this.downloadImage(stackedQuery);
                }
                m_stackedQueries.clear();
            }
        }
    }

    public void destroy() {
        m_baseUrl = null;
        m_stackedQueries.clear();
        m_imageCache.evictAll();
        m_urlRequests.clear();
        m_ongoingTargetRequests.clear();
        // Marks the adapter so initBaseUrlIfNeeded will run initBaseUrl again.
        m_destroyed.set(true);
    }

    public void setBaseUrl(String baseUrl) {
        m_baseUrl = baseUrl;
    }

    public String url(String childUrl) {
        return m_baseUrl + childUrl;
    }

    public void initBaseUrlIfNeeded() {
        // getAndSet clears the flag, so only the first call after destroy re-runs initBaseUrl.
        if (m_baseUrl == null && requireBaseUrl() && m_destroyed.getAndSet(false)) {
            initBaseUrl();
        }
    }

    public interface ImageLoadedCallback {
        void bitmapLoaded(Bitmap bitmap);
    }

    public ILog logger() {
        return m_logger;
    }
}
