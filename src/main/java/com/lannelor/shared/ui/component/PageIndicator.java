/*
 * Shows the current page as a row of dot images in a short toast near the top of the activity,
 * centered horizontally and offset down by yOffset. update() rebuilds the view only when the page
 * index or count changes; otherwise it shows the existing toast again if it is hidden.
 */
package com.lannelor.shared.ui.component;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lannelor.shared.R;

public class PageIndicator extends Toast
	{
		public PageIndicator( final Activity activity, final int yOffset )
			{
				super(activity);
				m_activity = activity;
				setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, yOffset);
				setDuration(Toast.LENGTH_SHORT);
			}
		
		public void update( final int currPageIndex, final int pagesCnt )
			{
				// The -1 defaults make the first call with real values take this branch.
				if ( currPageIndex != m_currPageIndex || pagesCnt != m_pagesCnt )
					{
						// Hides any toast still on screen before its view is replaced.
						cancel();
						m_currPageIndex = currPageIndex;
						m_pagesCnt = pagesCnt;
						final int contentPadding = 3;
						final LayoutInflater inflater = m_activity.getLayoutInflater();
						final ViewGroup ll = (LinearLayout)inflater.inflate( R.layout.custom_toast
																		   , ((ViewGroup)m_activity.findViewById(R.id.custom_toast_root)) );
						
						// One image per page, with the current page in its own drawable: index 1
						// of 3 gives other, current, other.
						for( int i=0; i<m_pagesCnt; ++i )
							{
								ImageView indicator = new ImageView(m_activity);
								indicator.setImageResource(i == m_currPageIndex ? R.drawable.curr_page : R.drawable.other_page);
								indicator.setPadding( contentPadding, contentPadding, contentPadding, contentPadding );
								ll.addView(indicator);
							}
						
						setView(ll);
						show();
					}
				else if ( !getView().isShown() )
					{
						show();
					}
			}

		public final Activity m_activity;
		public int m_currPageIndex = -1, m_pagesCnt = -1;
		
		public void hide()
			{
				cancel();
			}
	}
