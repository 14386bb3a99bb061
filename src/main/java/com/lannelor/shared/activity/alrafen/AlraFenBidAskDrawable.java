/*
 * Draws the background of a bid/ask cell from its SizeInfo: the left and right halves in their own
 * colors, a one-pixel separator along the bottom and, when an order type string is present, that
 * string rotated to read upward along the left edge. The text position is kept in the m_cached
 * fields and recomputed by calculateAddInfoParameters. A SizeInfo must be set through sizeInfo
 * before drawing, since draw and getBgColor read it directly.
 */
package com.lannelor.shared.activity.alrafen;

import amc.datamodel.alrafen.AlraFenBaseRow;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.BaseDrawable;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

public class AlraFenBidAskDrawable extends BaseDrawable {
    public AlraFenBaseRow.SizeInfo m_sizeInfo;

    public TextPaint m_addInfoPaint;

    public static final float DEFAULT_ADD_INFO_SIZE = L.getDimension(R.dimen.dialog_text_size);
    public Paint.FontMetrics m_fontMetrics = new Paint.FontMetrics();

    /**
     * Starts at Integer.MAX_VALUE so the first draw with an order type always computes the text
     * position.
     */
    public int m_cachedHeight = Integer.MAX_VALUE;
    public String m_cachedOrdTypeString = "";
    public int m_cachedAddInfoX;
    public float m_cachedAddInfoY;
    public int m_orderStatusColor;
    public int m_separatorColor;

    public AlraFenBidAskDrawable(TextPaint addInfoPaint, Context context) {
        m_addInfoPaint = addInfoPaint;
        m_orderStatusColor = L.getColor(R.color.primary_text_light);
        m_separatorColor = BaseUIUtil.getColorFromTheme(context, R.attr.rules_gray);
    }

    @Override
    public void draw(Canvas canvas) {
        final Rect bounds = getBounds();
        final int centerX = (int) bounds.exactCenterX();

        // The add-info paint is shared by the fills and the text, so its color is set before each
        // use.
        m_addInfoPaint.setColor(getBgColor(0));
        canvas.drawRect(0, 0, centerX, bounds.bottom, m_addInfoPaint);

        m_addInfoPaint.setColor(getBgColor(1));
        canvas.drawRect(centerX, 0, bounds.right, bounds.bottom, m_addInfoPaint);

        PAINT.setColor(m_separatorColor);
        float y = bounds.bottom - 1;
        canvas.drawLine(0, y, bounds.right, y, PAINT);

        final String ordTypeString = m_sizeInfo.getOrderTypeString();
        if (BaseUtils.isNotNull(ordTypeString)) {

            final int height = bounds.height();

            if (m_cachedHeight != height || BaseUtils.equals(m_cachedOrdTypeString, ordTypeString)) {
                calculateAddInfoParameters(height, ordTypeString);
            }

            m_addInfoPaint.setColor(m_orderStatusColor);
            canvas.save();
            // Rotating by -90 and shifting by -height maps a point (x, y) to screen (y, height -
            // x): x runs upward from the bottom edge and y is the distance from the left edge.
            canvas.rotate(-90);
            canvas.translate(-height, 0);
            canvas.drawText(ordTypeString, m_cachedAddInfoX, m_cachedAddInfoY, m_addInfoPaint);
            canvas.restore();
        }
    }

    /**
     * Resets the paint to the default add-info size and passes 95% of the row height to
     * BaseUIUtil.adjustText as the limit, then centres the text along the height; height 60 and
     * text width 40 give x 10. The baseline y is the text size minus the descent, so the glyphs
     * sit in a strip about one text size wide at the left.
     */
    public final void calculateAddInfoParameters(int height, String ordTypeString) {
        m_addInfoPaint.setTextSize(DEFAULT_ADD_INFO_SIZE);
        BaseUIUtil.adjustText(m_addInfoPaint, ordTypeString, (int) (height * 0.95));

        m_addInfoPaint.getFontMetrics(m_fontMetrics);

        final float y = m_addInfoPaint.getTextSize() - m_fontMetrics.descent;
        final float width = m_addInfoPaint.measureText(ordTypeString);

        m_cachedAddInfoX = (int) ((height - width) / 2);
        m_cachedAddInfoY = y;
    }

    /**
     * Index 0 takes color1, falling back to color2; index 1 takes color2 only; both fall back to
     * defaultBg. -1 marks an unset color, so with color1 at -1 and color2 set, both halves share
     * color2.
     */
    public final int getBgColor(int index) {
        final int color1 = m_sizeInfo.color1();
        final int color2 = m_sizeInfo.color2();

        if (index == 0 && color1 != -1) {
            return color1;
        }

        if (color2 != -1) {
            return color2;
        }

        return m_sizeInfo.defaultBg();
    }

    public TextPaint addInfoPaint() {
        return m_addInfoPaint;
    }

    public AlraFenBaseRow.SizeInfo sizeInfo() {
        return m_sizeInfo;
    }

    public void sizeInfo(AlraFenBaseRow.SizeInfo sizeInfo) {
        m_sizeInfo = sizeInfo;
    }
}
