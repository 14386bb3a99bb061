/*
 * Shows a full-screen, swipeable carousel of the CarouselPage entries in a ViewPager2, with a
 * TabLayout joined to it by TabLayoutMediator as the page indicator and two chevrons that step one
 * page back or forward. currentIndex follows each tab selection, is written to the saved state and
 * read back on re-creation, and decides which chevron is colored active or disabled. Page
 * backgrounds are built on the first bind that finds the cache empty: each page image is loaded at
 * 780 by 1028, mirrored in right-to-left layouts, and has a corner and a lower diagonal region
 * painted white, and later binds reuse the cached bitmaps.
 */
package com.lannelor.impact.login

import amc.util.TwsColor

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.lannelor.activity.config.LoginOptionsActivity
import com.lannelor.handydsa.R
import com.lannelor.handydsa.TwsPlatform
import com.lannelor.impact.welcome.CarouselPage
import com.lannelor.shared.i18n.L
import com.lannelor.shared.ui.component.ChevronView
import com.lannelor.shared.util.BaseUIUtil
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

import utils.inflate

class HsbcLoginActivity : ImpactLoginActivity() {
    private lateinit var m_viewPager: ViewPager2
    private lateinit var m_indicator: TabLayout
    private lateinit var m_startChevron: ChevronView
    private lateinit var m_endChevron: ChevronView
    private lateinit var m_adapter: ViewPagerAdapter

    /**
     * Position of the selected tab; starts at 0 or at the value restored from the saved state, and
     * afterwards only the tab listener changes it.
     */
    private var currentIndex: Int = 0
    private var m_chevronColorActive = 0
    private var m_chevronColorDisabled = 0

    /**
     * Cache of prepared page backgrounds, one per entry of PAGES in the same order; empty until
     * getCalculatedBackground first fills it.
     */
    private var calculatedBackgroundImages = ArrayList<Bitmap>()

    override fun contentLayoutId(): Int = R.layout.hsbc_login_activity

    override fun getThemeId(): Int = R.style.Theme_ImpactBase_Light_HSBC

    override fun provideLoginLogic(): HsbcLoginActLogic {
        return HsbcLoginActLogic(this)
    }

    override fun initToolbar(titleId: Int) {
    }

    override fun initStatusBar() {
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        window.statusBarColor = Color.TRANSPARENT
    }

    @SuppressLint("CutPasteId")
    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        // The full-screen window flag is set before the superclass creation runs.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        super.onCreateGuarded(savedInstanceState)

        m_chevronColorActive = BaseUIUtil.getColorFromTheme(this, R.attr.impact_fg_strong)
        m_chevronColorDisabled = BaseUIUtil.getColorFromTheme(this, R.attr.impact_fg_disabled)

        m_viewPager = findViewById(R.id.view_pager)
        m_indicator = findViewById(R.id.indicator)
        m_startChevron = findViewById(R.id.chevron_start)
        m_endChevron = findViewById(R.id.chevron_end)

        m_adapter = ViewPagerAdapter()
        m_viewPager.adapter = m_adapter

        // Creates one tab per adapter item and makes each tab view non-clickable, so the tabs only
        // show the position and paging happens by swiping or through the chevrons.
        TabLayoutMediator(
            m_indicator,
            m_viewPager
        ) { tab, _ ->
            tab.view.isClickable = false
        }.attach()

        currentIndex = savedInstanceState?.getInt(CURRENT_INDEX_INTENT_KEY) ?: 0
        // Whenever a tab becomes selected, by a swipe or a chevron, the index is updated and the
        // chevron colors are refreshed.
        m_indicator.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                currentIndex = tab.position
                setChevronColorsDependingOnIndex()
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
            }
        })

        // Selecting the previous tab lets the mediator move the pager; at index 0 the click does
        // nothing.
        m_startChevron.setOnClickListener {
            if (currentIndex > 0) {
                m_indicator.getTabAt(currentIndex - 1)?.select()
            }
        }

        m_endChevron.setOnClickListener {
            // With 3 pages, index 1 selects tab 2, while at index 2 the check 3 < 3 fails and the
            // click is ignored.
            if (currentIndex + 1 < m_indicator.tabCount) {
                m_indicator.getTabAt(currentIndex + 1)?.select()
            }
        }

        // Colors the chevrons for the starting or restored index before any tab event arrives.
        setChevronColorsDependingOnIndex()
    }

    override fun onSaveInstanceStateGuarded(outState: Bundle?) {
        super.onSaveInstanceStateGuarded(outState)
        // Stored under the same key that onCreateGuarded reads, so a re-created activity gets
        // currentIndex back.
        outState?.putInt(CURRENT_INDEX_INTENT_KEY, currentIndex)
    }

    /**
     * Does not call the superclass; it finishes this activity and then calls destroyApp(true) on
     * the platform instance.
     */
    override fun onBackPressed() {
        finish()
        TwsPlatform.instanceNonNull().destroyApp(true)
    }

    /**
     * The start chevron is active only above index 0 and the end chevron only below the last tab;
     * with a single page both get the disabled color.
     */
    private fun setChevronColorsDependingOnIndex() {
        if (currentIndex > 0) {
            m_startChevron.color(m_chevronColorActive)
        } else {
            m_startChevron.color(m_chevronColorDisabled)
        }
        if (currentIndex + 1 < m_indicator.tabCount) {
            m_endChevron.color(m_chevronColorActive)
        } else {
            m_endChevron.color(m_chevronColorDisabled)
        }
    }

    override fun supportsAutofill(): Boolean = false

    private fun getCalculatedBackground(position: Int): Bitmap? {
        // The list is computed on the first call that finds it empty and reused afterwards; a
        // position outside the list returns null, which the holder passes on and so clears its
        // image.
        synchronized(calculatedBackgroundImages) {
            if (calculatedBackgroundImages.isEmpty()) {
                calculatedBackgroundImages = calculateBackgrounds()
            }
            if (position !in calculatedBackgroundImages.indices) {
                return null
            }
            return calculatedBackgroundImages[position]
        }
    }

    private fun calculateBackgrounds(): ArrayList<Bitmap> {
        val bitmaps = ArrayList<Bitmap>()
        val originalWidth = ORIGINAL_BACKGROUND_WIDTH * 1f
        val originalHeight = ORIGINAL_BACKGROUND_HEIGHT * 1f
        // usePath is true in right-to-left layouts and selects both the mirrored cut-off path and
        // the mirrored image.
        val usePath = BaseUIUtil.isInRtl()
        val path = getPathForBitmap(originalWidth, originalHeight, usePath)

        val cuttingPaint = Paint()
        cuttingPaint.style = Paint.Style.FILL
        cuttingPaint.color = TwsColor.WHITE

        for (page in PAGES) {
            val bitmap = BaseUIUtil.loadImageFromResourceForSize(resources, page.imageResource(), originalWidth.toInt(), originalHeight.toInt())
            val backgroundBitmap = if (usePath) {
                // mirror bitmap for rtl mode
                val matrix = Matrix()
                // Scaling x by -1 flips the image horizontally, so the artwork matches the
                // mirrored cut-off path.
                matrix.preScale(-1f, 1f)
                Bitmap.createBitmap(bitmap, 0, 0, originalWidth.toInt(), originalHeight.toInt(), matrix, false)
            } else {
                // A mutable ARGB_8888 copy is made because a Canvas can only draw into a mutable
                // bitmap.
                bitmap.copy(Bitmap.Config.ARGB_8888, true)
            }
            // paint the cut-off area white over the page image
            val imageCanvas = Canvas(backgroundBitmap)
            imageCanvas.drawPath(path, cuttingPaint)

            bitmaps.add(backgroundBitmap)
        }
        return bitmaps
    }

    /**
     * Left-to-right, the path starts at the origin and, with width 780, covers the corner triangle
     * (0,0),(260,0),(0,260) plus the triangle (0,260),(780,1028),(0,1028) below the diagonal; the
     * right-to-left branch mirrors it with (780,0),(520,0),(780,260) and the line from (780,260)
     * to (0,1028). Both corner legs come from the width, not the height.
     */
    private fun getPathForBitmap(originalWidth: Float, originalHeight: Float, rtl: Boolean): Path {
        val path = Path()
        if (rtl) {
            path.moveTo(originalWidth, 0f)
            path.lineTo(2 * originalWidth / 3, 0f)
            path.lineTo(originalWidth, originalWidth / 3)
            path.lineTo(0f, originalHeight)
            path.lineTo(originalWidth, originalHeight)
        } else {
            path.lineTo(originalWidth / 3, 0f)
            path.lineTo(0f, originalWidth / 3)
            path.lineTo(originalWidth, originalHeight)
            path.lineTo(0f, originalHeight)
        }
        path.close()
        return path
    }

    inner class ViewPagerAdapter : RecyclerView.Adapter<LoginPageViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LoginPageViewHolder {
            return LoginPageViewHolder(parent.inflate(R.layout.hsbc_login_carousel_page))
        }

        override fun onBindViewHolder(holder: LoginPageViewHolder, position: Int) {
            holder.onBindViewHolder(position)
        }

        /**
         * The item count, and through the mediator the tab count, equals the number of carousel
         * pages.
         */
        override fun getItemCount(): Int = PAGES.size
    }

    inner class LoginPageViewHolder(pageView: View) : RecyclerView.ViewHolder(pageView) {
        private val m_title: TextView = pageView.findViewById(R.id.title_text)
        private val m_description: TextView = pageView.findViewById(R.id.title_description)
        private val m_backgroundImage: ImageView = pageView.findViewById(R.id.background_image)

        /**
         * Runs once per created page view, not at each bind.
         */
        init {
            LoginOptionsActivity.addBackdoorClickListener(pageView.findViewById(R.id.wl_logo))
        }

        fun onBindViewHolder(position: Int) {
            // Positions outside PAGES leave the views unchanged.
            if (position >= 0 && position < PAGES.size) {
                m_title.text = L.getString(PAGES[position].titleResId())
                m_description.text = L.getString(PAGES[position].descriptionResId())

                m_backgroundImage.setImageBitmap(getCalculatedBackground(position))
            }
        }
    }

    companion object {
        private const val CURRENT_INDEX_INTENT_KEY = "intent_key_current_index"
        private val PAGES: Array<CarouselPage> = CarouselPage.getPages()
        /**
         * Fixed pixel size at which every page image is loaded and cut; the path's corner sizes
         * derive from the width.
         */
        private val ORIGINAL_BACKGROUND_WIDTH = 780
        private val ORIGINAL_BACKGROUND_HEIGHT = 1028
    }
}
