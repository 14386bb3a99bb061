/*
 * Supplies ViewPager2 with page views that show each CarouselPage's image and, where the page asks
 * for it, an arrow placed between the description text and the sign-up control. The arrow's top
 * and bottom margins are measured once from the root view's first layout and stored in fields that
 * every later bind reads. Adapter positions repeat the page list, so bind reduces them by modulo.
 */
package com.lannelor.impact.welcome;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.handydsa.R;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.util.UIUtil;

import utils.S;

public class CarouselPagerAdapter extends RecyclerView.Adapter<CarouselPagerAdapter.CarouselPageViewHolder> {
    public final CarouselPage[] m_pages;
    public final LayoutInflater m_layoutInflater;
    public int m_arrowTopGap;
    public int m_arrowBottomGap;

    public CarouselPagerAdapter(final Context context, final View rootView) {
        m_pages = CarouselPage.getPages();
        m_layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        rootView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Removing the listener makes this measurement run only once.
                rootView.removeOnLayoutChangeListener(this);

                int rootHeight = rootView.getHeight();
                View signUp = rootView.findViewById(R.id.sign_up);
                // With a root 1000 px tall, the sign-up top at 800 and the description bottom at
                // 400, the gaps are 200 and 400; the 400 px between them adds 40 to each, ending
                // at 240 and 440.
                m_arrowBottomGap = rootHeight - signUp.getTop();

                View description = rootView.findViewById(R.id.description);
                m_arrowTopGap = description.getBottom();

                // Shrink the arrow area by a tenth of the free space on each side
                int arrowSpace = rootHeight - m_arrowTopGap - m_arrowBottomGap;
                m_arrowTopGap += arrowSpace / 10; // 10%
                m_arrowBottomGap += arrowSpace / 10; // 10%
                S.err("CarouselPagerAdapter onLayoutChange: rootHeight=" + rootHeight + "; arrowBottomGap=" + m_arrowBottomGap + "; arrowTopGap=" + m_arrowTopGap);
            }
        });
    }

    // The pages are repeated so the carousel can keep scrolling in one direction
    @Override public int getItemCount() { return m_pages.length * 100; }

    @Override
    public CarouselPageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = m_layoutInflater.inflate(R.layout.impact_welcome_carousel_page, parent, false);
        return new CarouselPageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CarouselPageViewHolder holder, int position) { holder.bind(m_pages[position % m_pages.length]); }

    public class CarouselPageViewHolder extends RecyclerView.ViewHolder {
        public final ImageView m_imageView;
        public final ImageView m_arrow;

        public CarouselPageViewHolder(View itemView) {
            super(itemView);
            m_imageView = itemView.findViewById(R.id.imageView);
            m_arrow = itemView.findViewById(R.id.arrow);
            // Mirrors the arrow image in right-to-left layouts.
            m_arrow.setScaleX(BaseUIUtil.isInRtl() ? -1 : 1);
        }

        public void bind(CarouselPage page) {
            m_imageView.setImageResource(page.imageResource());
            ViewGroup.MarginLayoutParams arrowLayoutParams = (ViewGroup.MarginLayoutParams)m_arrow.getLayoutParams();
            // Margins are reapplied on every bind because holders are reused; a bind before the
            // first layout sees both gaps as 0.
            arrowLayoutParams.topMargin = m_arrowTopGap;
            arrowLayoutParams.bottomMargin = m_arrowBottomGap;
            m_arrow.setLayoutParams(arrowLayoutParams);
            UIUtil.visibleOrGone(m_arrow, page.showArrow());
        }
    }
}
