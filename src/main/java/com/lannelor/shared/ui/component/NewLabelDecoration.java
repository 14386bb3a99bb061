/*
 * Draws a right-pointing triangle filled with a theme colour, from the top-left corner to the
 * middle of the right edge and back to the bottom-left corner. The colour is resolved once in the
 * constructor, and the path is rebuilt on each draw from the current size, so it follows any
 * resize. height / 2 is integer division, so a height of 15 places the tip at y=7.
 */
package com.lannelor.shared.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.lannelor.shared.R;
import com.lannelor.shared.util.BaseUIUtil;

public class NewLabelDecoration extends View {
    public final int m_color;
    public final Path m_path;
    public final Paint m_paint;

    public NewLabelDecoration(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_color = BaseUIUtil.getColorFromTheme(getContext(), R.attr.simulated_yellow);
        m_path = new Path();
        m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    public void onDraw(Canvas canvas) {
        int height = getHeight();
        int width = getWidth();
        m_path.reset();
        m_path.moveTo(0, 0);
        m_path.lineTo(width, height / 2);
        m_path.lineTo(0, height);
        m_path.close();
        m_paint.setColor(m_color);
        m_paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(m_path, m_paint);
    }

}
