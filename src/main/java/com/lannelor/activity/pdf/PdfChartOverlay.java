/*
 * Draws value bubbles over the chart. update() renders into a new bitmap the size of this view and
 * installs it as the view's background. drawOnCanvas asks the linked PdfChartView for the
 * highlighted bar, then draws a strike bubble above the chart at the bar's centre and a
 * probability bubble left of the chart at the bar's top, shifting chart-view coordinates into
 * overlay coordinates. The activity supplies the chart view and, optionally, the custom forecast
 * view through chartView() and customForecast().
 */
package com.lannelor.activity.pdf;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.lannelor.handydsa.R;

public class PdfChartOverlay extends View {

	public final Paint m_paint = new Paint();
	/**
	 * Defaults only; init() replaces both with a third and a quarter of the font size.
	 */
	public float m_pointerSize = 8; // 1 / 3 of the font size
	public float m_radius = 7;
	
	/**
	 * Recreated on every update(), and the previous bitmap is dropped together with the old
	 * background.
	 */
	public Bitmap m_bitmap;
	public PdfChartView m_chartView;
	
	public PdfChartOverlay(Context context) {
		super(context);
        init();
    }

	public final void init() {
		Resources res = getResources();
		m_transparent = getResources().getColor( android.R.color.transparent);	

        m_paint.setAntiAlias( true);
        m_paint.setStrokeWidth( 1.5F);
        int fontSize = res.getDimensionPixelSize( R.dimen.pdf_btn_font_reduced_size);
        m_paint.setTextSize( fontSize);
        
        // A 24 px font gives an 8 px pointer and a 6 px corner radius.
        m_pointerSize = ((float)fontSize) / 3;
        m_radius = ((float)fontSize) / 4;
  		
        // we use parent area
        setFocusable( false); 
        // Assigns the id the activity passes to findViewById to fetch this overlay after the
        // layered layout is built.
        setId( R.id.pdf_chart_overlay); 
	}

	public void update() {
        int width = getWidth();
        int height = getHeight();
        // A view that has not been measured has zero size, and Bitmap.createBitmap rejects that,
        // so the background is cleared instead.
        if (width > 0 && height > 0) {
        	m_bitmap = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888);
        	Canvas canvas = new Canvas( m_bitmap);
        	drawOnCanvas( canvas);
        	setBackgroundDrawable( new BitmapDrawable( getResources(), m_bitmap));
        } else {
        	setBackgroundDrawable( null); 
        }
	}

	public static final int BUBBLE_BACKGROUND = PdfChartView.getColorFromRGB( 0xa6, 0, 0);
	public static final int BUBBLE_BORDER = PdfChartView.getColorFromRGB( 0xee, 0, 0);
	public static final int BUBBLE_BORDER2 = PdfChartView.getColorFromRGB( 0xff, 0xf2, 0);
	
	/**
	 * Draws a rounded bubble to the left of (x, y), its pointer touching that point.
	 */
	public void drawLeftBubble(
		Canvas canvas, float x, float y,
		float pointerSize, float radius, float bubbleWidth, float lineHeight
	) {
		// The pointer tip is at (x, y) and its base at x - pointerSize. For example, x = 200,
		// pointerSize = 8 and bubbleWidth = 50 give a body from 142 to 192, centred vertically on
		// y.
		float pointerXBase = x - pointerSize;
		float l = pointerXBase - bubbleWidth;
		float t = y - lineHeight / 2;
		float r = pointerXBase;
		float b = y + lineHeight / 2;
		float d = 2 * radius;

		// path
		Path bubble = new Path();
		// The outline runs from the tip up to the pointer base, round the four corners with
		// quarter arcs that each sweep -90 degrees, and back down to the tip.
		bubble.moveTo( x, y);
		bubble.lineTo( r, y - pointerSize);
		bubble.lineTo( r, t + radius);
		bubble.arcTo( new RectF( r - d, t, r, t + d), 0, -90F);
		bubble.lineTo( l + radius, t);
		bubble.arcTo( new RectF( l, t, l + d, t + d), -90, -90F);
		bubble.lineTo( l, b - radius);
		bubble.arcTo( new RectF( l, b - d, l + d, b), -180, -90F);
		bubble.lineTo( r - radius, b);
		bubble.arcTo( new RectF( r - d, b - d, r, b), -270, -90F);
		bubble.lineTo( r, y + pointerSize);
		bubble.lineTo( x, y);

		drawPath( canvas, bubble, false);
	}
	
	public void drawTopBubble(
		Canvas canvas, float x, float y,
		float pointerSize, float radius, float bubbleWidth, float lineHeight, boolean highlight
	) {
		// The body is centred horizontally on x and sits above y: its bottom is at y -
		// pointerSize, its top one lineHeight higher, and the pointer base spans x ± pointerSize.
		float l = x - bubbleWidth / 2;
		float r = x + bubbleWidth / 2;
		float pointerYBase = y - pointerSize;
		float t = pointerYBase - lineHeight;
		float b = pointerYBase;
		float d = 2 * radius;

		// path
		Path bubble = new Path();
		bubble.moveTo( x, y);
		bubble.lineTo( x + pointerSize, pointerYBase);
		bubble.arcTo( new RectF( r - d, b - d, r, b), -270, -90F);
		bubble.lineTo( r, t + radius);
		bubble.arcTo( new RectF( r - d, t, r, t + d), 0, -90F);
		bubble.lineTo( l + radius, t);
		bubble.arcTo( new RectF( l, t, l + d, t + d), -90, -90F);
		bubble.lineTo( l, b - radius);
		bubble.arcTo( new RectF( l, b - d, l + d, b), -180, -90F);
		bubble.lineTo( x - pointerSize, pointerYBase);
		bubble.lineTo( x, y);

		drawPath( canvas, bubble, highlight);
	}

    /**
     * Fills, then strokes, with the shared paint; highlight selects BUBBLE_BORDER2 for the border.
     * The style is reset to FILL but the colour stays the border colour, so text drawn right
     * afterwards is solid and in that colour.
     */
    public void drawPath( Canvas canvas, Path bubble, boolean highlight) {
		// bg (fill)
		m_paint.setColor( BUBBLE_BACKGROUND); 
		m_paint.setStyle( Paint.Style.FILL);
		canvas.drawPath( bubble, m_paint);
		
		// border (stroke)
		m_paint.setColor( highlight? BUBBLE_BORDER2 : BUBBLE_BORDER);
		m_paint.setStyle( Paint.Style.STROKE);
		canvas.drawPath( bubble, m_paint);
		
		m_paint.setStyle( Paint.Style.FILL);
    }

    public int m_transparent;
    public View m_customForecast;
    /**
     * Reused buffers for getLocationInWindow results, so no arrays are allocated on each draw.
     */
    public int[] m_chartLoc = new int[2];
    public int[] m_overlayLoc = new int[2];
    public int[] m_customForecastLoc = new int[2];

    public final void drawOnCanvas( Canvas canvas) {
		// clear drawing surface (to make it transparent)
		m_paint.setColor( m_transparent);
		m_paint.setStyle( Paint.Style.FILL);
		canvas.drawRect( 0, 0, getWidth(), getHeight(), m_paint);
		// With no chart view or no chart data, the bitmap is left empty.
		if (m_chartView == null || m_chartView.hasChartData() == false) {
			return ;
		}
		
		if (m_customForecast != null) {
            m_customForecast.getLocationInWindow( m_customForecastLoc);
		}
        m_chartView.getLocationInWindow( m_chartLoc);
        getLocationInWindow( m_overlayLoc);
        // Offset from chart-view coordinates to overlay coordinates; a chart at window y 120 with
        // the overlay at 100 gives yy = 20.
        int xx = m_chartLoc[ 0] - m_overlayLoc[ 0];
        int yy = m_chartLoc[ 1] - m_overlayLoc[ 1];
		PdfHighlightBarData hlBarData = m_chartView.calcHighlightBarData();
		if (hlBarData != null) {
			// center of highlighted - for overlay
			Rect hlBarR = hlBarData.rect();
			int x0 = (hlBarR.right + hlBarR.left) / 2;
			int y0 = hlBarR.top;
			// This runs on chart-view coordinates before the offset is added; a negative centre or
			// top draws no bubbles at all.
			if (x0 < 0 || y0 < 0) {
				return ;
			}
			
			// draw to the left of chart
			final int LEFT_ORDINATE = m_chartView.chartLeft() + xx;
			final int TOP_ORDINATE = m_chartView.chartTop() + yy;
			
			// highlighted bar position in overlay coordinates
			x0 = x0 + xx;
			y0 = y0 + yy;

			// strike
			final float height = m_paint.getTextSize() + m_radius;
			final String str = hlBarData.strikeStr();
			final float strike_width = m_paint.measureText( str);
			int topY = TOP_ORDINATE - 1; // raise by one pixel to be sure we do not intersect

			// NOTE: take custom forecast in count (when signal
			// becomes have lower contrast (brightness)
			float bubbleWidth = strike_width + m_radius * 3;
			boolean lowerContrast = false;
			if (m_customForecast != null) {
				int customForecastL = m_customForecastLoc[ 0];
				int customForecastR = customForecastL + m_customForecast.getWidth();

				// calc signal bubble
				int signalL = (int)(x0 - bubbleWidth / 2);
				int signalR = (int)(x0 + bubbleWidth / 2);
				// Any horizontal overlap between the strike bubble's span and the custom forecast
				// view's left and right edges passes highlight=true, which gives the border
				// BUBBLE_BORDER2; vertical position is not compared.
				if (signalR > customForecastL && signalL < customForecastR) {
					lowerContrast = true;
				}				
			}
			
			drawTopBubble( 
				canvas, x0, topY,
	            m_pointerSize, m_radius, bubbleWidth, height, lowerContrast 
	        );
			// The baseline sits one pointer size plus one radius above topY, inside the bubble
			// body, and x centres the text on the bar.
			canvas.drawText( str, x0 - strike_width / 2, topY - m_pointerSize - m_radius, m_paint);

			// prob (probability)
			String rateStr = hlBarData.probStr();
			float rate_width = m_paint.measureText( rateStr);
			float leftBubbleWidth = rate_width + m_radius * 3;
			float x1 = LEFT_ORDINATE - 1; // 1 pixels to the left of LEFT_ORDINATE
			// reshift if needed
			if (x1 - m_pointerSize - leftBubbleWidth < 1) {
				x1 = leftBubbleWidth + 1 + m_pointerSize + 1;
			}

			drawLeftBubble( 
				canvas, x1, y0,
	            m_pointerSize, m_radius, leftBubbleWidth, height    
	        );

			// The text baseline is half a bubble height below y0 minus a radius, and the text ends
			// 5 px left of the pointer base.
			float y1 = y0 + height / 2 - m_radius;
			canvas.drawText( rateStr, x1 - m_pointerSize - rate_width - 5, y1, m_paint);
		}
	} // draw on canvas

	public void chartView( PdfChartView chartView) {
		m_chartView = chartView;
	}

	public void customForecast( View customForecast) {
		m_customForecast = customForecast;
	}
}
