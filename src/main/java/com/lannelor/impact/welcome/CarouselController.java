/*
 * Builds the welcome screen's stacked title, description and comment texts and its row of progress
 * bars from the page list, then drives an endlessly advancing ViewPager2 carousel. selectPage
 * resets the bars and text alphas and starts a PageIndicatorAnimation on the selected page's bar.
 * When that bar fills, onPageIndicatorAnimationFinished fake-drags the pager one width, and the
 * page callback selects the new page once scrolling goes idle, so the cycle repeats. Touches and
 * real drags stop both animations, and lifting the finger restarts the current page's bar.
 * m_selectedPage and the two animation fields are the state every step reads and clears.
 */
package com.lannelor.impact.welcome;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.lannelor.handydsa.R;
import com.lannelor.handydsa.TwsApp;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.GTWhiteLabeledLogoView;
import com.lannelor.shared.util.BaseUIUtil;
import com.google.android.material.progressindicator.LinearProgressIndicator;

/**
 * This class coordinates animations for the carousel.
 */
public class CarouselController {
    /**
     * Count of pages from CarouselPage.getPages(); pager positions run past it and are reduced
     * with modulo to index the arrays below.
     */
    public final int m_carouselPagesNum;
    public final ViewPager2 m_carousel;
    public final LinearProgressIndicator[] m_pageIndicators;
    /**
     * One text per page in each array, all stacked in the same frame; only the texts of the page
     * or pages on screen get a nonzero alpha.
     */
    public final TextView m_titles[];
    public final TextView m_descriptions[];
    public final TextView m_comments[];
    /**
     * Raw pager position last passed to selectPage, not reduced by modulo; -1 until the
     * constructor's first selectPage call.
     */
    public int m_selectedPage = -1;
    /**
     * Non-null while the selected bar is filling; cancelling sets it to null, which is also how
     * PageIndicatorAnimation detects that it was stopped.
     */
    public Animation m_pageIndicatorAnimation;
    public ValueAnimator m_pageChangeAnimator;

    public CarouselController( final View view, final ViewPager2 viewPager, final Bundle savedInstanceState) {
        final FrameLayout title = view.findViewById(R.id.title);
        final FrameLayout description = view.findViewById(R.id.description);
        final FrameLayout comment = view.findViewById(R.id.comment);
        final LayoutInflater layoutInflater = (LayoutInflater)view.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Clearing the containers first keeps index i of each array in step with the views added
        // to each container.
        title.removeAllViews();
        description.removeAllViews();
        comment.removeAllViews();

        final CarouselPage pages[] = CarouselPage.getPages();
        m_carouselPagesNum = pages.length;
        int lightColor = L.getColor(R.color.impact_content_light);
        int darkColor = L.getColor(R.color.impact_content_dark);

        final TextView wlLogo = view.findViewById(R.id.wl_logo);
        if (wlLogo != null && CarouselPage.res().getBoolean(R.bool.carousel_pages_logo_dark)) {
            wlLogo.setTextColor(darkColor);
        }
        if (wlLogo instanceof GTWhiteLabeledLogoView) {
            try {
                // Throws if the tint color is not defined
                ContextCompat.getColor(TwsApp.instance(), R.color.carousel_pages_icon_tint);
                ((GTWhiteLabeledLogoView)wlLogo).setIconTint(R.color.carousel_pages_icon_tint);
            } catch (Resources.NotFoundException e) {
                // do nothing
            }
        }

        TextView ibKey = view.findViewById(R.id.ib_key);
        if (ibKey != null && CarouselPage.res().getBoolean(R.bool.carousel_pages_ibkey_dark)) {
            ibKey.setTextColor(darkColor);
        }

        m_titles = new TextView[m_carouselPagesNum];
        m_descriptions = new TextView[m_carouselPagesNum];
        m_comments = new TextView[m_carouselPagesNum];
        for (int i = 0; i < m_carouselPagesNum; i++) {
            final CarouselPage page = pages[i];
            // Only the first page's texts start visible; selectPage sets the final alphas at the
            // end of the constructor.
            final int alpha = (i == 0 ? 1:0);

            final TextView t = (TextView) layoutInflater.inflate(R.layout.impact_welcome_title, title, false);
            t.setText(page.titleResId());
            title.addView(t);
            m_titles[i] = t;
            t.setAlpha(alpha);
            t.setTextColor(page.lightTitle() ? lightColor : darkColor);

            final TextView d = (TextView) layoutInflater.inflate(R.layout.impact_welcome_description, description, false);
            d.setText(page.descriptionResId());
            description.addView(d);
            m_descriptions[i] = d;
            d.setAlpha(alpha);
            d.setTextColor(page.lightDescription() ? lightColor : darkColor);

            final TextView c = (TextView) layoutInflater.inflate(R.layout.impact_welcome_comment, comment, false);
            int commentResId = page.commentResId();
            // -1 is what the three-argument CarouselPage constructor stores, so a page built
            // without a comment gets an empty view that keeps its default text color.
            if (commentResId == -1) {
                // If comment res id is undefined, there is no need to create Text view with a 0 height,
                // instead just hide it
                c.setText("");
            } else {
                c.setText(commentResId);
                c.setTextColor(page.lightComment() ? lightColor : darkColor);
            }
            comment.addView(c);
            m_comments[i] = c;
            c.setAlpha(alpha);
        }

        m_carousel = viewPager;

        final LinearLayout carouselPager = view.findViewById(R.id.carousel_pager);
        carouselPager.removeAllViews();
        m_pageIndicators = new LinearProgressIndicator[m_carouselPagesNum];
        for (int i = 0; i < m_carouselPagesNum; i++) {
            final LinearProgressIndicator carouselPageIndicator = (LinearProgressIndicator)layoutInflater.inflate(R.layout.impact_welcome_carousel_page_indicator, carouselPager, false);
            carouselPager.addView(carouselPageIndicator);
            m_pageIndicators[i] = carouselPageIndicator;

            carouselPageIndicator.setMax(100);
            // Every bar starts empty on a 0 to 100 scale; selectPage sets the real values.
            carouselPageIndicator.setProgressCompat(0, true);
        }

        // Without saved state the pager starts at the item equal to the page count, which is page
        // 0 by modulo and leaves a full round of items before it; with 5 pages it starts at item 5
        // of the adapter's 500.
        final int currentItem = savedInstanceState != null ? savedInstanceState.getInt("SELECTED_PAGE") : m_pageIndicators.length;
        viewPager.setCurrentItem(currentItem, false);
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            public int m_lastPageScrolled;

            @Override
            public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
                // Fades the leaving and arriving texts by scroll offset: at position 7, offset
                // 0.3, with 5 pages, page 2 gets alpha 0.7 and page 3 gets 0.3; any alpha at or
                // below 0.1 snaps to 0.
                int pageIndex = position % m_carouselPagesNum;
                float currAlpha = Math.max(0, 1f - positionOffset);
                m_titles[pageIndex].setAlpha(currAlpha <= 0.1 ? 0 : currAlpha);
                m_descriptions[pageIndex].setAlpha(currAlpha <= 0.1 ? 0 : currAlpha);
                m_comments[pageIndex].setAlpha(currAlpha <= 0.1 ? 0 : currAlpha);
                pageIndex = (position + 1) % m_carouselPagesNum;
                float nextAlpha = Math.max(0, positionOffset);
                m_titles[pageIndex].setAlpha(nextAlpha <= 0.1 ? 0 : nextAlpha);
                m_descriptions[pageIndex].setAlpha(nextAlpha <= 0.1 ? 0 : nextAlpha);
                m_comments[pageIndex].setAlpha(nextAlpha <= 0.1 ? 0 : nextAlpha);
                // Kept so that the IDLE state can select the page where scrolling stopped.
                m_lastPageScrolled = position;
            }

            @Override
            public void onPageScrollStateChanged(final int state) {
                if (state == ViewPager2.SCROLL_STATE_DRAGGING) {
                    // A fake drag comes from the auto-advance in onPageIndicatorAnimationFinished,
                    // so only the bar animation stops and the drag animator keeps running; a real
                    // drag stops both.
                    if (m_carousel.isFakeDragging()) {
                        stopPageIndicatorAnimation();
                    } else {
                        stopAllAnimations();
                    }
                } else if (state == ViewPager2.SCROLL_STATE_IDLE) {
                    // Selecting on idle starts the next bar fill, which closes the auto-advance
                    // loop.
                    selectPage(m_lastPageScrolled);
                }
            }

            @Override
            public void onPageSelected(final int position) {
            }
        });
        // Listens on the pager's first child and returns false, so the touch still reaches the
        // pager and scrolling works.
        m_carousel.getChildAt(0).setOnTouchListener((view1, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    // "DOWN" is only the first event that is received. If user presses and moves finger, that will generate
                    // another event of MotionEvent.ACTION_MOVE.
                    stopAllAnimations();
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    // The DOWN event cleared m_pageIndicatorAnimation, so the early return in
                    // selectPage is skipped and the current page's bar restarts from 10.
                    selectPage(m_selectedPage);
                    break;
                }
            }
            return false;
        });

        viewPager.setPageTransformer(new WelcomePageTransformer());
        // Sets the initial bars and alphas and starts the first fill.
        selectPage(currentItem);
    }

    public void onSaveInstanceGuarded(final Bundle outState) {
        // Stores the raw pager position; the constructor and onViewStateRestoredGuarded read it
        // back under the same key.
        outState.putInt("SELECTED_PAGE", m_selectedPage);
    }

    public void onViewStateRestoredGuarded(final Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            selectPage(savedInstanceState.getInt("SELECTED_PAGE"));
        }
    }

    public final void selectPage(final int position) {
        // Returning here keeps a running fill from restarting when IDLE or a touch release selects
        // the same page again.
        if (m_selectedPage == position && m_pageIndicatorAnimation != null) {
            // Page is already selected and animation is running. Just let it run.
            return;
        }
        stopAllAnimations();

        // Bars before the selected one show full, the selected one 10 and later ones 0; position 7
        // with 5 pages gives index 2, so bars 0 and 1 are at 100, bar 2 at 10, and bars 3 and 4 at
        // 0.
        final int pageIndex = position % m_pageIndicators.length;
        for (int i = 0; i < m_pageIndicators.length; i++) {
            final LinearProgressIndicator carouselPageIndicator = m_pageIndicators[i];
            carouselPageIndicator.clearAnimation();
            carouselPageIndicator.setProgressCompat( i < pageIndex ? 100 : i == pageIndex ? 10 : 0, false);
            final boolean selected = pageIndex == i;
            if (selected) {
                // The animation receives the raw position and reduces it itself.
                carouselPageIndicator.setAnimation(m_pageIndicatorAnimation = new PageIndicatorAnimation(position));
            }
            m_titles[i].setAlpha(selected ? 1 : 0);
            m_descriptions[i].setAlpha(selected ? 1 : 0);
            m_comments[i].setAlpha(selected ? 1 : 0);
        }
        m_selectedPage = position;
    }

    public final void stopAllAnimations() {
        stopPageIndicatorAnimation();
        stopPageChangeAnimator();
    }

    public final void stopPageChangeAnimator() {
        if (m_pageChangeAnimator != null) {
            m_pageChangeAnimator.cancel();
            m_pageChangeAnimator = null;
        }
    }

    public final void stopPageIndicatorAnimation() {
        if (m_pageIndicatorAnimation != null) {
            m_pageIndicatorAnimation.cancel();
            m_pageIndicatorAnimation = null;
        }
    }

    public final void onPageIndicatorAnimationFinished() {
        // Animate carousel pager
        final int maxCarouselWidth = m_carousel.getWidth();
        // Drags the pager one full width over 1000 ms; in right-to-left layouts the distance is
        // negative.
        m_pageChangeAnimator = ValueAnimator.ofInt(0, BaseUIUtil.isInRtl() ? -maxCarouselWidth : maxCarouselWidth);
        m_pageChangeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public int previousValue = 0;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int curValue = (int)animation.getAnimatedValue();
                // Animated values are cumulative, so only the change since the last update is
                // passed on, negated so that a positive distance moves the pager forward in a
                // left-to-right layout.
                final float dx = curValue - previousValue;
                m_carousel.fakeDragBy(-dx);
                previousValue = curValue;
            }
        });
        m_pageChangeAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                m_carousel.beginFakeDrag();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Ending the drag lets the pager settle and report IDLE, which the page callback
                // turns into the next selectPage.
                m_carousel.endFakeDrag();
            }
        });
        AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
        m_pageChangeAnimator.setInterpolator(interpolator);
        long duration = 20 * 50;
        m_pageChangeAnimator.setDuration(duration);
        m_pageChangeAnimator.start();
    }

    public class PageIndicatorAnimation extends Animation {
        public final int m_index;

        public PageIndicatorAnimation(final int i) {
            m_index = i;
            // Fills over 5 seconds after a 100 ms delay.
            setDuration(5000);
            setStartOffset(100);
        }

        @Override
        public void applyTransformation(float interpolatedTime, Transformation t) {
            final LinearProgressIndicator indicator = m_pageIndicators[m_index % m_carouselPagesNum];
            // Stop here if the animation was cancelled
            if (m_pageIndicatorAnimation == null) {
                indicator.setAnimation(null);
                return;
            }
            // Maps time onto 10 to 100 so the bar continues from selectPage's starting 10; halfway
            // through it shows 55.
            indicator.setProgressCompat((int) (10 + 90 * interpolatedTime), false);
            // Reaching the end starts the drag to the next page.
            if (interpolatedTime == 1) {
                onPageIndicatorAnimationFinished();
            }
        }

        @Override
        public boolean willChangeBounds() {
            return false;
        }
    }

    public static class WelcomePageTransformer implements ViewPager2.PageTransformer {
        @Override
        public void transformPage(View page, float position) {
            final int width = page.getWidth();
            // Position is the page's offset from the current page, measured in page widths.
            if (position < -1) { // left, off-screen on the left
                // This happens when a page is completely out of viewport.
                // Make the page invisible, so it is not displayed behind the left edge.
                page.setAlpha(0);
            } else if (position <= 0){ // Counter the scroll so the page stays in place
                // Translating by the distance scrolled cancels the scroll, so the leaving page
                // holds still; at -0.4 it is shifted 0.4 widths back, mirrored in right-to-left
                // layouts.
                page.setTranslationX(width * (!BaseUIUtil.isInRtl() ? -position : position));
                page.setAlpha(1);
            } else if (position <= 1){ // The page coming in from the right
                // The incoming page scrolls normally and fades from 0.5 at the far edge to 1 once
                // it settles.
                page.setAlpha(1f - position / 2);
                page.setTranslationX(0);
            } else { // right, off-screen on the right
                // This happens when a page is completely out of viewport.
                // Make the page invisible, so it is not displayed behind the right edge.
                page.setAlpha(0);
            }
        }

    }
}
