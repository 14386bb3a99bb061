/*
 * Page indicator with next and previous buttons: it draws one image per page and forwards every
 * click to the listener. The activity must contain the indicator, next and previous views.
 */
package com.lannelor.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lannelor.handydsa.R;

public abstract class PageController {
    public final Activity m_activity;
    public INextPrevPage m_listener;
    /**
     * Both start at -1 so the first update with a real page count always draws.
     */
    public int m_currPageIndex = -1;
    public int m_pagesCnt = -1;
    public ViewGroup m_pageContainer;
    public interface INextPrevPage {
        void showNextPage();
        void showPrevPage();
        void gotoPage(int i);
    }

    public PageController(Activity activity, INextPrevPage listener) {
        m_activity = activity;
        m_listener = listener;
        m_pageContainer = (ViewGroup) activity.findViewById(R.id.page_indicator);

        activity.findViewById(R.id.next_page).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_listener.showNextPage();
            }
        });
        activity.findViewById(R.id.prev_page).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_listener.showPrevPage();
            }
        });
    }

    public void update(int currIndex, int count) {
        // Equal index and count mean the indicator already matches, so the rebuild is skipped.
        if (currIndex == m_currPageIndex && count == m_pagesCnt) {
            return;
        }

        m_currPageIndex = currIndex;
        m_pagesCnt = count;
        m_pageContainer.removeAllViews();
        // For update(1, 3), three images are added and only the second uses the selected resource;
        // clicking the third calls gotoPage(2).
        for (int i = 0; i < m_pagesCnt; i++) {
            ImageView imageView = new ImageView(m_activity);
            imageView.setImageResource(getImageResource(i == m_currPageIndex));
            int padding = getCirclePadding();
            imageView.setPadding(padding, padding, padding, padding);
            m_pageContainer.addView(imageView);
            // Copies the loop index into a final local so each click handler keeps its own page
            // number.
            final int index = i;
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    m_listener.gotoPage(index);
                }
            });
        }
    }

    /**
     * Subclasses supply the selected and unselected images and the padding around each.
     */
    public abstract int getImageResource(boolean selected);
    public abstract int getCirclePadding();
}
