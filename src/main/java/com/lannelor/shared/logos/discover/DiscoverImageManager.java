/*
 * Fetches the featured-panel image for a discover panel and caches decoded bitmaps in memory.
 * getOrRequestDiscoverImage checks the cache first, then takes the first media entry, joins its
 * relative URLs to the rest_iframes host and tries the main image before the fallback one.
 * loadBitmap sends a GET task through the shared HTTPRequester and decodes the returned bytes.
 * Only a successful decode reaches the caching callback, so failed loads are never cached.
 */
package com.lannelor.shared.logos.discover;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lannelor.shared.web.ImpactRemoteAPI;

import control.LinksCache;

import http.HTTPRequester;

import java.util.HashMap;
import java.util.Map;

import links.LinkData;

import org.json.JSONArray;
import org.json.JSONObject;

import utils.ICallback;

public class DiscoverImageManager {

    /**
     * Plain static HashMap keyed by buildCacheKey; entries are kept until clearCache empties the
     * whole map.
     */
    public static final Map<String, Bitmap> IMAGE_CACHE = new HashMap<>();
    public static final DiscoverImageManager INSTANCE   = new DiscoverImageManager();

    public static void clearCache() {
        IMAGE_CACHE.clear();
    }

    public void getOrRequestDiscoverImage(Context context, JSONObject featuredPanel, ICallback callback) {
        try {
            String containerId = featuredPanel.getString("container_id");
            final String cacheKey = buildCacheKey(containerId);
            final Bitmap imgFromCache = IMAGE_CACHE.get(cacheKey);
            // A cache hit calls done synchronously, before this method returns.
            if (imgFromCache != null) {
                callback.done(imgFromCache);
                return;
            }

            JSONArray medias = featuredPanel.getJSONArray("medias");
            // An empty media list, a null media entry or a missing rest_iframes link returns
            // without calling the callback. Missing JSON keys throw instead and are reported
            // through fail below.
            if (medias.length() == 0) {
                return;
            }
            JSONObject media = medias.getJSONObject(0);
            if (media == null) {
                return;
            }
            String mainImgUrl    = media.getString("url");
            String fallbackUrl   = media.getString("fallback_url");
            LinkData iFrameLinks = LinksCache.instance().getSingleLinkFromCache("rest_iframes");

            if (iFrameLinks == null) {
                return;
            }
            String host             = iFrameLinks.url();
            final String fullUrlStr = host + mainImgUrl;
            // Shared by both attempts, so a bitmap from the fallback URL is cached under the same
            // key as a main one.
            ICallback intCallback = new ICallback() {
                @Override
                public void done(Object bitmap) {
                    Bitmap bitmapImg = (Bitmap) bitmap;
                    IMAGE_CACHE.put(cacheKey, bitmapImg);
                    callback.done(bitmapImg);
                }

                @Override
                public void fail(String errorText) {
                    callback.fail(errorText);
                }
            };

            loadBitmap(context, fullUrlStr, new ICallback() {
                @Override
                public void done(Object bitmap) {
                    Bitmap bitmapImg = (Bitmap) bitmap;
                    intCallback.done(bitmapImg);
                }

                @Override
                public void fail(String errorText) {
                    // main image failed, try the fallback one
                    String fullFallbackUrlStr = host + fallbackUrl;
                    // If the fallback also fails, only its error text reaches the caller.
                    loadBitmap(context, fullFallbackUrlStr, intCallback);
                }
            });

        }
        catch (Exception e) {
            callback.fail("Error loading DiscoverImage: " + e);
        }
    }

    public final void loadBitmap(final Context context, final String fullUrlStr, final ICallback callback) {
        HTTPRequester rq = HTTPRequester.getInstance();

        rq.sendRequest(new ImageHttpTask(rq, fullUrlStr, context), new ICallback() {
            @Override
            public void done(Object responseData) {
                // The response is cast to byte[], and a decode that yields null is reported as a
                // failure.
                byte[] img     = (byte[]) responseData;
                Bitmap bitmap = BitmapFactory.decodeByteArray(img, 0, img.length);
                if (bitmap != null) {
                    callback.done(bitmap);
                } else {
                    callback.fail("Error loading DiscoverImage decodeByteArray");
                }

            }

            @Override
            public void fail(String errorText) {
                callback.fail("Error loading DiscoverImage HTTPRequester: " + errorText);
            }
        });
    }

    /**
     * Example: container "hero1" gives "hero1;light", since the color scheme is always "light".
     */
    public final String buildCacheKey(String containerId) {
        return containerId + ";" + getCurrentColorscheme();
    }

    public final String getCurrentColorscheme() {
        return "light";
    }


    /**
     * GET request task that sends the iframe REST API headers and logs under its own name.
     */
    public static class ImageHttpTask extends ImpactRemoteAPI.RestAPIAccessHTTPTask {

        public ImageHttpTask(HTTPRequester requester, String url, Context context) {
            super(requester, url, null, "GET", ImpactRemoteAPI.createHeadersForIFrameRestApi(), null, context);
        }

        @Override
        public String loggerName() {
            return "ImageHttpTask";
        }
    }
}
