/*
 * Draws a 2-pixel line in m_underlineColor under the first text line, before super.draw, so
 * everything super.draw paints goes over it. A color of 0 turns the line off.
 */
package com.lannelor.shared.ui.table;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.util.AttributeSet;

public class UnderlinedTextView extends AdjustableTextView
{
	private int m_underlineColor = 0;
	
	public UnderlinedTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public UnderlinedTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public UnderlinedTextView(Context context)
	{
		super(context);
	}
	
	@Override
	public void draw(Canvas canvas)
	{
		if (m_underlineColor != 0)
		{
			final Paint linePaint = new Paint();
			linePaint.setStrokeWidth(2.0f);
			linePaint.setColor(m_underlineColor);
			Rect bounds = new Rect();
	        int firstLineBaseline = getLineBounds(0, bounds);
	        // The line sits 15% of the line height below the first baseline, e.g. 6 px below it
	        // for a 40 px line height.
	        float underlineOffset = getLineHeight() * .15f;
	        
	        Layout layout = getLayout();
			// Without a layout there are no line extents, so nothing is drawn.
			if (layout != null)
			{
				float startX = layout.getLineLeft(0);
				float endX = layout.getLineRight(0);

				float baseline = firstLineBaseline + underlineOffset;

				canvas.drawLine(getPaddingLeft() + startX, baseline, getPaddingLeft() + endX, baseline, linePaint);
			}
		}
        
        super.draw(canvas);
        
	}
	
	public void underlineColor(int color)
	{
		m_underlineColor = color;
	}
	
}
