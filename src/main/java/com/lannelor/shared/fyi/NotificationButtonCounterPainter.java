package com.lannelor.shared.fyi;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.connection.util.BaseUtils;

/**
 * Draws the counter bubble of a badge: the count in white bold text on a rounded bubble of the
 * badge color. The bubble is a circle for one digit and widens for longer counts.
 */
public class NotificationButtonCounterPainter {
	public final Paint m_textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint m_bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final RectF m_bubble = new RectF();
	public final int m_padding;
	public boolean m_inEditMode;
	public String m_count;

	public NotificationButtonCounterPainter(int textSize) {
		m_textPaint.setTextSize(textSize);
		m_textPaint.setColor(Color.WHITE);
		m_textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		m_textPaint.setTextAlign(Paint.Align.CENTER);
		m_padding = textSize / 3;
	}

	/** In the layout editor a sample count is drawn while none is set, so the bubble shows. */
	public void isInEditMode(boolean inEditMode) {
		m_inEditMode = inEditMode;
	}

	public void setCount(String count) {
		m_count = count;
	}

	/** Sets bubble to the size, at the origin, that the given count needs. */
	public void measureSize(Rect bubble, String count) {
		int height = textHeight() + 2 * m_padding;
		bubble.set(0, 0, bubbleWidth(count, height), height);
	}

	/** Draws the current count in a bubble of the given height whose top left corner is at left, top. */
	public void paint(Canvas canvas, int height, int left, int top, int color) {
		String count = BaseUtils.isNotNull(m_count) ? m_count : (m_inEditMode ? "1" : null);
		if (count == null) {
			return;
		}
		m_bubble.set(left, top, left + bubbleWidth(count, height), top + height);
		m_bubblePaint.setColor(color);
		canvas.drawRoundRect(m_bubble, height / 2f, height / 2f, m_bubblePaint);
		float baseline = m_bubble.centerY() - (m_textPaint.ascent() + m_textPaint.descent()) / 2;
		canvas.drawText(count, m_bubble.centerX(), baseline, m_textPaint);
	}

	private int textHeight() {
		return (int) Math.ceil(m_textPaint.descent() - m_textPaint.ascent());
	}

	private int bubbleWidth(String count, int height) {
		return Math.max(height, (int) Math.ceil(m_textPaint.measureText(count)) + 2 * m_padding);
	}
}
