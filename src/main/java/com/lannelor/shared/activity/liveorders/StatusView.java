/*
 * Draws an order status mark scaled to the view's size: a cross for the canceled color, an open
 * tick for the filled color and a filled circle for any other color. Calling setColor with
 * forResourceId true picks the shape and clears the cached size. onDraw then calls init, which
 * rebuilds the path only when the size differs from the one it was last built for. Shapes are
 * defined in a unit square and scaled into place by a matrix.
 */
package com.lannelor.shared.activity.liveorders;

import amc.util.TwsColor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.lannelor.shared.util.TwsThemeUtils;

public class StatusView extends View {

    public static final int FILLED_COLOR = Color.parseColor("#000000");
    public static final int CANCELED_COLOR = Color.parseColor("#AA0000");

    /**
     * Shared unit-square templates. init copies them through a matrix into m_currentPath; they are
     * never drawn directly.
     */
    public static Path FLAG_PATH = new Path();
    public static Path OCTAGON_PATH = new Path();
    public static Path TICK_PATH = new Path();
    public static Path RECT_PATH = new Path();
    public static Path TICK_PATH_OPEN = new Path();
    public static Path CROSS_PATH = new Path();
    
    static {
        FLAG_PATH.addCircle(0.5f, 0.5f, 0.5f, Path.Direction.CW);
        FLAG_PATH.close();
        
        OCTAGON_PATH.moveTo(0.29f, 0.f);
        OCTAGON_PATH.lineTo(0.71f, 0.f);
        OCTAGON_PATH.lineTo(1.f, 0.29f);
        OCTAGON_PATH.lineTo(1.f, 0.71f);
        OCTAGON_PATH.lineTo(0.71f, 1.f);
        OCTAGON_PATH.lineTo(0.29f, 1.f);
        OCTAGON_PATH.lineTo(0.f, 0.71f);
        OCTAGON_PATH.lineTo(0.f, 0.29f);
        OCTAGON_PATH.close();
        
        TICK_PATH.moveTo(0.1f, 0.4f);
        TICK_PATH.lineTo(0.4f, 1.f);
        TICK_PATH.lineTo(0.9f, 0.f);
        TICK_PATH.lineTo(0.4f, 0.7f);
        TICK_PATH.close();  
        
        TICK_PATH_OPEN.moveTo(0.15f, 0.6f);
        TICK_PATH_OPEN.lineTo(0.4f, 0.9f);
        TICK_PATH_OPEN.lineTo(0.9f, 0.45f);

        RECT_PATH.moveTo(0.f,  0.f);
        RECT_PATH.lineTo(0.f,  1.f);
        RECT_PATH.lineTo(1.f,  1.f);
        RECT_PATH.lineTo(1.f,  0.f);
        RECT_PATH.close();

        CROSS_PATH.moveTo(0.2f, 0.2f);
        CROSS_PATH.lineTo(0.8f, 0.75f);
        CROSS_PATH.moveTo(0.8f, 0.2f);
        CROSS_PATH.lineTo(0.2f, 0.75f);
    }
    
    /**
     * The size the current path was built for; zero forces a rebuild on the next draw.
     */
    public int m_currentHeight = 0, m_currentWidth = 0, m_currentColor = 0;
    
    public final Path m_currentPath = new Path();
    public final Paint m_currentPaint = new Paint();
    public final Matrix m_currentMatrix = new Matrix();

	/**
	 * 1 is the filled circle, 2 the cross and 3 the open tick. It stays 0 until setColor is called
	 * with forResourceId, and init draws the rectangle in that case.
	 */
	public int m_shape;

    public StatusView(Context context, AttributeSet attrs) {
        super(context, attrs);

        m_currentPaint.setStyle(Paint.Style.FILL);
        m_currentPaint.setAntiAlias(true);
        m_currentPaint.setStrokeWidth(0.13f);
    }

    public void setColor(int color) {
    	setColor(color, false);
    }
    
    /**
     * Only a call with forResourceId and a new color changes the shape; any other call recolors
     * the current shape. The shape is chosen by exact match against the two color constants.
     */
    public void setColor(int color, boolean forResourceId) {
    	if (forResourceId && m_currentColor != color) {
    		m_currentWidth = m_currentHeight = 0;
    		m_currentColor = color;
    		
            m_shape = (color == CANCELED_COLOR ) ? 2 : (color == FILLED_COLOR ) ?  3 : 1;
    	}
    	
    	// 3 - Filled status is inverted for the dark theme
    	int colorToSet = (m_shape == 3 && TwsThemeUtils.isDarkTheme(getContext())) 
    			? TwsColor.invertColor(color) 
    			: color;
    	
        m_currentPaint.setColor(colorToSet); 
        invalidate();
    }
    
    /**
     * Returns early when the size is unchanged, so repeated draws reuse the built path.
     */
    public final void init(int width, int height) {
    	if (width == m_currentWidth && height == m_currentHeight) {
    		return;
    	}
    	m_currentWidth = width; m_currentHeight = height;
        
    	m_currentMatrix.reset();
    	m_currentPath.reset();

    	// Stroked shapes are scaled by the shorter side and centered. For a 40 by 20 view the size
    	// is 20, the offset is (10, 0) and the stroke is 0.13 × 20 = 2.6 pixels.
    	if (m_shape == 2 || m_shape == 3) {
	        int size = Math.min(m_currentWidth, m_currentHeight);
	        m_currentMatrix.postScale(size, size);
	        m_currentMatrix.postTranslate( (m_currentWidth - size) / 2f,  (m_currentHeight - size) / 2f);
	        m_currentPaint.setStyle(Paint.Style.STROKE);
	        m_currentPaint.setStrokeWidth(0.13f*size);
	        Path path = m_shape == 2 ? CROSS_PATH : TICK_PATH_OPEN; 
	        m_currentPath.addPath(path, m_currentMatrix);
        } else {
	        // Filled shapes stretch to the full width and height, so the circle becomes an ellipse
	        // in a view that is not square.
	        m_currentPaint.setStyle(Paint.Style.FILL);
	        m_currentMatrix.postScale(m_currentWidth, m_currentHeight);
	        Path path; 
	        if (m_shape == 1) {
	            path = FLAG_PATH;    
	        } else {
	            path = RECT_PATH;
	        }
	        m_currentPath.addPath(path, m_currentMatrix);
        }
    }
    
    @Override
    public void onDraw(Canvas canvas) {
        init(getWidth(), getHeight());
        canvas.drawPath(m_currentPath, m_currentPaint);
    }
}
