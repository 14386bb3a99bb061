/*
 * Draws the view's text centred on a horizontal line through the middle, with TEXT_MARGIN of gap
 * on each side of the text. onDraw never calls super, so the TextView's normal text rendering is
 * replaced. Sizes and colours are read once from resources into static constants.
 */
package com.lannelor.shared.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;

public class HorizontalDivider  extends TextView  {
	public static final float TEXT_MARGIN = L.getDimensionPixels(R.dimen.horizontal_divider_text_margin);
	public static final float TEXT_SIZE = L.getDimensionPixels(R.dimen.horizontal_divider_text_size);	
	public static final float LINE_THICKNESS  = L.getDimensionPixels(R.dimen.horizontal_divider_line_thickness);
	public static final int TEXT_COLOR  = L.getColor(R.color.horizontal_divider_text_color);	
	public static final int LINE_COLOR  = L.getColor(R.color.horizontal_divider_line_color);
	public final Paint m_paint;
	
	public HorizontalDivider(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	}

	@Override
	public void onDraw(Canvas canvas) {
		String text = getText().toString();
		float y = getMeasuredHeight()/2;
		float width = getMeasuredWidth();
		float middlex = width/2;
		// Half the text width, despite the name. It is measured at TEXT_SIZE, the size the
		// text is drawn at.
		m_paint.setTextSize(TEXT_SIZE);
		float textWidth = m_paint.measureText(text) / 2;
		m_paint.setColor(LINE_COLOR);
		m_paint.setStrokeWidth(LINE_THICKNESS);

		// Example: width 400, measured text 100 (half is 50), margin 8. The left line runs 0–142,
		// the right line runs 258–400, and the text starts at 150.
		canvas.drawLine(0, y, middlex - textWidth - TEXT_MARGIN, y, m_paint);
		canvas.drawLine(middlex + textWidth + TEXT_MARGIN, y, width, y, m_paint);
		m_paint.setColor(TEXT_COLOR);
	    // ascent is negative and descent positive, so subtracting their mean moves the baseline
	    // down until the glyphs are vertically centred on y.
	    y = y - (m_paint.descent() + m_paint.ascent()) / 2; 

		canvas.drawText(text, middlex - textWidth, y , m_paint);
	}
}
