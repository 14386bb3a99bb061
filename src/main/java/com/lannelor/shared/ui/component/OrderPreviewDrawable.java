/*
 * Draws a gray-tinted orders icon with a small chevron above it. The chevron points down when
 * expanded and up otherwise. Both parts are laid out from the bounds cached by setBoundsExt, which
 * each setBounds override calls, so bounds must be set before draw(). Alpha and color filter
 * changes are passed on to both child drawables.
 */
package com.lannelor.shared.ui.component;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;

public class OrderPreviewDrawable extends Drawable 
	{
		/**
		 * The field initializer for m_defColor runs before this body, so init() already sees the
		 * gray color.
		 */
		public OrderPreviewDrawable() 
			{
				init();
			}

		/**
		 * Only stored here; the chevron reads it at the next draw(), and nothing here asks for a
		 * redraw.
		 */
		public void setExpanded( final boolean expanded )
			{
				m_expanded = expanded;
			}

		@Override
		public void draw( final Canvas canvas ) 
			{
				drawIcon(canvas);
				drawChevron(canvas);
			}
		
		@Override
		public void setAlpha( final int alpha ) 
			{
				m_drawable.setAlpha(alpha);
				m_chevron.setAlpha(alpha);
			}
		
		@Override
		public void setColorFilter( final ColorFilter cf ) 
			{
				// This replaces the MULTIPLY tint set in init(), so passing any filter drops the
				// default gray on the icon.
				m_drawable.setColorFilter(cf);
				m_chevron.setColorFilter(cf);
			}
		
		@Override
		public int getOpacity()
			{
				return 0;
			}
		
		@Override
		public void setBounds(final Rect bounds) 
			{
				super.setBounds(bounds);
				setBoundsExt(bounds.left, bounds.top, bounds.right, bounds.bottom);
			}

		@Override
		public void setBounds( final int left, final int top, final int right, final int bottom ) 
			{
				super.setBounds(left, top, right, bottom);
				setBoundsExt(left, top, right, bottom);
			}
		
		public final void init() 
			{
				m_drawable = L.getDrawable(R.drawable.tws_toolbar_orders);
				// mutate() keeps the tint below from changing other drawables loaded from the same
				// resource.
				m_drawable.mutate();
				m_drawable.setColorFilter(new PorterDuffColorFilter(m_defColor, PorterDuff.Mode.MULTIPLY));
				m_chevron = new Chevron();
				m_chevron.thickness(L.getDimensionPixels(R.dimen.preview_chevron_thickness));
				m_chevron.color(m_defColor);
			}
		
		/**
		 * Centers the icon horizontally and at 9/16 of the height, with half extents of 5/12 of
		 * the width and 7/16 of the height, so it fills from 1/8 of the height down to the bottom;
		 * for 96x96 bounds at the origin it spans x 8..88, y 8..96.
		 */
		public final void drawIcon( final Canvas canvas )
			{
		        // the center includes the origin offset, so the half extents stay relative to it
		        final int iconHeight = m_height * 7 / 16, iconWidth = m_width * 5 / 12, 
		        		  x = m_left + m_width / 2, y = m_top + m_height * 9 / 16;
		        
				m_drawable.setBounds(x - iconWidth, y - iconHeight, x + iconWidth, y + iconHeight);
				m_drawable.draw(canvas);
			}
		
		/**
		 * Places the chevron in the top eighth, one third of the width wide; for 96x96 bounds at
		 * the origin that is x 32..64, y 0..12.
		 */
		public final void drawChevron( final Canvas canvas )
			{
		        // the center includes the origin offset, so the half extents stay relative to it
		        final int iconHeight = m_height / 16, iconWidth = m_width / 6, 
		        		  x = m_left + m_width / 2, y = m_top + m_height / 16;
	        
				m_chevron.direction(m_expanded ? Chevron.Direction.DOWN : Chevron.Direction.UP);
				m_chevron.setBounds(x - iconWidth, y - iconHeight, x + iconWidth, y + iconHeight);
				m_chevron.draw(canvas);
			}
		
		public final void setBoundsExt( final int left, final int top, final int right, final int bottom )
			{
	        	m_height = bottom - top;
	        	m_width = right - left;
	        	m_top = top;
	        	m_left = left;
			}
		
		public boolean m_expanded = false;
		public int m_height, m_width, m_top, m_left;
        public Drawable m_drawable;
        public Chevron m_chevron;
        public final int m_defColor = L.getColor(R.color.GRAY);
	}
