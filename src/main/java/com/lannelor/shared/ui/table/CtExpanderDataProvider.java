/*
 * Holds the data behind one expanded table row: the record, the ConidEx key that identifies it,
 * and the chart paint data that ExpandContDetViewHolder reads when it draws the expander. Chart
 * data starts as a placeholder carrying the loading message and can be replaced through the
 * setter. cleanup recycles the bitmap of whatever chart data is current at that moment.
 */
package com.lannelor.shared.ui.table;

import android.graphics.Bitmap;

import com.lannelor.shared.R;
import com.lannelor.shared.chart.ChartPaintData;
import com.lannelor.shared.i18n.L;
import com.connection.util.BaseUtils;

import contract.ConidEx;

import control.Record;

import ui.table.IExpanderDataProvider;

import utils.S;

public class CtExpanderDataProvider implements IExpanderDataProvider
{
	/**
	 * Field initializers run before constructor bodies, so each new provider starts with the
	 * loading placeholder; the copy constructor then overwrites it.
	 */
	public ChartPaintData 	m_chartPaintData = createLoadingChartData();
	
	public final ConidEx	m_key;
	public final Record		m_record;
	
	public static final String LOADING = L.getString(R.string.PLEASE_WAIT_WHILE_LOADING_CHART);
	
	/**
	 * Key, record and chart data are shared by reference with the source. A null chart data is
	 * logged and replaced, so cleanup and toLongString, which call getBitmap on it, still have an
	 * object to work on.
	 */
	public CtExpanderDataProvider(CtExpanderDataProvider other)
	{
		this.m_key = other.m_key; 
		this.m_record = other.m_record;
		this.m_chartPaintData = other.m_chartPaintData;
		if (this.m_chartPaintData == null) {
			S.err("Null expander chart paint data! Replace with default loading!");
			this.m_chartPaintData = createLoadingChartData();
		}
	}

	public CtExpanderDataProvider(Record record, ConidEx key)
	{
		this.m_record = record;
		this.m_key = key;
	}
	
	public final ChartPaintData createLoadingChartData()
	{
		return new ChartPaintData(LOADING);
	}
	
	@Override
	public boolean keyEquals(Object key)
	{
		// A key of any other type becomes null, so only ConidEx keys can match this provider's
		// key.
		ConidEx c = key instanceof ConidEx ? (ConidEx)key : null;
		return BaseUtils.equals(c, this.m_key);
	}

	@Override
	public void cleanup()
	{
		// Copies made through the copy constructor share this chart data, so once this bitmap is
		// recycled they hold a recycled bitmap too.
		Bitmap bitmap = m_chartPaintData.getBitmap();
		if (bitmap != null) {
			bitmap.recycle();
		}
	}
	
	
	
	@Override
	public String toLongString()
	{
		return m_key + " img=" + m_chartPaintData.getBitmap() + " text " + m_chartPaintData.errorText();
	}

	@Override
	public String keyString()
	{
		return String.valueOf(m_key);
	}

	public ChartPaintData chartPaintData()
	{
		return m_chartPaintData;
	}

	public void chartPaintData(ChartPaintData chartPaintData)
	{
		m_chartPaintData = chartPaintData;
	}

	public ConidEx conidEx()
	{
		return m_key;
	}

	public Record record()
	{
		return m_record;
	}

}
