/*
 * Binds one contract's chart to its screen: builds a time-series key from the contract record,
 * saved chart settings and the chart mode, subscribes to that series and hands ready-to-paint data
 * or status messages to a delegate callback. Most state changes run as tasks queued on the
 * AWorker. Each incoming result is checked against the data processor's current key, so replies
 * for an older key are dropped. Live orders and alerts are synced into a shared ChartTraderModel,
 * whose changes trigger repaints. Inner classes handle waiting for study settings, with a 300 ms
 * timer before an hourglass the user can cancel.
 */
package com.lannelor.shared.activity.base;

import account.Account;

import amc.table.ArTableRow;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;

import chart.CapabilityRecords;
import chart.ChartType;
import chart.StudiesSettings;
import chart.TimeSeriesKey;

import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.shared.R;
import com.lannelor.shared.activity.liveorders.ContractLiveOrdersTableModel;
import com.lannelor.shared.app.AWorker;
import com.lannelor.shared.chart.ChartBitmapThread;
import com.lannelor.shared.chart.ChartLookAndFeel;
import com.lannelor.shared.chart.ChartPaintData;
import com.lannelor.shared.chart.ChartPainter;
import com.lannelor.shared.chart.ChartSettingsStudiesHelper;
import com.lannelor.shared.chart.ChartTraderLine;
import com.lannelor.shared.chart.ChartTraderModel;
import com.lannelor.shared.chart.ChartUtils;
import com.lannelor.shared.chart.ChartView;
import com.lannelor.shared.chart.IChartPaintCallback;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.persistent.Config;
import com.connection.util.BaseUtils;

import connect.IServiceListener;

import contract.ConidEx;

import control.AllowedFeatures;
import control.Control;
import control.PriceRule;
import control.Record;
import control.Side;

import history.ITimeSeriesDataProcessor;
import history.SourceWidget;
import history.TimeSeriesData;
import history.TimeSeriesManager;
import history.TimeSeriesPan;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import utils.ArrayList;
import utils.S;

/**
 * Acts as the paint callback for its own painter or bitmap thread, and passes results on to the
 * delegate set in bind.
 */
public class ChartSubscription extends ChildSubscription implements IChartPaintCallback {

	/**
	 * Looked up once, when the class loads; used whenever loaded data has no bars or the chart has
	 * zero size.
	 */
	public static final String CHART_EMPTY_MESSAGE = L.getString(R.string.NO_CHART_AVAILABLE);
	/**
	 * When true, dataToPaint prepares the paint data on a ChartBitmapThread; otherwise it passes
	 * it straight to onBitmapReady.
	 */
	public static boolean s_useChartBitmapThread = false;
	public static boolean s_debugChart = false;

	public final ParentSubscription m_parent;
	public final boolean m_fullScreen; 	// is Chart shown in fullScreen
    /**
     * Starts from L's dimension and is refreshed from the bound activity's resources in bindInt;
     * it feeds the max bar count computed for each request.
     */
    public int m_chartFont = (int) L.getDimension(R.dimen.chart_font_size);
    /**
     * Bitmap size the current data was last painted for; unbindInt resets it to 0 so the next
     * subscribe with an equal key sees a size change and repaints.
     */
    public int m_chartHeight;
    public int m_chartWidth;
    /**
     * Series for the processor's current key; null while loading, after a failure or after
     * unsubscribe.
     */
    public TimeSeriesData m_data;
    /**
     * Status text (loading, failure reason, empty chart or painter error) that is shown instead of
     * a chart.
     */
    public String m_message;

    public final TimeSeriesDataProcessor m_dataProcessor = new TimeSeriesDataProcessor();
	public IChartPaintCallback m_delegate;
	public final ChartTraderModel m_chartTraderModel;
	public ChartBitmapThread m_bitmapThread;
	public ContractLiveOrdersTableModel m_ordersModel;
	public boolean m_ordersSubscribedInt;
	/**
	 * Snapshot of the live order rows, written by the orders model listener and read on the
	 * worker, hence volatile.
	 */
	public volatile ArrayList m_ordersCopy;
	public Runnable m_modelCallback;
	public StudiesSettingsRequestor m_studiesSettingsRequest;

	/** can be used to store some information at UI thread.
	 * For instance, on {@link android.support.v4.app.Fragment#onSaveInstanceState(Bundle)} and retrieved on
	 * {@link android.support.v4.app.Fragment#onViewCreated(View, Bundle)} in child classes */
	public Bundle m_sharedBundle = new Bundle();

	/** may be used to deduct ChartTraderModel based on ChartView.Mode */
	public ChartSubscription(ParentSubscription parent, boolean fullScreen, ChartView.Mode chartMode) {
		// Builds a new ChartTraderModel from the mode and passes it to the main constructor.
		this(parent, fullScreen, new ChartTraderModel(chartMode));
	}

	/**
	 * Registered on the model in bindInt and removed in unbindInt, so model changes repaint only
	 * while a screen is bound.
	 */
	public final ChartTraderModel.IListener m_chartTraderListener;

	public ChartSubscription(ParentSubscription parent, boolean fullScreen, ChartTraderModel model) {
		m_parent = parent;
		m_fullScreen = fullScreen;
		m_chartTraderListener = new ChartTraderModel.IListener() {
			@Override
			public void onChanged(final ChartTraderLine line, MotionEvent motionEvent) {
				// Any model change repaints the current data; dataToPaint does nothing while no
				// data or key is present.
				dataToPaint(m_data);
				if (line != null) {
					if (m_delegate == null) return;
					// Only a line with a side or a highlighted button counts as a release the
					// delegate must handle.
					if (line.side()!= Side.NO_SIDE || line.highlightedBtn()!=null) {
						m_delegate.onChartLineReleased(line, motionEvent);
					}
				}
			}
		};
		m_chartTraderModel = model;

		//Init "showliveorder" config to ChartTraderModel
		//for PostTrade live orders are required always
		applyShowLiveOrder();
	}
	
	public final void applyShowLiveOrder() {
		// Live orders appear only if the chart trader feature is allowed, and then when the config
		// asks for them or the mode is one of the exit-strategy or post-trade modes, which always
		// need them.
		boolean canTrade = control().allowedFeatures().allowChartTrader();
		ChartView.Mode chartMode = m_chartTraderModel.mode();
		boolean isExitStrategy = chartMode == ChartView.Mode.exitStrategy || chartMode == ChartView.Mode.exitStrategyNoParabola || chartMode == ChartView.Mode.postTradeExperience;
		setShowLiveOrder(canTrade && (Config.INSTANCE.showLiveOrder() || isExitStrategy));
	}

	public void setShowLiveOrder(boolean showLiveOrder) {
		// The flag is set on the model at once, but syncing with the orders is queued on the
		// worker, where data and order callbacks also run.
		m_chartTraderModel.showLiveOrder(showLiveOrder);
		AWorker.instance().addTask(() -> {
            syncWithOrdersModel();
        });
	}

	public static Control control() {
		return Control.instance();
	}

	@Override
	public void bind(Activity activity) {
		// Activities that are not IChartActivity are ignored, leaving no delegate and no listener.
		if (activity instanceof IChartActivity) {
			m_delegate = ((IChartActivity) activity).getChartPaintCallback();
			bindInt(activity);
		}
	}

	@Override
	public void unbind(Activity activity) {
		unbindInt();
	}

	@Override
	public void bind(IBaseFragment baseFragment) {
		if (baseFragment instanceof IChartFragment) {
			m_delegate = ((IChartFragment) baseFragment).getChartPaintCallback();
			// A fragment supplies the delegate, while font, listener and subscribe-in-bind come
			// from its host activity.
			bindInt(baseFragment.getActivity());
		}
	}

	@Override
	public void unbind(IBaseFragment baseFragment) {
		unbindInt();
		super.unbind(baseFragment);
	}
	
	public final void bindInt(Activity activity) {
		if (activity != null) {
			m_chartFont = (int) activity.getResources().getDimension(R.dimen.chart_font_size);
			m_chartTraderModel.addListener(m_chartTraderListener);
			applyShowLiveOrder();

			// Subscribing during bind is opt-in for each activity; otherwise doSubscribe starts
			// the chart.
			if (activity instanceof IChartActivity && ((IChartActivity) activity).subscribeInBind()) {
				subscribeToChart();
			}
		} else {
			logger().err(".bindInt: activity is null");
		}
	}

	public final void unbindInt() {
		m_chartTraderModel.removeListener(m_chartTraderListener);
		m_delegate = null;
		m_chartHeight = 0;
		m_chartWidth = 0;
	}

    @Override public void doSubscribe() {
		// The model gets the record before anything is subscribed, so order and alert syncing work
		// on this contract.
		m_chartTraderModel.record((control.Record)params());
        // The orders model is subscribed only if it is set and not already subscribed; the flag
        // records that this subscription started it, so doUnSubscribe undoes only its own
        // subscription.
        if (m_ordersModel!=null && !m_ordersModel.isOrdersSubscribed()) {
            m_ordersModel.subscribeData();
            m_ordersSubscribedInt = true;
        }
        subscribeToChart();
		subscribeAlerts();
    }

	@Override public void doUnSubscribe(Object key) {
		// Teardown of the series runs on the worker, next to the queued subscribe and data tasks
		// that read these fields.
		AWorker.instance().addTask(new Runnable() {
			@Override public void run() {
				stopThreadIfAlive();
                control().timeSeriesManager().unsubscribeTimeSeries(m_dataProcessor);
				// Clearing the key makes every pending data, failure and bitmap callback fail its
				// key check and be dropped.
				m_dataProcessor.key(null, m_fullScreen);
				m_message = null;
				m_data = null;
			}
		});

		unsubscribeAlerts();

		if (m_ordersSubscribedInt) {
			if (m_ordersModel!=null && m_ordersModel.isOrdersSubscribed()) {
				m_ordersModel.unsubscribeData();
				m_ordersSubscribedInt = false;
			}
		}
	}

	public TimeSeriesKey getTimeSeriesKey() {
		// Both come from the base subscription: params() must be a control Record and key() a
		// ConidEx, or no key can be built.
		control.Record record = (control.Record)params();
		ConidEx conidEx = (ConidEx) key();
		if (conidEx == null || record == null) {
			logger().warning(getClass().getSimpleName() + " returning null TimeSeriesKey since record=" + record + "; conidEx=" + conidEx);
			return null;
		}

		return getTimeSeriesKey(record, conidEx);
	}

    public TimeSeriesKey getTimeSeriesKey(Record fordingRecord, ConidEx conidEx) {
        String secType = fordingRecord.secType();
        CapabilityRecords chartData = fordingRecord.getChartCapabilities();

        // Line charts are preferred when the security type allows them; a chart type saved in
        // Config overrides this if its key maps to a known type.
        ChartType chartType = chartData.lineAllowed(secType) ? ChartType.LINE : ChartType.BAR;
        String chartTypeString = Config.INSTANCE.chartType();
        ChartType configChartType = chartTypeString != null ? ChartType.getChartTypeByKey(chartTypeString) : chartType;
        if (configChartType != null) {
            chartType = configChartType;
        }

		String timePeriod;
		String barSize;
		List<String> barSizes = chartData.getBarSizes(secType);

		ChartView.Mode mode = m_chartTraderModel.mode();
		boolean wantExtras = mode.wantExtras();
		boolean wantVolumeAndIndicators = mode.wantVolume(chartType);
		//preselected chart period logic. Leave as Same as Impact.
		timePeriod = Config.INSTANCE.getChartPeriod(getDefaultChartPeriod());
		barSize = Config.INSTANCE.barSize();
		boolean showORTH = Config.INSTANCE.chartORTH() && chartData.supportsORTH();
		boolean showIndicators = Config.INSTANCE.chartIndicators();
		boolean showAnnotation = Config.INSTANCE.chartAnnotations();

		String srcPrice = chartData.getDefaultSourcePrice(secType);
		// Studies are requested only when the source price supports them and the mode wants
		// extras, and studiesConfig can still return null.
		List studies = chartData.supportsStudies(srcPrice) && wantExtras ? studiesConfig(secType) : null;

		List timePeriods = chartData.getChartPeriods(secType);
		// A bar chart is used unless the type offers at most one bar size and allows line charts;
		// for example, barSizes ["1h"] with line allowed gives useBarChart false.
		boolean useBarChart = !(barSizes.size() <= 1 && chartData.lineAllowed(secType));
		// Period mode: the key carries a time period and no bar size. It is chosen when bars are
		// off, or when line is allowed and no bar size is saved.
		if (!useBarChart || (chartData.lineAllowed(secType) && !BaseUtils.isNotNull(barSize))) {
			List<String> periods = chartType!=ChartType.LINE ? chartData.getSupportedTimePeriodsForBarChart(secType) : timePeriods;
			// An unset period takes the last listed period; a period not in the list is swapped
			// for the nearest by length in minutes.
			timePeriod = BaseUtils.isNull(timePeriod) ? periods.get(periods.size()-1) : (periods.contains(timePeriod) ? timePeriod : getNearestBarSize(timePeriod, periods));
			barSize = null;
			// Line is forced when bars are off or the chosen period has no supported bar size.
			if (!useBarChart || !chartData.isBarSizeSupported(secType, timePeriod)) {
				chartType = ChartType.LINE;
			}
		} else {
			// Bar-size mode: no time period, a line type turns into BAR, and an unset or unlisted
			// bar size is replaced by the nearest allowed one.
			timePeriod = null;
			if (chartType == ChartType.LINE) chartType = ChartType.BAR;
			barSize = BaseUtils.isNull(barSize) || !barSizes.contains(barSize) ? getNearestBarSize(barSize, barSizes) : barSize;
		}

		// Indicators need both the config switch and a mode that wants volume for this chart type;
		// annotations need the switch and a mode that wants extras.
		String[] indicators = showIndicators && wantVolumeAndIndicators ? chartData.getIndicators(secType).toStrArray() : null;
		String[] annotations = showAnnotation && wantExtras ? chartData.getAnnotations().toStrArray() : null;

		return new TimeSeriesKey(conidEx, srcPrice, timePeriod, barSize, chartType, indicators, annotations, studies, showORTH, ChartUtils.fxPrecision(secType), TimeSeriesPan.NONE);
	}

	public final String getDefaultChartPeriod() {
		// Default passed to Config.getChartPeriod when no period is saved.
		return AllowedFeatures.impactBuild() ? "1d" : "2h";
		}

	public static List studiesConfig(String secType) {
		// Null unless a security type is given, study config is an allowed feature and studies are
		// switched on in Config.
		return secType!=null && control().allowedFeatures().allowStudyConfig() && Config.INSTANCE.chartStudies()
				? StudiesSettings.studyConfig(secType) : null;
	}

	public void subscribeToChart() {
		if (params() == null) {
			logger().warning(getClass().getSimpleName() + ".subscribeToChart ignored - no Record");
			return;
		}

		TimeSeriesKey timeSeriesKey = getTimeSeriesKey();
		if (timeSeriesKey != null) {
			// In tradingView mode no time series is subscribed, but the trader model is still
			// initialised.
			if (m_chartTraderModel.mode() != ChartView.Mode.tradingView) subscribeToChart(timeSeriesKey, false);
			m_chartTraderModel.initIfNeeded();
		} else {
			logger().warning(getClass().getSimpleName() + ".subscribeToChart ignored - no timeSeriesKey");
		}
	}

	public void reSubscribeToChart() {
		// With the processor key cleared, the next request cannot equal it, so subscribeToChart
		// takes the new-data branch after the manager's cache is cleared.
		m_dataProcessor.key(null, m_fullScreen);
		control().timeSeriesManager().clear();
		subscribeToChart();
	}

	public void subscribeToChart(TimeSeriesKey timeSeriesKeyTemplate, boolean save) {
		ConidEx conidEx = timeSeriesKeyTemplate.conidEx();
		// Combo contracts return before anything is saved or subscribed.
		if (conidEx != null && conidEx.isCombo()) return; // spreads doesn't have charts
		// Only user-driven changes (period, bar size, chart type, pan) pass save=true, so later
		// key building picks up those choices from Config.
		if (save) saveToConfig(timeSeriesKeyTemplate);

		AWorker worker = AWorker.instance();
		if (worker != null) {
			worker.addTask(new Runnable() {
				@Override public void run() {
					// A task queued before the parent was destroyed must not start a new request.
					if (m_parent.destroyed()) {
						logger().warning(".subscribeToChart inWorker ignored - Parent subscription destroyed");
						return;
					}

					int bitmapWidth = chartBitmapWidthPx();
					int bitmapHeight = chartBitmapHeightPx();

					if (Control.logAll()) S.log("Subscribe to chart:", true);
					TimeSeriesKey currentKey = m_dataProcessor.key();
					TimeSeriesManager tsManager = control().timeSeriesManager();
					// The manager is asked whether it can serve this key with the bar count the
					// current font allows; only a match plus an equal key lets the repaint-only
					// branch run.
					boolean matching = tsManager.match(timeSeriesKeyTemplate, getMaxBarsCount(timeSeriesKeyTemplate), SourceWidget.QUOTE_DETAILS);

					// A pan key goes straight to the manager; the processor key, the message and
					// the current data stay as they are.
					if (timeSeriesKeyTemplate.pan().isPan()) {
						subscribeTimeSeries();
					} else if (BaseUtils.equals(timeSeriesKeyTemplate, currentKey) && matching) {
						if (Control.logAll()) {
							S.log("Chart keys are equal:" + timeSeriesKeyTemplate.key(), true);
						}

						if (m_delegate != null) {
							if (m_data!=null || m_message!=null) {
								// With an equal key, data is repainted only if the bitmap size or
								// chart type changed since the last paint; otherwise the delegate
								// already shows the right picture.
								if (m_chartHeight != bitmapHeight || m_chartWidth != bitmapWidth || timeSeriesKeyTemplate.chartType() != currentKey.chartType()) {
									m_dataProcessor.key(timeSeriesKeyTemplate, m_fullScreen);
									if (Control.logAll()) {
										if (m_chartWidth != bitmapWidth) {
											S.log("Chart width changed form:" + m_chartWidth + " to:" + bitmapWidth, true);
										} else if (m_chartHeight != bitmapHeight) {
											S.log("Chart height changed form:" + m_chartHeight + " to:" + bitmapHeight, true);
										} else {
											S.log("Chart bitmap is empty", true);
										}
									}
									stopThreadIfAlive();
									m_chartWidth = bitmapWidth;
									m_chartHeight = bitmapHeight;
	
									if (m_data != null) {
										// A bitmap of zero size, as when the delegate reports
										// none, shows the empty-chart message instead of painting.
										if (m_data.size() > 0 && m_chartWidth > 0 && m_chartHeight > 0) {
											dataToPaint(m_data);
										} else {
											m_message = CHART_EMPTY_MESSAGE;
										}
									}
									if (m_message != null) {
										notifyDelegateMessage();
									}
								}
							}
						} else {
							if (Control.logAll()) S.log("Delegate is null", true);
						}
					} else {
						if (Control.logAll()) S.log("New chart data requested for period:" + timeSeriesKeyTemplate.key(), true);
						// The processor key is set before the subscribe call, so data arriving for
						// the new key passes the key check in TimeSeriesDataProcessor.
						m_dataProcessor.key(timeSeriesKeyTemplate, m_fullScreen);
						stopThreadIfAlive();
						// Old data is dropped and a loading message with the key's label is sent
						// at once, so the screen shows no stale chart during the request.
						m_message = L.getString(R.string.LOADING_X, timeSeriesKeyTemplate.getLabelForChart());
						m_data = null;
						notifyDelegateMessage(true);
						subscribeTimeSeries();
					}
				}

				public final void subscribeTimeSeries() {
					// A fresh request waits again for its first snapshot before telling the trader
					// model.
					m_dataProcessor.reset();
					control().timeSeriesManager().subscribeTimeSeries(timeSeriesKeyTemplate, getMaxBarsCount(timeSeriesKeyTemplate), SourceWidget.QUOTE_DETAILS, m_dataProcessor);
				}

				public final int getMaxBarsCount(TimeSeriesKey key) {
					return ChartPainter.getMaxBarsCount(m_parent.activity(), m_chartFont, key);
				}
			});
		} else {
			logger().err(".subscribeToChart ignored. worker is null");
		}
	}

	public void saveToConfig(TimeSeriesKey timeSeriesKeyTemplate) {
		String timePeriod = timeSeriesKeyTemplate.timePeriod();
		// Period and bar size are kept mutually exclusive in Config: storing one clears the other,
		// and if a key had both, the bar size is the one kept.
		if (BaseUtils.isNotNull(timePeriod)) {
			Config.INSTANCE.chartPeriodChanger("SUBSCRIPTION_CHANGER");
			Config.INSTANCE.chartPeriod(timePeriod);
			Config.INSTANCE.barSize(null);
		}

		String barSize = timeSeriesKeyTemplate.barSize();
		if (BaseUtils.isNotNull(barSize)) {
			Config.INSTANCE.barSize(barSize);
			Config.INSTANCE.chartPeriod(null);
		}

		// The chart type is always stored, so getTimeSeriesKey reuses it through Config.chartType.
		Config.INSTANCE.chartType(timeSeriesKeyTemplate.chartType().key());
	}

	public void saveTimePeriod(String timePeriod) {
		if (BaseUtils.isNotNull(timePeriod)) {
			// A chosen period becomes both the default full-chart period and the current chart
			// period.
			Config.INSTANCE.defaultFullChartPeriod(timePeriod);
			Config.INSTANCE.chartPeriod(timePeriod);
		}
	}

	public final void notifyDelegate(ChartPaintData data) {
		if (m_delegate != null) {
			// Data is labelled with the processor's current key, not the key rebuilt from the
			// record.
			m_delegate.onBitmapReady(m_dataProcessor.key(), data);
		}
	}

	/** shows the current message for the Record's TimeSeriesKey */
	public final void notifyDelegateMessage() {
		// Sends m_message with the loading flag off.
		notifyDelegateMessage(false);
	}

	public final void notifyDelegateMessage(boolean loading) {
		// The key is rebuilt from the record and Config each time, and nothing is sent if that
		// fails.
		notifyDelegateMessage(getTimeSeriesKey(), loading);
	}

	public final void notifyDelegateMessage(TimeSeriesKey key, boolean loading) {
		if (params() == null) {
			logger().warning(".notifyDelegateMessage ignored null params");
			return;
		}

		if (key!=null) {
			notifyDelegateMessage(key, m_message, loading);
		}
	}

	public final void notifyDelegateMessage(TimeSeriesKey key, String message) {
		if (params() == null) {
			logger().warning(".notifyDelegateMessage ignored null params");
			return;
		}
		
		notifyDelegateMessage(key, message, false);
	}

	public final void notifyDelegateMessage(TimeSeriesKey key, String message, boolean loading) {
		if (m_delegate != null) {
			ChartPaintData extra = new ChartPaintData(message, loading);
			m_delegate.onBitmapReady(key, extra);
		}
	}

	public final void stopThreadIfAlive() {
		// Only an alive thread is stopped and dropped; a finished thread's reference is left in
		// place.
		if (m_bitmapThread != null && m_bitmapThread.isAlive()) {
			m_bitmapThread.stopPaint();
			m_bitmapThread.interrupt();
			m_bitmapThread = null;
		}
	}

	@Override public int chartBitmapHeightPx() {
        // Reports 0 without a delegate; subscribeToChart then sees a size change and falls back to
        // the empty message.
        return m_delegate != null ? m_delegate.chartBitmapHeightPx() : 0;
    }

	@Override public int chartBitmapWidthPx() {
        return m_delegate != null ? m_delegate.chartBitmapWidthPx() : 0;
    }

	@Override public boolean isCallbackDestroyed(final ConidEx key) {
		// Without a delegate the callback counts as destroyed, so painting for this key can stop.
		return m_delegate != null ? m_delegate.isCallbackDestroyed(key) : true;
	}

	@Override public ChartLookAndFeel lookAndFeel() {
		return m_delegate != null ? m_delegate.lookAndFeel() : ChartLookAndFeel.DEFAULT;
	}

	@Override public void onBitmapReady(final TimeSeriesKey key, final ChartPaintData chartPaintData) {
        // Painter results are moved onto the worker before the key check, so they are ordered with
        // data and subscribe tasks.
        AWorker.instance().addTask(new Runnable(){
			@Override public void run() {
				// only data for the current key is delivered
				if (BaseUtils.equals(key, m_dataProcessor.key())) {
                    // Stores the painter's error text as the current message, which may clear a
                    // previous one when the text is null.
                    m_message = chartPaintData.errorText();
					notifyDelegate(chartPaintData);
				}
			}
		});
	}

	@Override public void showProgress(final String message, final TimeSeriesKey key) {
		// Only applies when the key is still current; the message is then sent under the key
		// rebuilt from the record.
		AWorker.instance().addTask(new Runnable(){
			@Override public void run() {
				if (BaseUtils.equals(key, m_dataProcessor.key())) {
					m_message = message;
					notifyDelegateMessage();
				}
			}
		});		
	}

	public final void dataToPaint(TimeSeriesData data) {
		TimeSeriesKey key = m_dataProcessor.key();
		// Called from listeners and repaint paths even before data exists, so missing key or data
		// is a silent no-op.
		if (key == null || data == null) return; // do nothing
		
		String[] indicators =  key.indicators();  
		// Indicator painting is on only when the key holds at least one indicator name.
		boolean indicatorPainting = indicators != null && indicators.length > 0;

		data.logPanBack();
		ChartPaintData chartPaintData;
		if (data.size() > 0) {
			// A full paint wraps a painter over the data, the trader model and the record, and is
			// flagged as a snapshot when the series status is SNAPSHOT.
			chartPaintData = new ChartPaintData.Full(new ChartPainter(data, indicatorPainting, key.chartType(), false, m_chartTraderModel, (Record) params()), indicatorPainting, m_fullScreen, true, m_chartTraderModel.mode());
			((ChartPaintData.Full) chartPaintData).isChartSnapshot(data.requestStatus() == TimeSeriesManager.RequestStatus.SNAPSHOT);
		} else {
			m_message = CHART_EMPTY_MESSAGE;
			chartPaintData = new ChartPaintData(m_message);
		}

		if (s_useChartBitmapThread) {
			m_bitmapThread = new ChartBitmapThread(this, data, (ConidEx)key(), chartPaintData, m_chartFont);
			m_bitmapThread.start();
			if (Control.logAll()) {
				S.log("Bitmap thread started:" + key.conidEx() + " " + data.timePeriod() , true);
			}
		} else {
			// Goes through onBitmapReady, so even the inline path is queued on the worker and
			// checked against the current key.
			onBitmapReady(data.key(), chartPaintData);
			if (Control.logAll()) {
				S.log("Will use realtime chart painting:" + key.conidEx() + " " + data.timePeriod() , true);
			}
		}
	}

	public void panBack() {
		// Reuses the saved period or bar size with a BACKWARD pan.
		updateTimeSeriesKey(null, true);
	}

	public ChartType toggleImpactCharType() {
		TimeSeriesKey prevKey = getTimeSeriesKey();
		// Returns null without changing anything when no key can be built.
		return prevKey!=null ? toggleImpactCharType(prevKey) : null;
	}
	
	private ChartType toggleImpactCharType(TimeSeriesKey prevKey) {
		// Line toggles to candle and any other type to line; for example, a LINE key becomes
		// CANDLE.
		ChartType type = prevKey.chartType() == ChartType.LINE ? ChartType.CANDLE : ChartType.LINE;

		control.Record record = (Record)params();
		String secType = record.secType();
		CapabilityRecords chartData = record.getChartCapabilities();
		String priceType = chartData.getDefaultSourcePrice(secType);
		String timePeriod = prevKey.timePeriod();

		// Candle charts need a period that has a supported bar size; otherwise the nearest period
		// from the bar-chart list is used, for example 2h with only 1h and 4h listed becomes 1h.
		if (type == ChartType.CANDLE && !chartData.isBarSizeSupported(secType, timePeriod)) {
			List<String> candleTimeSeries = chartData.getSupportedTimePeriodsForBarChart(secType);
			String nearestTimePeriod = getNearestBarSize(timePeriod, candleTimeSeries);
			if (!BaseUtils.isNull(nearestTimePeriod)) {
				S.log("bar chart does not support selected line timePeriod=" +
						timePeriod + "; switching to nearest supported " + nearestTimePeriod, true);
				timePeriod = nearestTimePeriod;
			}
		}

		String[] indicators = null;
		// Indicators are carried only when the mode wants volume for the new type, so a toggle can
		// add them or drop them.
		if (m_chartTraderModel.mode().wantVolume(type)) {
			indicators = chartData.getIndicators(secType).toStrArray();
		}

		TimeSeriesKey timeSeriesKey = prevKey.createCopy(type, timePeriod, priceType, indicators);
		// Subscribing with save=true stores the new type in Config as well.
		subscribeToChart(timeSeriesKey, true);

		return type;
	}
	
	public void updateTimeSeriesKey(String newPeriod) {
		updateTimeSeriesKey(newPeriod, false);
	}

	/** Requests the chart for the selected time period (or bar size), or pans the current key backward when panBack */
	public final void updateTimeSeriesKey(String newPeriod, boolean panBack) {
		// Starts from the key rebuilt from the record and Config, not from the processor's current
		// key.
		TimeSeriesKey oldChartKey = getTimeSeriesKey();
		if (oldChartKey != null) {
			TimeSeriesPan pan = TimeSeriesPan.NONE;
			String timePeriod = null;
			String barSize = null;

			if (panBack) {
				pan = TimeSeriesPan.BACKWARD;
				barSize = oldChartKey.barSize();
				timePeriod = oldChartKey.timePeriod();
			} else {
				// The new value replaces whichever of bar size or period the old key uses.
				if (oldChartKey.barSize() != null) {
					barSize = newPeriod;
				} else {
					timePeriod = newPeriod;
				}
			}

			// Fails when newPeriod is unset without panning, or when panning a key that has
			// neither value.
			if (BaseUtils.isNull(timePeriod) && BaseUtils.isNull(barSize)) {
				logger().err(".updateTimeSeriesKey TimeSeries & Bar Size selector failed to select proper value:" + newPeriod);
				return;
			}
			saveTimePeriod(timePeriod);
			
			TimeSeriesKey timeSeriesKey = oldChartKey.createCopy(timePeriod, barSize, pan);
			subscribeToChart(timeSeriesKey, true);
		} else {
			logger().err(".updateTimeSeriesKey getTimeSeriesKey returns null");
		}
	}

    public void setOrdersModel(ContractLiveOrdersTableModel liveOrdersTableModel) {
		// Detaches the previous callback from the previous model before a new one is attached.
		removeModelCallback(); // safekeeping
        m_ordersModel = liveOrdersTableModel;
        m_ordersModel.addExtraListener(m_modelCallback = new Runnable() {
			@Override public void run() {
				final TimeSeriesData chartData = m_data;
				// Runs on the orders model's thread; the rows are copied so worker tasks read a
				// stable snapshot.
				final ArTableRow ordersRows = m_ordersModel.rows();
				if (ChartTraderModel.extraLogs()) S.debug("orders changed (num=" + ordersRows.size() + ") - chart repaint? m_data=" + chartData);
				m_ordersCopy = new ArrayList(ordersRows);
				// Without chart data there is no price rule to map orders onto, so syncing waits
				// for onTimeSeriesDataReceived.
				if (chartData != null) {
					AWorker.instance().addTask(new Runnable() {
						@Override
						public void run() {
							syncWithOrdersModel();
							// Repaints m_data as it stands when the task runs, not the value read
							// when the orders changed.
							dataToPaint(m_data);
						}
					});
				}
			}
		});
    }

	public final void removeModelCallback() {
		// The callback reference is kept after removal; it is replaced on the next setOrdersModel.
		if (m_modelCallback!=null && m_ordersModel!=null) {
			m_ordersModel.removeExtraListener(m_modelCallback);
		}
	}
	
	public void cleanup() {
		removeModelCallback();
	}
	
	public final void syncWithOrdersModel() {
		ArrayList ordersCopy = m_ordersCopy;
		// A price rule exists only when data is loaded, so the later m_data reads rely on this
		// check.
		PriceRule priceRule = getPriceRule();
		if (priceRule != null) {
			if (m_ordersModel != null) {
				if (ordersCopy != null) {
					// Passes the order snapshot with the loaded data's low edges and price
					// increment intervals so the model can place order lines.
					m_chartTraderModel.syncWithOrdersModel(ordersCopy, priceRule, m_data.lowEdges(), m_data.priceIncrementIntervals());
				} else {
					logger().warning(".syncWithOrdersModel() no ordersCopy - ignore");
				}
			} else {
				logger().warning(".syncWithOrdersModel() no ordersModel ignore");
			}
		} else {
			logger().warning(".syncWithOrdersModel() no priceRule - ignore");
		}
	}

	public PriceRule getPriceRule() {
		return m_data != null ? m_data.priceData().priceRule() : null;
	}

	public final void subscribeAlerts() {
		Account account = control().account();
		if (account != null) {
			// Symbol and description are read only for the debug log; the model subscribes by
			// account.
			String symbol = ((Record)params()).getShortSymbol();
			String description = ((Record)params()).contractDescription1();
			if (ChartTraderModel.extraLogs()) S.debug("requestAlerts  shortSymbol=" + symbol + "; contractDescription1=" + description + " ...");
			m_chartTraderModel.subscribeAlerts(account);
		}
	}
	
	public final void unsubscribeAlerts() {
		m_chartTraderModel.unsubscribeAlerts();
	}

	/** returns the allowed size whose length in minutes is closest to the given period */
	public static String getNearestBarSize(String period, List allowedSizes) {
		// A single allowed size is returned as is, before any parsing; an empty list is an error.
		if (allowedSizes.size() == 1) {
			return (String) allowedSizes.get(0);
		}
		if (allowedSizes.size() == 0) {
			throw new IllegalArgumentException("No allowed sizes for bar chart");
		}
		Integer minutes = getMinutes(period);
		if (minutes == null) {
			// An unparsable period counts as 0 minutes, so the shortest parsable size wins.
			minutes = 0;
		}
		Map<Integer, String> sizesByMinutes = new HashMap<>();
		for (String size : (List<String>) allowedSizes) {
			Integer sizeMinutes = getMinutes(size.toLowerCase());
			if (sizeMinutes != null) {
				// Sizes are parsed in lower case; sizes that cannot be parsed are skipped, and a
				// later size with the same minutes replaces an earlier one.
				sizesByMinutes.put(sizeMinutes, size);
			}
		}
		int minDistance = Integer.MAX_VALUE;
		Integer nearestMinutes = null;
		for (Integer sizeMinutes : sizesByMinutes.keySet()) {
			int distance = Math.abs(minutes.intValue() - sizeMinutes.intValue());
			// Strict less-than keeps the first size found on a tie, which follows HashMap order.
			// For example, 120 minutes against 60 and 240 gives distances 60 and 120, so the
			// 60-minute size is returned.
			if (distance < minDistance) {
				nearestMinutes = sizeMinutes;
				minDistance = distance;
			}
		}
		return sizesByMinutes.get(nearestMinutes);
	}

	/** converts a period like "5min", "2h", "1d", "1w", "1m" or "1y" to minutes; null if it can't be parsed */
	public static Integer getMinutes(String period) {
		// Null if no suffix matches.
		if (period == null) {
			return null;
		}
		String number;
		Integer multiplier;
		// "min" is tested before the single-letter suffixes, so "m" alone means a 30-day month:
		// "1m" gives 43200 and "5min" gives 5.
		if (period.endsWith("min")) {
			number = period.substring(0, period.indexOf("min"));
			multiplier = 1;
		} else if (period.endsWith("h")) {
			number = period.substring(0, period.indexOf("h"));
			multiplier = 60;
		} else if (period.endsWith("d")) {
			number = period.substring(0, period.indexOf("d"));
			multiplier = 1440;
		} else if (period.endsWith("w")) {
			number = period.substring(0, period.indexOf("w"));
			multiplier = 10080;
		} else if (period.endsWith("m")) {
			number = period.substring(0, period.indexOf("m"));
			multiplier = 43200;
		} else if (period.endsWith("y")) {
			number = period.substring(0, period.indexOf("y"));
			multiplier = 525600;
		} else {
			number = null;
			multiplier = null;
		}
		if (BaseUtils.isNotNull(number)) {
			try {
				// The prefix must be a plain integer: "2h" parses to 2 × 60 = 120, while "1.5h"
				// logs a warning and returns null.
				return Integer.parseInt(number) * multiplier.intValue();
			} catch (NumberFormatException e) {
				S.warning("Can't parse string to number. String: " + number);
				return null;
			}
		}
		return null;
	}

	public List getTimePeriodOrBarSizeList(TimeSeriesKey key) {
		// Requires params() to be a Record.
		return ((Record)params()).getTimePeriodOrBarSizeList(key);
	}

	public void updateFromRecord() {
		// repaint since record aka ChartCapabilities could be changed
		dataToPaint(m_data);
	}

	/** Queries StudiesSettings async, controls waiting (may show hourglass) and calls 'callback' when ready.
	 * 'callback' will NOT be called if canceled by user */
	public void requestStudiesSettings(Runnable callback) {
		// do not need to request twice
		if (m_studiesSettingsRequest!=null && !m_studiesSettingsRequest.isDone()) return;

		// The requestor is kept so a second call returns while this one is pending; a cancel also
		// counts as done, so a later call can start a new query.
		m_studiesSettingsRequest = new StudiesSettingsRequestor();
		m_studiesSettingsRequest.query(new Runnable() {
			@Override
			public void run() {
				// synch for case was set in memory only (without saving config).
				Config.INSTANCE.chartStudyConfig(StudiesSettings.s_studyConfig);
				// Copies the static study settings into Config, then preselects a study from them
				// before the caller continues.
				Config.INSTANCE.chartStudyGroupConfig(StudiesSettings.s_groupConfig);

				// as long as Config was update - set also selected Studies
				ChartSettingsStudiesHelper.preselectFirstStudyIfNeeded();
				callback.run();
			}
		});
	}
	
    public class LoadingHourglassState extends StatefullSubscription.HourglassState {
		public LoadingHourglassState(final StatefullSubscription stateful, boolean canceled, Runnable cancelCallback) {
			// Qualified superclass constructor call, which the inner HourglassState of the given
			// stateful subscription requires.
			stateful.super(canceled, cancelCallback);
		}

		public void startLoading() { startAction(); }

		@Override
		public String toString() { return "ChartSubscription.LoadingHourglassState"; }
	}

	/** class to ask if needed user to wait for Studies config loading.
	 * if waiting takes more then 300 ms - hourglass added and may be used to cancel
	 * loading by user */
	public class StudiesSettingsRequestor {
		/**
		 * Set through m_cancelCallback, which the hourglass gets; a cancelled query still finishes
		 * but skips the callback.
		 */
		public boolean m_canceled; // if user pressed Cancel Loading (Hourglass) and won't to wait loading anymore
		public boolean m_done;     // request finished or dropped
		public LoadingHourglassState m_hourglassState;
		public TimerState m_waitState;

		public Runnable m_cancelCallback = new Runnable() {
			@Override
			public void run() {
				m_canceled = true;
			}
		};

		/**
		 * True once the query finished, was dropped on disconnect or was cancelled by the user.
		 */
		public boolean isDone() { return m_canceled || m_done; }

		public void query(Runnable callback) {
			if (StudiesSettings.configReceived()) {
				// Settings already in memory: the callback runs at once, on the caller's thread,
				// with no timer or hourglass.
				callback.run();
				m_done = true;
				return;
			}

			final IServiceListener conListener = new IServiceListener() {
				@Override
				public void onServices() {
					// The listener removes itself on the first services event; only a disconnect
					// ends the wait and drops the request.
					control().removeServiceListener(this);
					if (!control().isConnected()) {
						logger().err("Disconnected while waiting Studies config. cancel and dismiss");
						clearStates();
						m_done = true; // will ignore error message since not sure if sessionLost come later
					}
				}};
			control().addServiceListener(conListener);

			m_waitState = new TimerState(m_parent) {
				@Override public void timedOut() {
					// Shown only if the config has not arrived within the timer's 300 ms, so quick
					// replies never show an hourglass.
					m_hourglassState = new LoadingHourglassState(m_parent, true, m_cancelCallback);
					m_hourglassState.startLoading();
				}
				@Override public String toString() { return "ChartSubscription.TimerState"; }
			};
			m_waitState.startWaiting();

			StudiesSettings.queryConfig(new Runnable() {
				@Override
				public void run() {
					// StudyConfig received
					control().removeServiceListener(conListener);
					// The service listener and the waiting states are removed before the callback
					// runs, whether or not it was cancelled.
					clearStates();
					if (m_canceled) logger().warning("got StudyConfig but request already canceled"); else callback.run();
					m_done = true;
				}
			});
		}

		public void clearStates() {
			if (m_waitState !=null) {
				m_waitState.clearCurrentState();
				m_waitState = null;
			}
			// Hiding is queued on the worker even when no hourglass was shown; the task then does
			// nothing.
			AWorker.instance().addTask(HIDE_HOURGLASS_TASK);
		}

		public final Runnable HIDE_HOURGLASS_TASK = new Runnable() {
			@Override
			public void run() {
				// The UI is notified only when an hourglass was shown.
				if (m_hourglassState !=null) {
					m_hourglassState.clearCurrentState();
					m_hourglassState = null;
					m_parent.notifyUI();
				}
			}
		};
	}

	public abstract class TimerState extends StatefullSubscription.AbstractState {
		public Timer m_timer;

		/**
		 * Qualified superclass constructor for the inner AbstractState of the given stateful
		 * subscription.
		 */
		public TimerState(final StatefullSubscription stateful) { stateful.super(); }
		public abstract void timedOut();

		public void startWaiting() { startAction(); }

		@Override
		public void doAction() {
			final TimerTask task = new TimerTask() {
				@Override public void run() {
					// A task that fires after clearCurrentState has nulled the timer does not time
					// out.
					if (m_timer!=null) timedOut();
				}
			};
			// A new named Timer thread is started for each wait and fires once after 300 ms.
			m_timer = new Timer("TimerState");
			m_timer.schedule(task, 300);
		}

		@Override
		public boolean clearCurrentState() {
			if (m_timer !=null) {
				// Cancelling the timer stops a pending timeout before the base state is cleared.
				m_timer.cancel();
				m_timer = null;
			}
			return super.clearCurrentState();
		}

		@Override
		public void show() { } // no views, nothing to do

		@Override
		public void hide() { } // no views, nothing to do
	}
	
	////////////////////////////
	//////// inner class
	////////////////////////////
	
	public class TimeSeriesDataProcessor implements ITimeSeriesDataProcessor {
		/**
		 * Written by the subscription methods and read by manager callbacks on other threads,
		 * hence volatile; every callback compares its incoming key to it.
		 */
		public volatile TimeSeriesKey m_key;
		public volatile boolean m_fullScreen;
		/**
		 * True until the first data for the current request arrives; reset on each new
		 * subscribeTimeSeries.
		 */
		public boolean m_waitingSnapshot = true;

		@Override
		public void fail(final TimeSeriesKey incomingKey, final TimeSeriesKey panKey, final String reason) {
			AWorker.instance().addTask(new Runnable() {
				@Override public void run() {
					if (BaseUtils.equals(m_key, incomingKey)) {
						// A failure with no pan key drops the data and shows the reason for the
						// current key; a failed pan keeps the chart and shows the reason under the
						// pan key.
						if (panKey==null) {
							m_data = null;
							m_message = reason;
							notifyDelegateMessage(m_key, false);
						} else {
							notifyDelegateMessage(panKey, reason);
						}
					}
				}
			});
		}

		@Override
		public void onTimeSeriesDataReceived(final TimeSeriesKey incomingKey, final TimeSeriesData data) {
			AWorker.instance().addTask(new Runnable() {
				@Override public void run() {
					if (BaseUtils.equals(m_key, incomingKey)) {
						// Stored before the null check, so null data also replaces the previous
						// series.
						m_data = data;
						if (m_data != null) {
							if (ChartTraderModel.extraLogs()) S.debug("got chart data, " + (m_ordersCopy == null ? "ordersCopy==null" : "orders num=" + m_ordersCopy.size()));
							if (m_ordersModel != null) {
								syncWithOrdersModel(); //TODO: is that needed here?
							}
							// Only the first delivery after reset counts as the snapshot for the
							// trader model.
							if (m_waitingSnapshot) {
								m_chartTraderModel.onChartSnapshoot();
								m_waitingSnapshot = false; //TODO: is that correct to wait only for SNAPSHOT and not for STREAM?
								//TODO: can snapshot be late?
							}
						}
						m_message = null;
						if (m_delegate != null) {
							stopThreadIfAlive();
							int rc = m_data.size();
							S.debug("got " + rc + " chart bars");
							// A series with bars is painted; an empty one shows the empty-chart
							// message through showProgress.
							if (rc > 0) {
								dataToPaint(m_data);
							} else {
								showProgress(CHART_EMPTY_MESSAGE, incomingKey);
							}
						}
					}
				}
			});
		}


		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			TimeSeriesDataProcessor other = (TimeSeriesDataProcessor) o;
			// Two processors are equal when their keys are equal and their full-screen flags
			// match, so both values should be set through key(...).
			return BaseUtils.equals(m_key, other.m_key) && m_fullScreen == other.m_fullScreen;
		}

		@Override
		public int hashCode() {
			// Full screen adds 31 to the key's hash, and a null key adds 0.
			int result = (m_fullScreen ? 31 : 0);
			result += m_key != null ? m_key.hashCode() : 0;
			return result;
		}

		@Override
		public String toString() { 
			return "TimeSeriesDataProcessor[#" + System.identityHashCode(this) + " " + hashCode() + "; fullScreen=" + m_fullScreen + "; m_key=" + m_key + "]";
		}

		// getters/setters

		public TimeSeriesKey key() { return m_key; }

		public void key(TimeSeriesKey key, boolean fullScreen) {
			m_key = key;
			m_fullScreen = fullScreen;
		}

		/**
		 * Only the snapshot flag is reset; the key is left unchanged.
		 */
		public void reset() {
			m_waitingSnapshot = true;
		}
	}

	@Override public String loggerName() { return "ChartSubscription"; }

	/**
	 * Line releases reach the delegate through m_chartTraderListener, so this callback does
	 * nothing.
	 */
	@Override public void onChartLineReleased(final ChartTraderLine chartTraderLine, MotionEvent motionEvent) {
	
	}

	public ContractLiveOrdersTableModel ordersModel() { return m_ordersModel; }
	public ChartTraderModel chartTraderModel() { return m_chartTraderModel; }

	public Bundle sharedBundle() { return m_sharedBundle; }
	/**
	 * Replaces the bundle the screen uses to carry UI state across recreation.
	 */
	public void sharedBundle(Bundle sharedBundle) { m_sharedBundle = sharedBundle; }

	public interface IChartActivity {
		IChartPaintCallback getChartPaintCallback();

		void updateChartSize();

		/**
		 * When true, bindInt subscribes to the chart as soon as the activity binds.
		 */
		boolean subscribeInBind();
	}

	public interface IChartFragment {
		IChartPaintCallback getChartPaintCallback();
	}
}
