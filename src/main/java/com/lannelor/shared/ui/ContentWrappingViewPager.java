package com.lannelor.shared.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager descendant which can wrap own content and change height of itself to the height of the tallest page.
 */

public class ContentWrappingViewPager extends ViewPager {

	/**
	 * -1 means the height must be recomputed; any other value is reused for every later measure.
	 */
	private int m_height = -1;

	public ContentWrappingViewPager(Context context) {
		super(context);
	}

	public ContentWrappingViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (m_height == -1) {
			// Set to 0 first so a pager with an adapter but no children ends up with zero height
			// rather than staying at -1.
			m_height = 0;

			// we don't know items heights before initial measure so must call super.onMeasure to make it happen
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);

			PagerAdapter adapter = getAdapter();
			if (adapter != null) {
				int itemsCount = adapter.getCount();
				int availableViewCount = getChildCount();
				// find item with max height to use it as view height
				for (int i = 0; i < itemsCount && i < availableViewCount; i++) {
					View view = getChildAt(i);
					// pass widthMeasureSpec as is
					view.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
					int measuredHeight = view.getMeasuredHeight();
					if (m_height < measuredHeight) {
						m_height = measuredHeight;
					}
				}
			} else {
				// no adapter, set it to some positive value because -1 has special meaning.
				m_height = 1;
			}
		}

		// Call super.onMeasure to make new pager dimensions take effect
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(m_height, MeasureSpec.EXACTLY));
	}

	/**
	 * Call after pages change; the next layout pass measures all pages again.
	 */
	public void wrapToContent() {
		m_height = -1;
		requestLayout();
	}

}
