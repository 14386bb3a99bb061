/*
 * Draws an L-shaped tab with a vertical label: a full-width band at the bottom and a column along
 * the right edge up to the top. onDraw first shrinks the font with adaptFontSize until the label
 * fits, then sizes the band to the label's length. It fills the outline black, strokes it in
 * COLOR, and writes the label rotated to read upward. One Paint is reused throughout, so each step
 * sets its own color and style, and the stroke width is put back after the outline is drawn.
 */
package com.lannelor.activity.pdf;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.lannelor.handydsa.R;

public class PdfMoreView extends View
{
    public static final int COLOR = PdfChartView.getColorFromRGB(77, 77, 77);
    public static final int BLACK = PdfChartView.getColorFromRGB(0, 0, 0);
    
    public final Paint m_paint = new Paint();
    public int  m_textSize;
    public Rect m_textBounds = new Rect();
    public Path m_path = new Path();
    
    public PdfMoreView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initAll();
    }
    
    public final void initAll()
    {
        final Resources resources = getResources();
        m_textSize = resources.getDimensionPixelSize(R.dimen.pdf_strategy_row_font_size_small);

        m_paint.setStyle(Paint.Style.FILL);
        m_paint.setColor(resources.getColor(R.color.GRAY));
        m_paint.setTextSize(m_textSize);
        m_paint.setAntiAlias(true);
        
        // stretch the text horizontally
        m_paint.setTextScaleX(1.2f);
    }

    @Override
    public void onDraw(Canvas canvas) 
    {
        float density = getResources().getDisplayMetrics().density;
        float corner = 2.8f * density;
        // Offset of the 45-degree point on a corner of radius corner, corner*(1-√0.5) ≈
        // 0.29*corner; at density 2, corner is 5.6 and the pad about 1.64.
        float outerCornerPad = corner - (float)(corner * Math.sqrt(0.5));
        
        float colWidth = 0.0F;
        float normalTextWidth = 0.0F;
        float normalTextHeight = 0.0F;
        float width = getWidth();
        float height = getHeight();

        colWidth = width * (float)0.53; 

        String moreStr;
        if (isInEditMode()) 
        {
            moreStr = "More";  
        } 
        else 
        {
            moreStr = getResources().getString(R.string.MORE);
        }
        
        // The font starts at 53% of the width and must fit the label's length within 51% of the
        // height; e.g. width 40 and height 100 start at 21.2 px, with a limit of 51 px.
        adaptFontSize(height * 0.51F, colWidth, moreStr, m_textBounds);

        normalTextWidth = (float)m_textBounds.width();
        normalTextHeight = (float)m_textBounds.height();
        
        float usableHeight = width * 0.28F;
        float topL1SpacingXxxHdpi = normalTextHeight * .75F;
        // The label can still be too long only when shrinking stopped at the size floor; the
        // spacing is then cut to 76%.
        if ((float)m_textBounds.width() > height * 0.51F) 
        {
            topL1SpacingXxxHdpi *= 0.76F;
        }

        // Top of the bottom band: the label's length plus spacing above and below it, measured up
        // from the bottom edge.
        float vCanvasToImageConversionHack = height - (normalTextWidth + topL1SpacingXxxHdpi * 2);
        float ux = width - usableHeight;
        
        m_path.reset();
        m_path.moveTo(width, height);
        m_path.lineTo(corner, height);

        m_path.quadTo(outerCornerPad, height-outerCornerPad, 0, height-corner);

        m_path.lineTo(0, vCanvasToImageConversionHack + corner);
        m_path.lineTo(outerCornerPad, vCanvasToImageConversionHack + outerCornerPad);
        m_path.lineTo(corner, vCanvasToImageConversionHack);
        
        // The band's top edge runs to the column at 72% of the width, then the outline goes up to
        // the top and across to the right edge.
        m_path.lineTo(ux, vCanvasToImageConversionHack);
        m_path.lineTo(ux, 0);
        m_path.lineTo(width, 0);
        m_path.close();
        
        m_paint.setColor(BLACK);
        m_paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(m_path, m_paint);
        
        m_paint.setColor(COLOR);
        m_paint.setStyle(Paint.Style.STROKE);
        
        // The default stroke width is saved and restored, because the label is drawn afterwards
        // with the same paint, still in stroke style.
        float vs = m_paint.getStrokeWidth();

        m_paint.setStrokeWidth(1.7f * density);
        
        canvas.drawPath(m_path, m_paint);
        m_paint.setStrokeWidth(vs);
        
        // After the -90 degree rotation, x runs up the screen and y to the right, so the label
        // starts spacing above the bottom and reads upward; its baseline half a text height right
        // of the middle centres it across the width.
        canvas.save();

        // rotate -90 degree
        canvas.rotate(-90);

        // draw text rotated
        canvas.drawText(moreStr, -height + topL1SpacingXxxHdpi, (int)width/2 + (float)m_textBounds.height() / 2, m_paint);
        canvas.restore();
    }
    
    
    public void adaptFontSize(float expectedWidth, float charHeight, String drawStr, Rect boundRect)
    {
        m_paint.setTextSize(charHeight);

        m_paint.getTextBounds(drawStr, 0, drawStr.length(), boundRect);
        // Each recursion lowers the size by 1 px until the label fits or the size is 10 or less,
        // so a long label may still overflow.
        if ((float)boundRect.width() > expectedWidth && charHeight > 10.0F)
            adaptFontSize(expectedWidth, charHeight - 1.0F, drawStr, boundRect);        
    }
}
