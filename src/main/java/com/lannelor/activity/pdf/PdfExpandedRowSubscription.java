/*
 * Fills one expanded table row with a performance chart image, keyed by the row's String key.
 * doSubscribe reuses or creates the provider for that key, pushes a please-wait image and sends a
 * performance query whose reply goes to the parent's listener. updateIfValid then paints the reply
 * as a chart, and processError paints the error text instead. Every push passes isValidUpdate
 * first and hands the bound receiver a new PdfExpanderDataProvider built from the current one. The
 * receiver is the activity set by bind and cleared by unbind.
 */
package com.lannelor.activity.pdf;

import amc.table.BaseTableRow;

import android.app.Activity;
import android.graphics.Bitmap;

import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.ChildSubscription;
import com.lannelor.shared.activity.base.IExpandedRowBaseDataReceiver;
import com.lannelor.shared.activity.base.IExpandedRowSubscription;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.table.PdfExpanderDataProvider;
import com.connection.util.BaseUtils;

import control.Control;

import messages.MessageProxy;
import messages.tags.FixTags;

import pdf.PdfPerformanceReply;

import ui.table.PdfExpanderPerformanceChartParams;

import utils.S;

public class PdfExpandedRowSubscription extends ChildSubscription
    implements IExpandedRowSubscription
{
    public PdfStrategiesSubscription m_parent;

    public IExpandedRowBaseDataReceiver m_receiver;
    public PdfExpanderDataProvider m_provider;
    
    /**
     * Chart size in pixels, read once from dimension resources and shared by the loading image,
     * the chart and the error image.
     */
    public final static int CHART_WIDTH = L.getDimensionPixels(R.dimen.pdf_strategy_chart_width);
    public final static int CHART_HEIGHT = L.getDimensionPixels(R.dimen.pdf_strategy_chart_height);


    public PdfExpandedRowSubscription(PdfStrategiesSubscription parent)
    {
        m_parent = parent;
    }
    
    @Override
    public void bind(Activity activity)
    {
        // Only activities implementing the receiver interface are accepted; any other activity is
        // logged and m_receiver keeps its old value.
        if (!(activity instanceof IExpandedRowBaseDataReceiver))
        {
            S.err("Unable to bind to non " + IExpandedRowBaseDataReceiver.class.getSimpleName() + "activity: " + activity);
            return;
        }
        
        m_receiver = (IExpandedRowBaseDataReceiver)activity;

        // An activity that binds while the subscription is already running gets the current
        // provider at once, instead of waiting for the next reply.
        if(subscribed())
        {
            forceUpdate(key());
        }
    }
    
    @Override
    public void unbind(Activity activity)
    {
        if (!(activity instanceof IExpandedRowBaseDataReceiver))
        {
            S.err("Unable to unbind from non " + IExpandedRowBaseDataReceiver.class.getSimpleName() + " activity: " + activity);
            return;
        }
        
        // With the receiver cleared, isValidUpdate drops every update until the next bind.
        m_receiver = null;
    }
    
    public void forceUpdate(Object forRowKey)
    {
        // Fields are read once into locals so the check and the push use the same receiver and
        // provider even if bind or unbind runs between them.
        final IExpandedRowBaseDataReceiver receiver = m_receiver;
        final PdfExpanderDataProvider provider = m_provider;
        
        if(!isValidUpdate((String) forRowKey, receiver, provider))
            return;
        
        receiver.onExpandedRowDataUpdate(new PdfExpanderDataProvider(provider));

        if(Control.logAll())
        {
            final String msg = "Row force update called :" + forRowKey;
            S.log(msg, true);
        }
    }
    
    public void updateIfValid()
    {
        final PdfPerformanceReply reply = APdfManager.instance().performanceData();
        
        final IExpandedRowBaseDataReceiver receiver = m_receiver;
        final PdfExpanderDataProvider provider = m_provider;
        
        // A missing reply, or one whose strategiesId is not this row's current key, is ignored.
        if(reply == null || !isValidUpdate(reply.strategiesId(), receiver, provider))
            return;
        
        Bitmap bmp = PdfPerformanceChart.paintChart(CHART_WIDTH, CHART_HEIGHT, reply);

        // The painted chart replaces the please-wait image before the receiver gets a provider
        // built from it.
        provider.data(bmp, null);

        receiver.onExpandedRowDataUpdate(new PdfExpanderDataProvider(provider));
    }

    public boolean processError(String error, Integer code, boolean log, MessageProxy msg)
    {
        final IExpandedRowBaseDataReceiver receiver = m_receiver;
        final PdfExpanderDataProvider provider = m_provider;

        // A null message yields a null row id; returning false tells the caller the error was not
        // shown in this row.
        final String pdfRowId = msg == null ? null : FixTags.PDF_ROW_IDENTIFIER.fromStream(msg.idMap());
        if(!isValidUpdate(pdfRowId, receiver, provider))
            return false;
        
        Bitmap bmp = PdfPerformanceChart.paintString(CHART_WIDTH, CHART_HEIGHT, error);

        provider.data(bmp, null);

        receiver.onExpandedRowDataUpdate(new PdfExpanderDataProvider(provider));

        return true;
    }


    public final boolean  isValidUpdate(
        String newUpdateKey,
        IExpandedRowBaseDataReceiver receiver,
        PdfExpanderDataProvider provider)
    {
        // drop update if no receiver present
        if(receiver == null || provider == null)
            return false;
        
        // A provider built for another row key is stale, so its update is dropped.
        if(!provider.keyEquals(key()))
        {
            return false;
        }
        
        return BaseUtils.equals(key(), newUpdateKey);
    }
    
    @Override
    public PdfExpanderPerformanceChartParams rowToParam(BaseTableRow row)
    {
        return (PdfExpanderPerformanceChartParams)row.chartParams();
    }

    @Override
    public void doSubscribe()
    {
        final String rowKey = (String) key();

        // The provider survives resubscribes to the same row and is replaced only when the key
        // differs.
        if(m_provider == null || !m_provider.keyEquals(rowKey))
        {
            m_provider = new PdfExpanderDataProvider(rowKey);
        }

        String pleaseWait = L.getString(R.string.PLEASE_WAIT_WHILE_LOADING_CHART);
        
        Bitmap pleaseWaitImg = PdfPerformanceChart.paintString(CHART_WIDTH, CHART_HEIGHT, pleaseWait);
        m_provider.data(pleaseWaitImg, pleaseWait);

        // The please-wait image goes out before the query, so the row shows it while the reply is
        // pending.
        m_receiver.onExpandedRowDataUpdate(new PdfExpanderDataProvider(m_provider));
        
        // The query carries the row key and the scanner type from the row's chart params.
        APdfManager.instance().queryPerformance(
            rowKey,
            ((PdfExpanderPerformanceChartParams) params()).priceScannerType(),
            m_parent.pdfDataListener());
    }
    
    public void doUnSubscribe(Object key)
    {
        key(null, null);
    }

    @Override
    public String strToKey(String rowKey)
    {
        return rowKey;
    }

    @Override
    public String loggerName()
    {
        return "PdfExpandedRowSubscription";
    }
}
