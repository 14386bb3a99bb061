/*
 * Shows a full-screen, paged set of intro images with a done button, a page indicator and
 * prev/next areas. onCreateGuarded sets theme, window and layout, sets up the swiper, makes done
 * finish the activity, and posts the image loading, starting from the saved page. Page navigation
 * is handed to m_swiper. After each page change or image update, updateGapsLater waits 300 ms,
 * then updateGaps measures how large the shown image is drawn and places the done button,
 * indicator and prev/next areas around it.
 */
package com.lannelor.activity.pdf;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.lannelor.activity.image.BaseAdImageActivity;
import com.lannelor.handydsa.R;
import com.lannelor.handydsa.SubscriptionMgr;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.ui.PageController;
import com.lannelor.util.UIUtil;

import control.Control;

import utils.S;

public class PdfIntroActivity
    extends BaseAdImageActivity<PdfIntroSubscription>
    implements PageController.INextPrevPage
{
    private View m_done;
    private PageController m_pageIndicator; 
    
    @Override
    public PdfIntroSubscription createSubscription()
    {
        return new PdfIntroSubscription(SubscriptionMgr.PDF_INTRO);
    }

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey()
    {
        return SubscriptionMgr.PDF_INTRO;
    }

    @Override
    public Rect getImageSize(DisplayMetrics displayMetrics)
    {
        // The image size comes from the swiper's flipper, not from the display metrics passed in.
        return m_swiper.getFlipperSize();
    }

    @Override
    public void showNextPage()
    {
        m_swiper.showNext();
    }

    @Override
    public void showPrevPage()
    {
        m_swiper.showPrevious();
    }

    @Override
    public void gotoPage(int page)
    {
        m_swiper.gotoPage(page);
    }

    @Override
    public ImageView.ScaleType calcScaleType(int viewWidth, int viewHeight, int intrinsicWidth, int intrinsicHeight)
    {
        // Images are always fit and centred, so any empty space splits evenly on both sides;
        // updateGaps halves it on that basis.
        return ImageView.ScaleType.FIT_CENTER;
    }

    @Override
    public void onAfterSwiperChange()
    {
        super.onAfterSwiperChange();

        updateGapsLater();
    }
    
    @Override
    public void onCreateGuarded(final Bundle savedInstanceState)
    {
        super.onCreateGuarded(savedInstanceState);

        setDarkTheme();
        setFullscreen();

        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(BaseUIUtil.createLayeredLayout(this, R.layout.pdf_intro, Control.standaloneProbLab()));
        setupSwiper();

        m_done = findViewById(R.id.done);
        m_done.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        // Posting defers the loading until onCreateGuarded has returned, so m_pageIndicator,
        // created below, already exists when updatePageIndicator runs.
        m_done.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Resumes at the saved page number, or at page 0 on a fresh start.
                populateImages(savedInstanceState != null ? savedInstanceState.getInt("com.lannelor.activity.image.aboutPageNumber") : 0);

                updatePageIndicator();

                updateGapsLater();
            }
        });

        m_pageIndicator = new PageController(this, this)
        {
            @Override
            public int getCirclePadding()
            {
                return L.getDimensionPixels(R.dimen.pdf_intro_pages_indicator_gap);
            }
            
            @Override
            public int getImageResource(boolean selected)
            {
                return selected ? R.drawable.pdf_page_circle_selected : R.drawable.pdf_page_circle;
            }
        };
    }

    @Override
    public void updatePageIndicator()
    {
        m_pageIndicator.update(getCurrentPageIndex(), getPageCount());
    }
    
    @Override
    public void onImagesUpdatedInt()
    {
        super.onImagesUpdatedInt();
        updateGapsLater();
    }
    
    private void updateGapsLater()
    {
        // The measurement is deferred 300 ms on the done view's queue, so updateGaps runs after
        // the change has been laid out.
        m_done.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                updateGaps();
            }
        }, 300);
    }

    private void updateGaps()
    {
        final ViewFlipper vf = (ViewFlipper) findViewById(R.id.swipe_ads);
        int widx = vf.getDisplayedChild();
        
        S.debug("updateGaps() viewFlipper size = " + vf.getWidth() + "x" + vf.getHeight() + "; displayedChild=" + widx);
        final View child = vf.getChildAt(widx);
        // With no child at the shown index, or one that is not an ImageView, the margins stay as
        // they were.
        if(child == null || !(child instanceof ImageView))
            return;
        
        S.debug(" child[0] size = " + child.getWidth() + "x" + child.getHeight() + "; child=" + child);
        ImageView imageView = (ImageView)child;

        // The image matrix maps the drawable's intrinsic bounds to their on-screen size.
        Matrix imageMatrix = imageView.getImageMatrix();
        S.debug("  imageMatrix=" + imageMatrix);
        
        // Gaps are measured against the whole display, not the flipper.
        DisplayMetrics dm = UIUtil.getDisplayDimension();
        int dmWidth = dm.widthPixels;
        int dmHeight = dm.heightPixels;
        
        
        Drawable drawable = imageView.getDrawable();
        int intrinsicWidth = drawable.getIntrinsicWidth();
        int intrinsicHeight = drawable.getIntrinsicHeight();
        S.debug("   drawable[" + intrinsicWidth + "x" + intrinsicHeight + "]");

        RectF drawElRect = new RectF(0, 0, intrinsicWidth, intrinsicHeight);
        // mapRect transforms in place, so after and drawElRect are the same object, now holding
        // the scaled bounds.
        RectF after = drawElRect;
        imageMatrix.mapRect(after);
        S.debug("     rect transformed=" + after);
        
        float scaledDrawableWidth = after.width();
        float scaledDrawableHeight = after.height();
        
        S.debug("      scaled[" + scaledDrawableWidth + "x" + scaledDrawableHeight +"]");

        // Space left around the image on each axis; e.g. a 1080x1920 display with the image drawn
        // at 1080x1350 gives 0 and 570.
        int exthaWidth = (int)(dmWidth - scaledDrawableWidth);
        int exthaHeight = (int)(dmHeight - scaledDrawableHeight);

        S.debug("       exthaWidth=" + exthaWidth + "; exthaHeight=" + exthaHeight);

        // If the image is larger than the display on either axis, nothing is repositioned.
        if(exthaWidth < 0 || exthaHeight < 0)
            return;
        
        // Half the free space plus a fifteenth of the image size; for the example, xGap = 0 +
        // 1080/15 = 72 and yGap = 285 + 1350/15 = 375.
        int xGap = (int)(exthaWidth / 2 + scaledDrawableWidth / 15.f);
        int yGap = (int)(exthaHeight / 2 + scaledDrawableHeight / 15.f);
        
        
        S.debug("        xGap=" + xGap + "; yGap=" + yGap);
        
        View done = findViewById(R.id.done);
        ViewGroup.MarginLayoutParams donePar = (ViewGroup.MarginLayoutParams)done.getLayoutParams();
        // setMargins takes left, top, right, bottom, so done is inset xGap from the right and yGap
        // from the bottom.
        donePar.setMargins(0, 0, xGap, yGap);
        done.requestLayout();
        
        View pageIndicator = findViewById(R.id.page_indicator);
        ViewGroup.MarginLayoutParams piPar = (ViewGroup.MarginLayoutParams)pageIndicator.getLayoutParams();
        // The indicator gets only a left margin of xGap.
        piPar.setMargins(xGap, 0, 0, 0);
        pageIndicator.requestLayout();
        
        // For the example, the prev/next areas become 144 wide and 450 (a third of the image
        // height) tall.
        int nextPrevWidth = 2 * xGap;
        int nextPrevHeight = (int)(scaledDrawableHeight / 3.f);
        
        S.debug("        nextPrevWidth=" + nextPrevWidth + "; nextPrevHeight=" + nextPrevHeight);
        
        updateNextPrevSize(R.id.prev_page, nextPrevWidth, nextPrevHeight);
        updateNextPrevSize(R.id.next_page, nextPrevWidth, nextPrevHeight);
    }
    
    private void updateNextPrevSize(int resId, int nextPrevWidth, int nextPrevHeight)
    {
        View nextPrev = findViewById(resId);
        ViewGroup.MarginLayoutParams nextPrevPar = (ViewGroup.MarginLayoutParams)nextPrev.getLayoutParams();
        nextPrevPar.width = nextPrevWidth;
        nextPrevPar.height = nextPrevHeight;
        nextPrev.requestLayout();
    }
}
