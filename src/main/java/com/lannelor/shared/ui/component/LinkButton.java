/*
 * A NewButton that can draw a right-pointing chevron near its right edge, enabled by the
 * draw_chevron attribute. setSizes reserves half the height on the right when fitting the text.
 * drawChevron sizes the chevron from the height and colours it by enabled state.
 */
package com.lannelor.shared.ui.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.lannelor.shared.R;
import com.lannelor.shared.util.BaseUIUtil;

public class LinkButton extends NewButton {
	public final Chevron m_chevron = new Chevron();
	public boolean m_drawChevron;

	public LinkButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(m_drawChevron) {
			drawChevron();
		}
	}
	
	
	public final void drawChevron() {
		// Example: height 100 gives a half-size of 20, centred at x = width-50 and y = 50, so the
		// chevron fills a 40 px square.
		int chevronSize = Math.round(getHeight()/5);
		int arrowLeft = Math.round(getWidth() - (getHeight()/2));
		int arrowTop = Math.round(getHeight()/2);
		if (isEnabled()) {
			m_chevron.color(mainColor());
		} else {
			m_chevron.color(fgColorDisabled());
		}
		m_chevron.direction(Chevron.Direction.RIGHT);
		m_chevron.setBounds(arrowLeft - chevronSize, arrowTop - chevronSize, arrowLeft + chevronSize, arrowTop + chevronSize);
		m_chevron.draw(canvas());
	}
	
	@Override
	public void setSizes(int w, int h) {
		// The first call saves the paint's text size; later calls restore it, so adjustText always
		// starts shrinking from the original size.
		if (textSize() == 0) {
			textSize(getPaint().getTextSize());	
		} else {
			getPaint().setTextSize(textSize());
		}		
		desiredTextWidth(w - (Math.round(h/2)));
		// Text fitting is skipped in the layout editor preview.
		if (!isInEditMode()) {
			BaseUIUtil.adjustText(this, getText(), desiredTextWidth(), (int)minTextSize(), getMaxLines());
		}		

	}
	
	@Override
	public void readAttrs(TypedArray a) {
		super.readAttrs(a);
		m_drawChevron = a.getBoolean(R.styleable.NewButton_draw_chevron, false);		
	}
}
