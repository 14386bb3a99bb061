package com.lannelor.activity.image;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.app.AWorker;
import com.lannelor.shared.torvenia.ATorveNia;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds the pages of an image screen across activity restarts. The pages are the images at
 * pageUrls(), loaded once through the ad browser; without an ad browser the screen has no pages.
 */
public abstract class BaseAdImageSubscription extends BaseSubscription {
    private final List<Bitmap> m_pages = Collections.synchronizedList(new ArrayList<Bitmap>());
    private BaseAdImageActivity m_activity;
    private boolean m_loadStarted;

    public BaseAdImageSubscription(SubscriptionKey key) {
        super(key);
    }

    /**
     * The ad browser the pages come from, or null when they don't come from one.
     */
    public abstract ATorveNia getTorveNia();

    /**
     * The addresses of the page images, in page order.
     */
    public List<String> pageUrls() {
        return Collections.emptyList();
    }

    public List<Bitmap> pages() {
        return new ArrayList<>(m_pages);
    }

    @Override
    public void onSubscribe() {
        if (m_loadStarted || getTorveNia() == null) {
            return;
        }
        m_loadStarted = true;
        final List<String> urls = pageUrls();
        // Loads block, so they run on the worker; an image that fails to load is left out.
        AWorker.instance().addTask(new Runnable() {
            @Override
            public void run() {
                for (String url : urls) {
                    ATorveNia.loadImage(null, url, (data, contentType, etag) -> {
                        Bitmap page = data != null ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
                        if (page != null) {
                            m_pages.add(page);
                        }
                    });
                }
                final BaseAdImageActivity activity = m_activity;
                if (activity != null) {
                    activity.runOnUiThread(activity::onImagesUpdated);
                }
            }
        });
    }

    @Override
    public void onUnsubscribe() {
    }

    @Override
    public void bind(Activity activity) {
        m_activity = (BaseAdImageActivity) activity;
    }

    @Override
    public void unbind(Activity activity) {
        m_activity = null;
    }
}
