/*
 * Caches the measured size of a table cell so that repeated onMeasure calls with the same text,
 * width spec, height spec and frozenDecoration() value reuse the stored size instead of measuring
 * again. setText clears the cache before applying new text, and invalidateMeasureCache passes the
 * clearing on to a parent that implements IMeasureCacheInvalidate. A baseline of -1 also clears
 * it. Static counters, shared by all instances, record measure timing and cache hits while
 * PerformanceStatMgr.s_countStat is on, and resetStat zeroes them.
 */
package com.lannelor.shared.ui.table;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lannelor.shared.ui.component.IMeasureCacheInvalidate;
import com.lannelor.shared.ui.component.PerformanceStatMgr;
import com.connection.util.StatDataNano;

import java.util.HashMap;
import java.util.Map;

import utils.S;

//
//Caches measured dimensions per text and measure specs and reuses them.
//. Cache is cleared when the text changes.
public class TableCellTextView extends FixedColumnTextView implements IMeasureCacheInvalidate
{
	/**
	 * Counts cache hits across all instances and is only incremented while
	 * PerformanceStatMgr.s_countStat is set.
	 */
	public static int s_measureSkipped;
	/**
	 * Global switch: when false, every onMeasure goes straight to the superclass and the map is
	 * neither read nor filled.
	 */
	public static boolean s_optimizeMeasure = true;
	public static boolean s_textOptimize = true;
	public static StatDataNano s_measureStat = new StatDataNano();

	/**
	 * Null while the superclass constructor runs, because field initializers run after it, so both
	 * onMeasure and invalidateMeasureCache check for null.
	 */
	private Map<String, Point> m_measureMap = new HashMap<String, Point>();

	public TableCellTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public TableCellTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public TableCellTextView(Context context)
	{
		super(context);
	}
	
	@Override
	public void setText(CharSequence text, TextView.BufferType type)
	{
		if (m_countStat)
			m_stat.m_textStat2.enter();
		// Clearing first also tells the parent that sizes it cached for this cell are stale.
		invalidateMeasureCache();
		super.setText(text, type);
		if (m_countStat)
			m_stat.m_textStat2.exit();
	}
	/**
	 * Reuses cached dimensions when text and measure specs were already measured.
	 */
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		if (m_countStat)
			m_stat.m_measureStat2.enter();
		
		if (PerformanceStatMgr.s_countStat)
			s_measureStat.enter();
		
		if (s_optimizeMeasure)
		{
			String measureKey = buildMeasureKey(widthMeasureSpec, heightMeasureSpec);
			if (m_measureMap == null)
			{
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else
			{
				Point measure = m_measureMap.get(measureKey);
				if (measure == null)
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					measure = new Point(getMeasuredWidth(), getMeasuredHeight());
					m_measureMap.put(measureKey, measure);
				} else
				{
					setMeasuredDimension(measure.x, measure.y);
					if (PerformanceStatMgr.s_countStat)
						s_measureSkipped++;
				}
			}  
			
		} else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		if (PerformanceStatMgr.s_countStat)
			s_measureStat.exit();
		
		if (m_countStat)
			m_stat.m_measureStat2.exit();
		
	}

	private String buildMeasureKey(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Example: text "12.5", width spec 1073742824 (exactly 1000 px) and height spec 0 give
		// "12.51073742824" then "0", followed by the frozenDecoration() value.
		StringBuilder s = new StringBuilder(getText());
		s.append(widthMeasureSpec);
		s.append(heightMeasureSpec);
		s.append(frozenDecoration());
		return s.toString();
	}
	
	@Override
	public void invalidateMeasureCache()
	{
		if (m_measureMap != null)
			m_measureMap.clear();
		
		if (getParent() instanceof IMeasureCacheInvalidate)
		{
			IMeasureCacheInvalidate mci = (IMeasureCacheInvalidate) getParent();
			mci.invalidateMeasureCache(); 
		}
		
	}

    @Override
    public int getBaseline()
    {
        int baseline = super.getBaseline();
        if (baseline == -1)
        {
            invalidateMeasureCache();
            
            if (S.extLogEnabled())
            {
                S.log(String.format("TableCellTextView: baseline=%s, invalidating measure cache. Painting text '%s'", baseline, getText() ));
            }
            
        }

        return(baseline);
    }

    public static void resetStat()
	{
		s_measureStat.reset();
		s_measureSkipped = 0;
	}
	
	

}
