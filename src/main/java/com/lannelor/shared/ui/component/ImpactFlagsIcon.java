/*
 * A BadgeView that draws the impact flag bitmap with a red counter bubble in its top-right corner.
 * setCount stores the count, passes it to the counter painter, and then requests both redraw and
 * relayout. onMeasureInt sizes the bubble only when a count is present. onDraw then places the
 * bubble from that measured size.
 */
package com.lannelor.shared.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.lannelor.shared.R;
import com.lannelor.shared.fyi.NotificationButtonCounterPainter;
import com.connection.util.BaseUtils;

public class ImpactFlagsIcon extends BadgeView {
	public String m_flagsCount;
	
	public ImpactFlagsIcon(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public Rect getClipRectDimensions(int w, int h) {
		// The left edge stays at 0 and ignores left padding; top and right padding are excluded
		// from the bitmap area.
		return new Rect(0, getPaddingTop(), w - getPaddingRight(), h); 
	}
	
	@Override
	public int fyiColorAttr() {
		return R.attr.common_red_100;
	}
	
	@Override
	public void onMeasureInt(int w, int h) {
		if (BaseUtils.isNotNull(m_flagsCount)) {
			m_counterPainter.measureSize(m_measuredBubble, m_flagsCount);
		}
	}

	@Override
	public int getIconDrawable() {
		return R.drawable.impact_flag;
	}

	@Override
	public void onDraw(Canvas canvas) {
		canvas.drawBitmap(m_bitmap, m_bitmapRect, m_clipRect, m_bitmapPaint);
		// The x argument is the measured width minus the bubble width, so the bubble's right edge
		// meets the view's right edge at the top.
		m_counterPainter.paint(canvas, m_measuredBubble.height(), getMeasuredWidth() - m_measuredBubble.width(), 0, m_fyiColor);
	}

	public void setCount(String count) {
		NotificationButtonCounterPainter painter = m_counterPainter;
		// Without a painter, the count is dropped and m_flagsCount keeps its old value.
		if (painter != null) {
			m_flagsCount = count;
			painter.setCount(count);
			invalidate();
			requestLayout();
		}
	}
}
