/*
 * Parent subscription for the converter chart fragment: it owns one Record, a RecordListener and a
 * ConverterChartSubscription child that loads the chart's time series. The listener is pointed at
 * the bound fragment in preBind and cleared in postUnbind, while the record is subscribed on
 * subscribe and unsubscribed on unsubscribe. setRecord swaps records keeping that record
 * subscription paired and rekeys the child. The nested child builds its series key from the
 * record's chart capabilities and a converter-specific chart period kept in Config.
 */
package com.lannelor.activity.converter;

import chart.CapabilityRecords;
import chart.ChartType;
import chart.TimeSeriesKey;

import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.base.ChartSubscription;
import com.lannelor.shared.activity.base.ChildSubscription;
import com.lannelor.shared.activity.base.ParentSubscription;
import com.lannelor.shared.chart.ChartUtils;
import com.lannelor.shared.chart.ChartView;
import com.lannelor.shared.md.IRecordListenable;
import com.lannelor.shared.md.RecordListener;
import com.lannelor.shared.persistent.Config;
import com.connection.util.BaseUtils;

import contract.ConidEx;

import control.Record;

import history.TimeSeriesPan;

import java.util.List;

public class ConverterChartFragmentSubscription extends ParentSubscription
{
    public RecordListener m_recordListener;
    public Record                   m_record;

    /**
     * The cast relies on the child being the ConverterChartSubscription that
     * createChildSubscription returns.
     */
    public ChartSubscription chartSubscription()  { return (ChartSubscription) childSubscription(); }

    public ConverterChartFragmentSubscription(  BaseSubscription.SubscriptionKey key  )  {
        super( key );
    }

    @Override public ChildSubscription createChildSubscription()  {
        return new ConverterChartSubscription( this );
    }

    @Override public void preBind( IBaseFragment base )  {
        // Only fragments implementing IRecordListenable are attached; any other fragment leaves
        // the listener's target unchanged.
        if( m_recordListener != null )
            if( base instanceof IRecordListenable )  {
                m_recordListener.listenable( (IRecordListenable) base );
                // The current record is pushed at once so a newly bound fragment has its values
                // without waiting for the next update.
                if( m_record != null )  m_recordListener.onRecordChanged( m_record );
            }

        super.preBind( base );
    }

    @Override public void postUnbind( IBaseFragment base )  {
        if( m_recordListener != null )  m_recordListener.listenable( null );
        super.postUnbind( base );
    }

    @Override public void onSubscribe()  {
        // The record is subscribed before the base class subscribes the child.
        subscribeRecord();
        super.onSubscribe();
    }

    @Override public void onUnsubscribe()  {
        unsubscribeRecord();
        super.onUnsubscribe();
    }

    public final void subscribeRecord()  {
        // Both fields are required; with either missing nothing is subscribed, and
        // unsubscribeRecord applies the same test.
        if( m_record != null && m_recordListener != null )
            m_record.subscribe( m_recordListener );
    }

    public final void unsubscribeRecord()  {
        if( m_record != null && m_recordListener != null )
            m_record.unsubscribe( m_recordListener );
    }

    public void setRecord( Record record )  {
        if( m_record != record )  {
            // The old record is unsubscribed before it is replaced so it stops reaching the
            // listener.
            unsubscribeRecord();

            m_record = record;

            subscribeRecord();

            ChartSubscription childSubscription = chartSubscription();
            // A changed record must be non-null: null is assigned above and then throws here when
            // conidExchObj() is called.
            childSubscription.key( record.conidExchObj(), record );
        }
    }

    public RecordListener recordListener()  { return m_recordListener; }
    public void recordListener( RecordListener recordListener )  {
        m_recordListener = recordListener;
    }

    public static class ConverterChartSubscription extends ChartSubscription
    {
        public ConverterChartSubscription(  ParentSubscription parent  )  {
            super( parent, true, ChartView.Mode.converter );
        }


        @Override public String loggerName()  {  return "ConverterChartSubscription";  }



        @Override public TimeSeriesKey getTimeSeriesKey( Record record, ConidEx conidExch )  {
            String secType = record.secType();
            CapabilityRecords cr = record.getChartCapabilities();

            // Off-hours data is included only when both the user setting and the contract's
            // capabilities allow it.
            boolean includeOffHours = Config.INSTANCE.chartORTH() && cr.supportsORTH();
            String sourcePrice = cr.getDefaultSourcePrice( secType );

            List<String> supportedPeriods = cr.getChartPeriods( secType );
            String chartPeriod = Config.INSTANCE.converterChartPeriod();
            // With no converter period stored yet, the general chart period is used and saved as
            // the converter period, so later calls read it directly.
            if( BaseUtils.isNull( chartPeriod ) )  {
                chartPeriod = Config.INSTANCE.chartPeriod();
                saveTimePeriod( chartPeriod );
            }

            // A period the contract does not offer is replaced by the last supported one: with
            // supported periods p1, p2, p3 and a stored p5, p3 is used. An empty supported list
            // makes get(-1) throw.
            if( BaseUtils.isNull( chartPeriod ) || !supportedPeriods.contains( chartPeriod ) )  {
                chartPeriod = supportedPeriods.get( supportedPeriods.size()-1 );
            }

            // The converter chart is always a line chart with no pan, using the FX precision for
            // the record's security type.
            return new TimeSeriesKey( conidExch, sourcePrice, chartPeriod, null, ChartType.LINE, null, null, null,
                    includeOffHours, ChartUtils.fxPrecision( secType ), TimeSeriesPan.NONE );
        }


        @Override public void saveToConfig( TimeSeriesKey key )  {
            String tp = key.timePeriod();
            // Only a period BaseUtils.isNotNull accepts is stored, so a missing period never
            // overwrites the saved one.
            if (BaseUtils.isNotNull( tp ))
                Config.INSTANCE.converterChartPeriod( tp );
        }

        @Override public void saveTimePeriod( String timePeriod )  {
            if( BaseUtils.isNotNull( timePeriod ) )
                Config.INSTANCE.converterChartPeriod( timePeriod );
        }

    }
}
