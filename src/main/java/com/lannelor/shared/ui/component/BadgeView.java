package com.lannelor.shared.ui.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.lannelor.shared.R;
import com.lannelor.shared.fyi.NotificationButtonCounterPainter;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.util.BaseUIUtil;

/**
 * View drawing an icon together with an FYI notification counter badge.
 * 
 * The measured size leaves room for the icon and part of the counter bubble. Sub-classes
 * provide the icon, the badge color and the clip rect.
 */

public abstract class BadgeView extends View
{

    /** Rect used to draw the bitmap. */
    public Rect m_bitmapRect;
    /** Bitmap paint used to draw the bitmap. */
    public Paint m_bitmapPaint;
    /** Paint and resources used to draw the FYI notification number counter. */
    public NotificationButtonCounterPainter m_counterPainter;
    /** FYI badge color. */
    public int m_fyiColor;
    /** Rect where the FYI counter shall be drawn. */
    public Rect m_measuredBubble;
    /** Rect that restricts where the bitmap can be drawn. */
    public Rect m_clipRect;
    /** The bitmap to draw. */
    public Bitmap m_bitmap;

    public BadgeView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    /**
     * Runs from the constructor, so the abstract fyiColorAttr and getIconDrawable run before
     * subclass fields are set. m_bitmap stays null, and line 378 throws, if the drawable is
     * neither a bitmap nor a vector.
     */
    public final void init()
    {
        m_fyiColor = BaseUIUtil.getColorFromTheme(this, fyiColorAttr());
        Drawable d = ContextCompat.getDrawable(getContext(), getIconDrawable());
        if (d instanceof BitmapDrawable)
        {
            m_bitmap = BitmapFactory.decodeResource(getResources(), getIconDrawable());
        }
        else if (d instanceof VectorDrawable)
        {
            // Vector icons are tinted with a theme color before rasterizing; bitmap icons keep
            // their own colors.
            d.mutate().setTint(BaseUIUtil.getColorFromTheme(getContext(), R.attr.impact_effect_hurting));
            m_bitmap = BaseUIUtil.getBitmap((VectorDrawable) d);
        }
        m_bitmapRect = new Rect();
        m_bitmapRect.set(0, 0, m_bitmap.getWidth(), m_bitmap.getHeight());
        m_bitmapPaint = new Paint();
        m_bitmapPaint.setAntiAlias(true);
        int cntTextSize = getDimensionPixels(R.dimen.fyi_count_text_size);
        m_counterPainter = new NotificationButtonCounterPainter(cntTextSize);
        m_counterPainter.isInEditMode(isInEditMode());
        m_measuredBubble = new Rect();
        m_clipRect = new Rect();
    }

    public abstract int fyiColorAttr();

    public abstract int getIconDrawable();

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        m_clipRect.set(getClipRectDimensions(w, h));
    }

    public abstract Rect getClipRectDimensions(int w, int h);

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The subclass hook runs first, presumably to set m_measuredBubble before it is read
        // below.
        onMeasureInt(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int maxHeight = m_bitmap.getHeight();
        // Adds three fifths of the bubble width, so the badge overlaps the icon. Example: icon 48
        // wide and bubble 20 gives maxWidth 60.
        int maxWidth = m_bitmap.getWidth() + m_measuredBubble.width() * 3 / 5;
        int covWidth = View.resolveSize(maxWidth, widthMeasureSpec);
        int covHeight = View.resolveSize(maxHeight, heightMeasureSpec);
        float ratio1 = covWidth / (float) maxWidth;
        float ratio2 = covHeight / (float) maxHeight;
        // The less-constrained side is shrunk by the smaller ratio to keep the icon aspect.
        // Example: ratios 1.0 and 0.5 give a width of maxWidth times 0.5.
        if (ratio1 > ratio2)
        {
            covWidth = (int) (maxWidth * ratio2);
        }
        else if (ratio1 < ratio2)
        {
            covHeight = (int) (maxHeight * ratio1);
        }
        setMeasuredDimension(covWidth, covHeight);
    }

    public abstract void onMeasureInt(int widthMeasureSpec, int heightMeasureSpec);

    public int getDimensionPixels(int value)
    {
        // In the layout editor, L is not set up, so the dimension comes straight from resources.
        return isInEditMode() ? getContext().getResources().getDimensionPixelSize(value)
                : L.getDimensionPixels(value);
    }

}
