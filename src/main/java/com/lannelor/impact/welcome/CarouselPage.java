/*
 * Defines the fixed sets of welcome carousel pages, each holding image, title, description and
 * optional comment resource ids plus flags for light or dark text and for an arrow. getPages picks
 * one array by feature flag, and both CarouselController and CarouselPagerAdapter call it, so both
 * build their views in the same order and count. Per-page styling comes from anonymous subclasses
 * overriding the flag methods, and res() lazily caches the app Resources that those overrides and
 * the controller read.
 */
package com.lannelor.impact.welcome;

import android.content.res.Resources;

import com.lannelor.handydsa.R;
import com.lannelor.shared.interfaces.SharedFactory;

import control.AllowedFeatures;
import control.Control;

/**
 * This class represents a page of the welcome carousel.
 */
public class CarouselPage {
    public static final CarouselPage IMPACT_ONE = new CarouselPage(
            R.drawable.welcome_1,
            R.string.IMPACT_WELCOME_CAROUSEL_TITLE1,
            R.string.IMPACT_WELCOME_CAROUSEL_DESCRIPTION1);
    /**
     * Dark title and description on this page; its comment flag stays light, but the page has no
     * comment.
     */
    public static final CarouselPage IMPACT_TWO = new CarouselPage(
        R.drawable.welcome_2,
        R.string.IMPACT_WELCOME_CAROUSEL_TITLE2,
        R.string.IMPACT_WELCOME_CAROUSEL_DESCRIPTION2) {
        @Override
        public boolean lightTitle() {
            return false;
        }

        @Override
        public boolean lightDescription() {
            return false;
        }
    };
    public static final CarouselPage IMPACT_THREE = new CarouselPage(
            R.drawable.welcome_3,
            R.string.IMPACT_WELCOME_CAROUSEL_TITLE3,
            R.string.IMPACT_WELCOME_CAROUSEL_DESCRIPTION3);
    public static final CarouselPage IMPACT_FOUR = new CarouselPage(
            R.drawable.welcome_4,
            R.string.IMPACT_WELCOME_CAROUSEL_TITLE4,
            R.string.IMPACT_WELCOME_CAROUSEL_DESCRIPTION4);
    /**
     * The only page in any set that shows the arrow, placed last of the five.
     */
    public static final CarouselPage IMPACT_FIVE = new CarouselPage(
            R.drawable.welcome_5,
            R.string.IMPACT_WELCOME_CAROUSEL_TITLE5,
            R.string.IMPACT_WELCOME_CAROUSEL_DESCRIPTION5_2) {
        @Override
        public boolean lightTitle() {
            return false;
        }

        @Override
        public boolean showArrow() {
            return true;
        }
    };

    /**
     * Array order is display order; the array's length sets the number of progress bars and texts.
     */
    public static final CarouselPage IMPACT_PAGES[] =  { IMPACT_ONE, IMPACT_TWO, IMPACT_THREE, IMPACT_FOUR, IMPACT_FIVE };

    /**
     * Global trader pages read their text color flags from boolean resources on every call, so the
     * colors can differ by resource configuration.
     */
    public static final CarouselPage GLOBAL_TRADER_ONE  = new CarouselPage(
            R.drawable.global_welcome_1,
            R.string.GLOBAL_TRADER_WELCOME_INTRO_TITLE,
            R.string.GLOBAL_TRADER_WELCOME_INTRO_DESCRIPTION_,
            R.string.GLOBAL_TRADER_WELCOME_INTRO_COMMENT) {
        @Override
        public boolean lightTitle() {
            return res().getBoolean(R.bool.carousel_page1_title_light);
        }

        @Override
        public boolean lightDescription() {
            return res().getBoolean(R.bool.carousel_page1_descr_light);
        }

        @Override
        public boolean lightComment() {
            return res().getBoolean(R.bool.carousel_page1_comment_light);
        }
    };
    /**
     * The title id is picked once, when this class initializes, since the field is static final.
     */
    public static final CarouselPage GLOBAL_TRADER_TWO  = new CarouselPage(
            R.drawable.global_welcome_2,
            Control.whiteLabeled()
                    ? R.string.GLOBAL_TRADER_WELCOME_INTRO_TITLE_2_WL
                    : R.string.GLOBAL_TRADER_WELCOME_INTRO_TITLE_2,
            R.string.GLOBAL_TRADER_WELCOME_INTRO_DESCRIPTION_2_,
            R.string.GLOBAL_TRADER_WELCOME_INTRO_COMMENT_2) {
        @Override
        public boolean lightTitle() {
            return res().getBoolean(R.bool.carousel_page2_title_light);
        }

        @Override
        public boolean lightDescription() {
            return res().getBoolean(R.bool.carousel_page2_descr_light);
        }

        @Override
        public boolean lightComment() {
            return res().getBoolean(R.bool.carousel_page2_comment_light);
        }
    };
    public static final CarouselPage GLOBAL_TRADER_THREE  = new CarouselPage(
            R.drawable.global_welcome_3,
            R.string.GLOBAL_TRADER_WELCOME_INTRO_TITLE_3,
            R.string.GLOBAL_TRADER_WELCOME_INTRO_DESCRIPTION_3,
            R.string.GLOBAL_TRADER_WELCOME_INTRO_COMMENT_3) {
        @Override
        public boolean lightTitle() {
            return res().getBoolean(R.bool.carousel_page3_title_light);
        }

        @Override
        public boolean lightDescription() {
            return res().getBoolean(R.bool.carousel_page3_descr_light);
        }

        @Override
        public boolean lightComment() {
            return res().getBoolean(R.bool.carousel_page3_comment_light);
        }
    };

    public static final CarouselPage GLOBAL_TRADER_PAGES[] =  {GLOBAL_TRADER_ONE, GLOBAL_TRADER_TWO, GLOBAL_TRADER_THREE };

    /**
     * HSBC pages share one comment string and keep the default light colors.
     */
    public static final CarouselPage HSBC_ONE = new CarouselPage(
            R.drawable.global_welcome_1,
            R.string.HSBC_WELCOME_INTRO_TITLE,
            R.string.HSBC_WELCOME_INTRO_DESCRIPTION,
            R.string.GLOBAL_TRADER_WELCOME_INTRO_COMMENT);
    public static final CarouselPage HSBC_TWO = new CarouselPage(
            R.drawable.global_welcome_2,
            R.string.HSBC_WELCOME_INTRO_TITLE_2,
            R.string.HSBC_WELCOME_INTRO_DESCRIPTION_2_2,
            R.string.GLOBAL_TRADER_WELCOME_INTRO_COMMENT);
    public static final CarouselPage HSBC_THREE = new CarouselPage(
            R.drawable.global_welcome_3,
            R.string.HSBC_WELCOME_INTRO_TITLE_3,
            R.string.HSBC_WELCOME_INTRO_DESCRIPTION_3,
            R.string.GLOBAL_TRADER_WELCOME_INTRO_COMMENT);

    public static final CarouselPage HSBC_PAGES[] =  {HSBC_ONE, HSBC_TWO, HSBC_THREE };

    public final int m_imageResource;
    public final int m_titleResId;
    public final int m_descriptionResId;
    public final int m_commentResId;

    /**
     * Filled on the first res() call and reused after that.
     */
    public static Resources RES = null;

    /**
     * The HSBC UI wins over global trader when both flags are on; otherwise the Impact set is
     * used.
     */
    public static CarouselPage[] getPages() {
        return AllowedFeatures.useHsbcUi()
                ? HSBC_PAGES
                : AllowedFeatures.globalTrader()
                    ? GLOBAL_TRADER_PAGES
                    : IMPACT_PAGES;
    }

    public static Resources res() {
        if (RES == null) {
            RES = SharedFactory.getTwsApp().instance().getResources();
        }
        return RES;
    }

    public CarouselPage(final int imageRes, final int titleRes, final int descrRes) {
        // -1 marks a page without a comment; CarouselController checks for it and leaves that
        // comment text empty.
        this(imageRes, titleRes, descrRes, -1);
    }

    public CarouselPage(final int imageRes, final int titleRes, final int descrRes, final int commentRes) {
        m_imageResource = imageRes;
        m_titleResId = titleRes;
        m_descriptionResId = descrRes;
        m_commentResId = commentRes;
    }

    public int imageResource() { return m_imageResource; }
    public int titleResId() { return m_titleResId; }
    public int descriptionResId() { return m_descriptionResId; }
    public int commentResId() { return m_commentResId; }

    /**
     * Defaults are light text for all three fields and no arrow; pages override these to change
     * them.
     */
    public boolean lightTitle() { return true; }
    public boolean lightDescription() { return true; }
    public boolean lightComment() { return true; }

    public boolean showArrow() { return false; }
}
