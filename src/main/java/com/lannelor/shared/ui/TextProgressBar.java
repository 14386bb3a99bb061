/*
 * Draws a text label over a ProgressBar, centred by default, or else at a fixed left padding. The
 * label can be replaced at any time with setText. The constructor shows half progress with a
 * default message.
 */
package com.lannelor.shared.ui;

import amc.util.TwsColor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.connection.util.BaseUtils;

public class TextProgressBar extends ProgressBar {

    public String m_text = "";
    public float m_textSize = L.getDimensionPixels(R.dimen.text_progress_font_size); 
    public int m_style = Typeface.NORMAL;
    public final Paint m_textPaint = new Paint();
    public final Rect m_bounds = new Rect();
    public int m_textColor = TwsColor.WHITE;
    public boolean m_centered = true;
    

    public TextProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setProgress(50);
        m_text = "Please wait while connecting";
    }

    @Override
    public synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The paint is rebuilt on every draw, so changes to the size, style or colour fields take
        // effect on the next redraw.
        m_textPaint.setAntiAlias(true);
        m_textPaint.setColor(m_textColor);
        m_textPaint.setTextSize(m_textSize);
        m_textPaint.setTypeface(Typeface.create((String) null, m_style));
        m_textPaint.getTextBounds(m_text, 0, m_text.length(), m_bounds);

        int padding = L.getDimensionPixels(R.dimen.text_progress_left_padding);
        int x = padding;

        if (m_centered) {
            // The measured bounds start at the text origin, so subtracting their centre centres
            // the text horizontally.
            x = getWidth()/2 - m_bounds.centerX();
        }

        // The bounds are relative to the baseline, with top negative. For bounds spanning -20 to 0
        // in a view 60 tall, y = 30 - (-10) = 40.
        int y = getHeight()/2 - m_bounds.centerY();
        
        canvas.drawText(m_text, x, y, m_textPaint);
    }

    public synchronized void setText(String text) {
        // Stores an empty string when BaseUtils.isNull reports the input as null, so onDraw always
        // has a string to measure. postInvalidate lets this be called from any thread.
        m_text = BaseUtils.isNull(text) ? "" : text;
        postInvalidate();
    }

}
