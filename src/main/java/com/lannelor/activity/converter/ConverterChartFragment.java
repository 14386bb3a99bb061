/*
 * Shows a line chart for the currency pair chosen in the converter inside a holder view.
 * startChart resolves the pair's Record, gives it to the parent subscription, builds a
 * ChartAdapter and, after the next layout pass, binds the chart subscription, sizes the chart and
 * subscribes to its data. A null pair, or a different pair, first tears down the chart shown
 * before. Record updates from the RecordListener go to the adapter, which also serves as paint
 * callback; a null adapter means no chart, and each deferred step checks it again.
 */
package com.lannelor.activity.converter;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.lannelor.activity.base.BaseFragment;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.base.ChartSubscription;
import com.lannelor.shared.activity.base.ChildSubscription;
import com.lannelor.shared.chart.ChartAdapter;
import com.lannelor.shared.chart.ChartView;
import com.lannelor.shared.chart.IChartPaintCallback;
import com.lannelor.shared.md.IRecordListenable;
import com.lannelor.shared.md.RecordListener;

import contract.ConidEx;

import control.Control;
import control.Record;

import beltevia.AvailableCurrencyPair;

import mktdata.FlagsHolder;
import mktdata.MktDataField;

import utils.S;

public class ConverterChartFragment extends BaseFragment<ConverterChartFragmentSubscription> implements ChartSubscription.IChartFragment, IRecordListenable  {

    /**
     * Fields the record listener asks market data for: the contract description and the chart
     * periods the contract offers.
     */
    private final static FlagsHolder MKT_FLAGS = new FlagsHolder( MktDataField.CONTRACT_DESCRIPTION_1, MktDataField.AVAILABLE_CHART_PERIODS );

    private ViewGroup       m_chartHolder;
    private ChartAdapter    m_chartAdapter;
    private Record          m_record;


    private ChartSubscription getChartSubscription()  { return getSubscription().chartSubscription(); }


    @Override public void onCreateGuarded( Bundle savedInstanceState )  {
        ConverterChartFragmentSubscription sub = getOrCreateSubscription();
        // The listener is created only when the subscription has none, so a subscription reused by
        // a later fragment keeps the listener it already holds.
        if( sub.recordListener() == null )  {
            sub.recordListener( new RecordListener( this, MKT_FLAGS ) );
        }
    }


    @Override public View onCreateViewGuarded( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )  {
        View rootView = inflater.inflate( R.layout.converter_chart, container, false );

        m_chartHolder = rootView.findViewById( R.id.chart_holder );
        return rootView;
    }

    @Override public ConverterChartFragmentSubscription createSubscription( BaseSubscription.SubscriptionKey key, Object... args )  {
        return new ConverterChartFragmentSubscription( key );
    }

    public void startChart( AvailableCurrencyPair acPair )  {
        S.debug( "ConverterChartFragment.startChart() acp=" + acPair );
        // A null pair is the stop signal: the chart is torn down and the holder left empty.
        if( acPair == null )  {  stopChart();  return;  }

        String conIdEx = acPair.conidEx();
        ConidEx conIdExObj = new ConidEx( conIdEx );
        Record record = Control.instance().getRecord( conIdExObj );

        S.debug( " record=" + record );
        // When getRecord returns the same Record instance already charted, nothing is rebuilt;
        // only a different instance replaces the chart.
        if( m_record != record )  {  // new currency pair
            stopChart();

            m_record = record;

            // setRecord moves the record subscription to the new record and rekeys the child chart
            // subscription before the adapter is built on it.
            getSubscription().setRecord( record );

            ChartSubscription cSub = getChartSubscription();
            ChartView.Mode chartMode = ChartView.Mode.converter;
            // The adapter is stored before its view is added, so the layout callbacks below can
            // tell from the field whether the chart still exists.
            View chartView = (m_chartAdapter = new ChartAdapter( getActivity(), m_chartHolder, false, cSub, chartMode, record )).chart();
            m_chartHolder.addView( chartView );

            // Binding, sizing and subscribing wait for the holder's layout so updateChartSize
            // reads real sizes; the listener removes itself so it runs only once.
            m_chartHolder.getViewTreeObserver().addOnGlobalLayoutListener(  new ViewTreeObserver.OnGlobalLayoutListener()  {
                @Override public void onGlobalLayout()  {
                    m_chartHolder.getViewTreeObserver().removeOnGlobalLayoutListener( this );
                    // stopChart may have run before layout, leaving a null adapter, in which case
                    // this chart was abandoned.
                    if( m_chartAdapter == null )  return;
                    m_chartHolder.requestLayout();
                    // post defers the work to a later turn of the UI loop after requestLayout was
                    // issued; the adapter is checked again because the chart may have been stopped
                    // in between.
                    m_chartHolder.post( new Runnable()  {  @Override public void run()  {
                        if( m_chartAdapter == null )  return;

                        ChartSubscription cSub = getChartSubscription();
                        cSub.bind( ConverterChartFragment.this );
                        updateChartSize();
                        // Uses m_record as it is when this runs, not as it was when startChart was
                        // called.
                        cSub.subscribe( m_record.conidExchObj(), m_record );
                    }} );
                }
            });
        }
    }


    private void stopChart()  {
        // The chart subscription is released only when a record was being shown; the adapter is
        // destroyed either way below.
        if( m_record != null )  {
            ChildSubscription cSub = getChartSubscription();
            if( cSub != null )  cSub.unsubscribe( m_record.conidExchObj(), true );

            m_record = null;
        }

        destroyChartAdapter();
    }

    /**
     * Width comes from the holder; height is the scroll view's height minus the disclaimer and the
     * slider buttons. For example 1200 - 100 - 150 gives 950. The fragment's own height is only
     * logged. Without the scroll view nothing is resized.
     */
    public void updateChartSize()  {
        if( m_chartAdapter == null ) {  return;  }

        int width = m_chartHolder.getWidth();
        S.log( "ConverterChartFragment.updateChartSize chartHolder: width=" + width
                                                                           +"; height=" + m_chartHolder.getHeight()
                );

        Activity activity = getActivity();
        View content = activity.findViewById( R.id.ct_scroll );
        if( content != null )  {
            int cHeight = content.getHeight();
            int disclaimerHeight = content.findViewById( R.id.disclaimer_text ).getHeight();
            int fragmentHeight = content.findViewById( R.id.converter_chart_fragment ).getHeight();
            int sliderHeight = activity.findViewById( R.id.order_edit_buttons ).getHeight();
            int height = cHeight - disclaimerHeight - sliderHeight;
            S.log( " scrollHeight=" + cHeight + "; disclaimerHeight=" + disclaimerHeight
                    + "; fragmentHeight=" + fragmentHeight
                    + "; sliderHeight=" + sliderHeight
                    + " => height=" + height
            );
            m_chartAdapter.updateSize( width, height );
        }
    }

    private void destroyChartAdapter()  {
        // Views are removed even when no adapter exists, so the holder is always empty afterwards.
        m_chartHolder.removeAllViews();
        if( m_chartAdapter != null )  {
            ChartSubscription cSub = getChartSubscription();
            // The chart subscription is unbound from this fragment before the adapter it paints
            // through is destroyed.
            if( cSub != null )  cSub.unbind( this );

            m_chartAdapter.destroy();
            m_chartAdapter = null;
        }
    }

    @Override public void onDestroyGuarded()  {
        destroyChartAdapter();
        super.onDestroyGuarded();
    }

    @Override public void updateFromRecord( Record record )  {
        // Record updates that arrive with no chart shown are dropped.
        if( m_chartAdapter != null )  {
            m_chartAdapter.updateFromRecord( record );
        }
    }

    @Override public  IChartPaintCallback getChartPaintCallback()  {
        // Returns null while no chart is shown.
        return m_chartAdapter;
    }

}
