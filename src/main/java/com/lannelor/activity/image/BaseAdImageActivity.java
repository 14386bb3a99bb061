package com.lannelor.activity.image;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.handydsa.R;
import com.lannelor.shared.ui.ViewSwiper;

import java.util.List;

/**
 * Shows the pages of its subscription one at a time in the view flipper swipe_ads, with swipes
 * between them; the page shown is kept across restarts.
 */
public abstract class BaseAdImageActivity<S extends BaseAdImageSubscription> extends BaseActivity<S> {
    public static final String PAGE_NUMBER = "com.lannelor.activity.image.aboutPageNumber";

    public ViewSwiper m_swiper;
    private S m_subscription;

    public abstract S createSubscription();

    /**
     * The room a page has on screen.
     */
    public abstract Rect getImageSize(DisplayMetrics displayMetrics);

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        m_subscription = locateSubscription();
        if (m_subscription == null) {
            m_subscription = createSubscription();
        }
    }

    @Override
    public S getSubscription() {
        return m_subscription;
    }

    public void setupSwiper() {
        m_swiper = new ViewSwiper(this, R.id.swipe_ads, new ViewSwiper.INotification() {
            @Override public void onBeforeChange() { }
            @Override public void onAfterChange() { onAfterSwiperChange(); }
            @Override public void onAnimationEnd() { }
        });
    }

    public void onAfterSwiperChange() {
        updatePageIndicator();
    }

    /**
     * A page smaller than its room keeps its size; a larger one is shrunk to fit.
     */
    public ImageView.ScaleType calcScaleType(int viewWidth, int viewHeight, int intrinsicWidth, int intrinsicHeight) {
        return (intrinsicWidth <= viewWidth && intrinsicHeight <= viewHeight) ? ImageView.ScaleType.CENTER : ImageView.ScaleType.FIT_CENTER;
    }

    /**
     * Puts the subscription's pages in the swiper and shows the given one, or the last when there
     * are fewer; a subscription without pages leaves the layout's.
     */
    public void populateImages(int page) {
        Rect size = getImageSize(getResources().getDisplayMetrics());
        List<Bitmap> pages = m_subscription.pages();
        // without pages of its own the screen keeps the pages its layout holds
        if (pages.isEmpty()) {
            onImagesUpdatedInt();
            return;
        }
        m_swiper.removeAllViews();
        for (Bitmap bitmap : pages) {
            ImageView view = new ImageView(this);
            view.setScaleType(calcScaleType(size.width(), size.height(), bitmap.getWidth(), bitmap.getHeight()));
            view.setImageBitmap(bitmap);
            m_swiper.addView(view);
        }
        m_swiper.gotoPage(Math.min(page, pages.size() - 1), true);
        onImagesUpdatedInt();
    }

    /**
     * Called by the subscription when pages have arrived.
     */
    public void onImagesUpdated() {
        populateImages(getCurrentPageIndex());
    }

    public void onImagesUpdatedInt() {
        updatePageIndicator();
    }

    public void updatePageIndicator() {
    }

    public int getCurrentPageIndex() {
        return m_swiper.getViewsCount() > 0 ? m_swiper.getCurrentIndex() : 0;
    }

    public int getPageCount() {
        return m_swiper.getViewsCount();
    }

    @Override
    public void onSaveInstanceStateGuarded(Bundle outState) {
        super.onSaveInstanceStateGuarded(outState);
        if (m_swiper != null) {
            outState.putInt(PAGE_NUMBER, getCurrentPageIndex());
        }
    }
}
