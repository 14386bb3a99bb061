/*
 * Drives a bottom-sheet dialog that edits the chart settings of one record: chart type, bar size
 * or time period, extended hours, volume, annotations, studies, live orders and larger charts. The
 * constructor builds the rows from the record's chart capabilities, hides unsupported rows, loads
 * the current state through updateSelection, and only then attaches listeners. Most changes are
 * written to Config, and many also rebuild a TimeSeriesKey in createRequest and resubscribe
 * through the chart adapter's subscription. Selecting a bar size clears the time period and the
 * reverse, while the chart type is pushed to a bar or line form to match. The nested ChartPeriod
 * and BarSize classes map request tags to localized captions.
 */
package com.lannelor.shared.chart;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import chart.CapabilityRecords;
import chart.ChartType;
import chart.TimeSeriesKey;

import com.lannelor.shared.R;
import com.lannelor.shared.activity.base.ChartSubscription;
import com.lannelor.shared.activity.base.ParentSubscription;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.ui.SelectableAdapter;
import com.lannelor.shared.ui.TwsBottomSheetDialog;
import com.lannelor.shared.ui.component.ToggleButtonGroupAdapter;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import control.AllowedFeatures;
import control.Control;
import control.Record;

import history.TimePeriod;
import history.TimeSeriesPan;

import java.util.AbstractCollection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import utils.ArString;
import utils.S;

public class ChartSettingsDialog extends TwsBottomSheetDialog {
  /**
   * Resolved once at class load and truncated to int by the cast; alignView uses it as the lower
   * bound of the peek height.
   */
  public static final int MIN_DIALOG_HEIGHT      = (int)L.getDimension(R.dimen.chart_settings_dlg_min_height);
  /**
   * Upper bound on the bottom sheet width applied in alignView.
   */
  public static final int MAX_DIALOG_WIDTH      = (int)L.getDimension(R.dimen.chart_settings_dlg_max_width);

  /**
   * Toggle group of ChartType.ALL_UI values whose toggles reach m_chartTypeCallback.
   */
  public final ToggleButtonGroupAdapter m_chartTypeAdapter;
  public final ChartSettingAdapter      m_barSizeAdapter;
  public final ChartSettingAdapter   m_timePeriodAdapter;
  public final CompoundButton        m_orthCheckBox;
  public final CompoundButton        m_showLiveOrderCheckBox;
  public final CompoundButton        m_largerChartsCheckBox;
  public final CompoundButton        m_volumeCheckBox;
  public final CompoundButton        m_studiesCheckBox;
  public final CompoundButton        m_annotationCheckBox;

  public final View       m_volumeHolder;
  public final View       m_annotationHolder;
  public final View       m_orthHolder;
  public final View m_contentView;
  public final boolean m_darkTheme;

  /**
   * True only when allowed features permit study configuration and the capabilities support
   * studies for the default source price; it gates the studies rows, their listeners and
   * addStudies.
   */
  public final boolean m_showStudies;

  public final ChartAdapter  m_chartAdapter;
  public final Record        m_record;
  public final ParentSubscription m_parentSubscription;

  /**
   * Set from the subscription key in updateSelection, by a toggle, or forced to BAR or LINE by the
   * bar size and time period listeners; createRequest sends it as the chart type.
   */
  public ChartType m_selectedChartType;
  /**
   * Stays null unless addStudies runs, which happens only when m_showStudies is true.
   */
  public StudiesWrapper m_studiesWrapper;

  public ChartSettingsDialog( Activity activity, ChartAdapter chartAdapter, Record record, ParentSubscription parentSubscription, boolean darkTheme ) {
    super(activity, darkTheme ? R.style.ChartDialogDark : R.style.ChartDialog);
    setOwnerActivity( activity );

    m_darkTheme = darkTheme;
    m_chartAdapter = chartAdapter;
    m_record = record;
    m_parentSubscription = parentSubscription;

    final String secType = m_record.secType();
    final CapabilityRecords capabilityRecords = m_record.getChartCapabilities();
    // Studies support is checked for the default source price of this security type.
    final boolean showStudies = capabilityRecords.supportsStudies( capabilityRecords.getDefaultSourcePrice( secType ) );
    final AllowedFeatures allowedFeatures = Control.instance().allowedFeatures();


    m_showStudies = allowedFeatures.allowStudyConfig() && showStudies;

    // dialog content
    m_contentView = getLayoutInflater().inflate( R.layout.chart_settings_dlg, null );

    // chart type group
    ViewGroup chartTypeGroup = m_contentView.findViewById( R.id.chart_type );
    // Clears the children inflated from the layout before the group is handed to the toggle
    // adapter.
    chartTypeGroup.removeAllViews();
    m_chartTypeAdapter = new ToggleButtonGroupAdapter( m_chartTypeCallback,     // callback
                                                       12,
                                                       chartTypeGroup,
                                                       darkTheme,                 // dark-theme
                                                       ChartType.ALL_UI );        // allowed values

    // bar sizes
    RecyclerView barSize = m_contentView.findViewById( R.id.barSize );
    barSize.setHasFixedSize( true );
    // The bar size and period lists come from the capability records per security type, so
    // different contracts offer different choices.
    final ArString barSizes = capabilityRecords.getBarSizes( secType );
    m_barSizeAdapter = new BarSizeAdapter( barSizes, getContext() );
    barSize.setAdapter( m_barSizeAdapter );

    // time period
    RecyclerView timePeriod = m_contentView.findViewById( R.id.timePeriod );
    timePeriod.setHasFixedSize( true );
    final ArString chartPeriods = capabilityRecords.getChartPeriods( secType );
    m_timePeriodAdapter = new ChartPeriodAdapter( chartPeriods, getContext() );
    timePeriod.setAdapter( m_timePeriodAdapter );

    // extended hours holder
    m_orthHolder = m_contentView.findViewById( R.id.outside_rth_holder );
    // The extended-hours row appears only when the capabilities support it; createRequest also
    // checks this visibility.
    m_orthHolder.setVisibility(capabilityRecords.supportsORTH() ? View.VISIBLE : View.GONE);

    // extended hours checkbox
    m_orthCheckBox = m_contentView.findViewById( R.id.outside_rth_cb );

    // show live orders on chart ?
    final View showLiveOrdersHolder = m_contentView.findViewById( R.id.show_live_orders_holder );
    // Live orders need both the chart-trader feature and a contract that ChartTraderModel
    // supports.
    BaseUIUtil.visibleOrGone(showLiveOrdersHolder, allowedFeatures.allowChartTrader() && ChartTraderModel.isSupportedContract(m_record));

    // checkbox
    m_showLiveOrderCheckBox = m_contentView.findViewById( R.id.show_live_orders_cb );
    // This and the larger-charts state come from Config, not from the subscription key.
    m_showLiveOrderCheckBox.setChecked( Config.INSTANCE.showLiveOrder() );

    // larger chart ?
    final View largerChartsHolder = m_contentView.findViewById( R.id.larger_charts_holder );
    BaseUIUtil.visibleOrGone( largerChartsHolder, allowedFeatures.allowChartTrader() );

    // checkbox
    m_largerChartsCheckBox = m_contentView.findViewById( R.id.larger_charts_cb );
    m_largerChartsCheckBox.setChecked( Config.INSTANCE.largerCharts() );

    // volume
    m_volumeHolder = m_contentView.findViewById(R.id.volume_holder);
    m_volumeHolder.setVisibility(capabilityRecords.supportsVolume( secType ) ? View.VISIBLE : View.GONE);
    m_volumeCheckBox = m_contentView.findViewById( R.id.volume_cb );
    final View indicatorHolder = m_contentView.findViewById( R.id.indicator_holder );
    // The indicator row and the studies row both depend on m_showStudies.
    BaseUIUtil.visibleOrGone  ( indicatorHolder, m_showStudies );

    // studies
    final View studiesHolder = m_contentView.findViewById( R.id.studies_holder );
    BaseUIUtil.visibleOrGone  ( studiesHolder, m_showStudies );
    m_studiesCheckBox = m_contentView.findViewById( R.id.studies_cb );

    // annotations
    final AbstractCollection annotations = capabilityRecords.getAnnotations();
    m_annotationHolder = m_contentView.findViewById( R.id.annotations_holder );
    // The annotations row appears only when the capability list has at least one annotation.
    m_annotationHolder.setVisibility( !annotations.isEmpty() ? View.VISIBLE : View.GONE );
    m_annotationCheckBox = m_contentView.findViewById( R.id.annotations_cb );

    // The selection and checkbox listeners are attached only after this call, so loading the state
    // here writes no Config values and starts no subscription through them.
    updateSelection();

    // keep the stored studies setting in sync with the studies checkbox
    View studiesPanel = null;
    // Both branches use the whole content view as the sheet content. When studies are shown, the
    // stored studies flag is aligned with the checkbox state that updateSelection took from the
    // key.
    if (m_showStudies) {
        studiesPanel = m_contentView;
        final boolean studiesCbChecked = m_studiesCheckBox.isChecked();
        // Writes to Config only when the stored value differs.
        if(studiesCbChecked != Config.INSTANCE.chartStudies()) {
          Config.INSTANCE.chartStudies(studiesCbChecked);
        }
    } else {
        studiesPanel = m_contentView;
    }

    // A non-null bar size clears the time period, forces a bar chart type if needed, and
    // resubscribes. A null selection is ignored.
    m_barSizeAdapter.setOnItemSelectedListener(new SelectableAdapter.OnItemSelectedListener() {
      @Override public void onSelectionChange( SelectableAdapter adapter, int[] added, int[] removed ) {
        if (adapter.getSelection() != null) {
          // The time period listener ignores a null selection, so clearing it here does not loop
          // back.
          m_timePeriodAdapter.setSelection( null );

          // Example: the type is LINE and the user picks "5min". The period is cleared, the type
          // becomes BAR, and the request carries barSize "5min" with no time period.
          if( m_selectedChartType == null || !ChartType.isBarType( m_selectedChartType.key() ) ) {
            m_selectedChartType = ChartType.BAR;
            applySelection();
          }
          subscribeToChart();
        }
      }
    });

    // Mirrors the bar size listener. A non-null period clears the bar size, and a bar chart type
    // whose period has no bar support falls back to LINE.
    m_timePeriodAdapter.setOnItemSelectedListener(new SelectableAdapter.OnItemSelectedListener() {
      @Override public void onSelectionChange( SelectableAdapter adapter, int[] added, int[] removed ) {
        final String timePeriod = (String)adapter.getSelection();
        if (timePeriod != null) {
          m_barSizeAdapter.setSelection( null );

          final String secType = m_record.secType();
          final CapabilityRecords capabilityRecords = m_record.getChartCapabilities();

          // A null chart type is left unchanged. A bar type stays when the capability records
          // support bars for the chosen period.
          if( m_selectedChartType != null && ChartType.isBarType( m_selectedChartType.key() ) && !capabilityRecords.isBarSizeSupported( secType, timePeriod )) {
            m_selectedChartType = ChartType.LINE;
            applySelection();
          }
          subscribeToChart();
        }
      }
    });

    // Tapping anywhere on a row flips its checkbox, which then reaches the shared
    // m_checkBoxChangeListener; the rows below follow the same pattern.
    m_orthHolder.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick( final View v ) { m_orthCheckBox.setChecked(!m_orthCheckBox.isChecked()); }
    });
    m_orthCheckBox.setOnCheckedChangeListener( m_checkBoxChangeListener );

    showLiveOrdersHolder.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick( final View v ) { m_showLiveOrderCheckBox.setChecked(!m_showLiveOrderCheckBox.isChecked()); }
    });
    m_showLiveOrderCheckBox.setOnCheckedChangeListener( m_checkBoxChangeListener );

    largerChartsHolder.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick( final View v ) { m_largerChartsCheckBox.setChecked(!m_largerChartsCheckBox.isChecked()); }
    });
    m_largerChartsCheckBox.setOnCheckedChangeListener( m_checkBoxChangeListener );

    m_volumeHolder.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick( final View v ) { m_volumeCheckBox.setChecked(!m_volumeCheckBox.isChecked()); }
    });
    m_volumeCheckBox.setOnCheckedChangeListener( m_checkBoxChangeListener );

    m_annotationHolder.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick( final View v ) { m_annotationCheckBox.setChecked(!m_annotationCheckBox.isChecked()); }
    });
    m_annotationCheckBox.setOnCheckedChangeListener( m_checkBoxChangeListener );

    // The studies row and checkbox get listeners only when studies are shown; otherwise the
    // checkbox never writes Config or resubscribes.
    if (m_showStudies) {
      indicatorHolder.setOnClickListener( new View.OnClickListener() {
        @Override
        public void onClick( final View v ) { m_studiesCheckBox.setChecked( !m_studiesCheckBox.isChecked() ); }
      } );
    }
    if (m_showStudies) {
      m_studiesCheckBox.setOnCheckedChangeListener( m_checkBoxChangeListener );
    }

    // size the bottom sheet to the display
    setContentView( studiesPanel );
    // alignView reads the view's grandparent, so it must run after setContentView has placed the
    // view inside the sheet container.
    alignView( studiesPanel );

    if (m_showStudies) {
      // Studies are added after the content is installed, into the studies holder row.
      addStudies( (ViewGroup)studiesHolder );
    }

    setCanceledOnTouchOutside(true);
  }

  public void alignDialog() {
    // Reapplies the peek height and width rules to the content view installed by the constructor.
    alignView( m_contentView );
  }

  public static void alignView( View view ) {
    // The grandparent must carry a BottomSheetBehavior; BottomSheetBehavior.from throws
    // IllegalArgumentException when the view is not a CoordinatorLayout child with that behavior.
    View parent = (View) view.getParent().getParent();
    BottomSheetBehavior behavior = BottomSheetBehavior.from( parent );

    final DisplayMetrics dm = BaseUIUtil.getDisplayDimension( view.getContext() );

    // Portrait uses half the height and landscape two thirds, never below MIN_DIALOG_HEIGHT.
    // Example: at 1080x2160 the peek height is max(1080, min), and at 2160x1080 it is max(720,
    // min) by integer division.
    int peekSize = dm.heightPixels > dm.widthPixels ? Math.max( dm.heightPixels / 2, MIN_DIALOG_HEIGHT ) : Math.max( dm.heightPixels * 2 / 3, MIN_DIALOG_HEIGHT );
    behavior.setPeekHeight( peekSize );

    final CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) parent.getLayoutParams();
    // The sheet is as wide as the display, capped at MAX_DIALOG_WIDTH; the layout params are
    // changed in place.
    final int width = Math.min( dm.widthPixels, MAX_DIALOG_WIDTH );
    layoutParams.width = width;
  }

  @Override public void onStop() {
    // Closes any open studies UI with the dialog, then calls stopScroll with false, the opposite
    // of onStart.
    if(m_studiesWrapper != null) {
      m_studiesWrapper.dismiss();
    }
    m_chartAdapter.chartView().stopScroll( 4, false );
    super.onStop();
  }

  @Override public void onStart() {
    // Calls stopScroll with true while the dialog is visible; onStop calls it with false.
    m_chartAdapter.chartView().stopScroll( 4, true );
    super.onStart();
  }

  /**
   * Mirrors the active subscription's TimeSeriesKey into the controls. It returns early and leaves
   * them unchanged when there is no subscription or key.
   */
  public void updateSelection() {
    final ChartSubscription chartSubscription = m_chartAdapter.chartSubscription();
    if (chartSubscription == null)
      return;

    final TimeSeriesKey key = chartSubscription.getTimeSeriesKey();
    if (key == null)
      return;

    final ChartType chartType = key.chartType();
    m_selectedChartType = chartType;

    m_chartTypeAdapter.setChecked( chartType );

    final String barSize = key.barSize();
    // Values that BaseUtils.isNull treats as null become an empty selection, so usually only one
    // of bar size and time period stays selected.
    m_barSizeAdapter.setSelection( BaseUtils.isNull( barSize ) ? null : barSize );

    final String timePeriod = key.timePeriod();
    m_timePeriodAdapter.setSelection( BaseUtils.isNull( timePeriod ) ? null : timePeriod );

    m_orthCheckBox.setChecked( key.outsideRth() );

    // Volume counts as on when the key has any indicator, and annotations when it has any
    // annotation.
    m_volumeCheckBox.setChecked( key.indicators() != null && key.indicators().length > 0 );
    m_annotationCheckBox.setChecked( key.annotations() != null && key.annotations().length > 0 );

    // The studies checkbox is set only when its row is shown, and counts as on when the key has a
    // non-empty studies list.
    if (m_showStudies) {
      final List studies = key.studies();
      final boolean studiesChecked = studies != null && !studies.isEmpty();

      m_studiesCheckBox.setChecked( studiesChecked );
    }

    m_showLiveOrderCheckBox.setChecked(Config.INSTANCE.showLiveOrder());
    m_largerChartsCheckBox.setChecked(Config.INSTANCE.largerCharts());
  }

  public boolean isStudiesCheckBoxChecked() {
    return m_studiesCheckBox.isChecked();
  }

  public void setStudiesCheckBoxChecked(boolean checked) {
    // CompoundButton.setChecked notifies the change listener only when the state actually changes.
    m_studiesCheckBox.setChecked(checked);
  }

  public final void applySelection() {
    // Pushes m_selectedChartType back into the toggle group after a listener has changed it in
    // code.
    m_chartTypeAdapter.setChecked( m_selectedChartType );
  }

  /**
   * On a toggle, a non-bar type needs a time period: it keeps the current one, derives one from
   * the selected bar size, or falls back to the first supported period, then clears the bar size.
   * A bar type keeps its selection unless the selected period lacks bar support.
   */
  public final ToggleButtonGroupAdapter.Callback m_chartTypeCallback = new ToggleButtonGroupAdapter.Callback<ChartType>() {
    @Override public Context context() { return getContext(); }
    @Override public void onToggle( ChartType chartType ) {
      m_selectedChartType = chartType;

      final String secType = m_record.secType();
      final CapabilityRecords capabilityRecords = m_record.getChartCapabilities();

      String timePeriod = (String)m_timePeriodAdapter.getSelection();

      if (!ChartType.isBarType( m_selectedChartType )) {
        final String barSize = (String)m_barSizeAdapter.getSelection();
        if (timePeriod == null && barSize != null) {
          // Example: switching to a line type while bar size "1h" is selected uses
          // TimePeriod.getTimePeriodForBarSize("1h") as the period.
          timePeriod = TimePeriod.getTimePeriodForBarSize( barSize );
        }

        final ArString arString = capabilityRecords.getChartPeriods( secType );
        // A derived period that this security type does not offer is replaced by the first entry
        // in its chart period list.
        if (timePeriod == null || !arString.contains( timePeriod ))
          timePeriod = arString.getString( 0 );

        m_timePeriodAdapter.setSelection( timePeriod );
        m_barSizeAdapter.setSelection( null );
      } else {
        // A period without bar support is replaced by the last period that supports bars; with
        // only a bar size selected, nothing changes.
        if (timePeriod != null && !capabilityRecords.isBarSizeSupported( secType,  timePeriod )) {

          final String tp = capabilityRecords.findLastTimePeriodWithBarSupport( secType );
          m_timePeriodAdapter.setSelection( tp );
        }
      }

      applySelection();
      // Resubscribes even when only the toggle changed, so the request always carries the new
      // chart type.
      subscribeToChart();
    }
  };

  /**
   * Larger charts and live orders are stored in Config and refresh the display without
   * resubscribing. Every other checkbox stores its flag and then resubscribes with a rebuilt
   * request.
   */
  public final CompoundButton.OnCheckedChangeListener m_checkBoxChangeListener = new CompoundButton.OnCheckedChangeListener() {
    @Override public void onCheckedChanged( final CompoundButton buttonView, final boolean isChecked ) {
      if (buttonView == m_largerChartsCheckBox) {
        Config.INSTANCE.largerCharts( isChecked );
        // The owner activity resizes the chart only when it implements IChartActivity; the adapter
        // is told in either case.
        final Activity chartActivity = getOwnerActivity();
        if (chartActivity instanceof ChartSubscription.IChartActivity) {
          ((ChartSubscription.IChartActivity)chartActivity).updateChartSize();
        }
        m_chartAdapter.onLargerChartsUpdated();
      } else if (buttonView == m_showLiveOrderCheckBox) {
        Config.INSTANCE.showLiveOrder( isChecked );

        ChartSubscription subscription = m_chartAdapter.chartSubscription();
        if (subscription != null)
          subscription.setShowLiveOrder( isChecked );
        // Redraws the chart so live orders appear or disappear at once.
        m_chartAdapter.chartView().invalidate();
      } else {
        if (buttonView == m_orthCheckBox) {
          Config.INSTANCE.chartORTH( isChecked );
        } else if (buttonView == m_volumeCheckBox) {
          Config.INSTANCE.chartIndicators( isChecked );
        } else if (buttonView == m_annotationCheckBox) {
          Config.INSTANCE.chartAnnotations( isChecked );
        } else if (buttonView == m_studiesCheckBox) {
          // This branch is reached only when m_showStudies is true, because only then does the
          // studies checkbox get this listener, and the wrapper exists by then. The config is
          // saved before the flag flips, and the checkboxes refresh afterwards.
          m_studiesWrapper.saveStudiesConfig();
          Config.INSTANCE.chartStudies( isChecked );
          m_studiesWrapper.refreshCheckboxes();
        }
        subscribeToChart();
      }
    }
  };

  /**
   * Builds a request from the controls. Optional parts count only when their checkbox is checked
   * and their row is visible, so a hidden row never adds a checked state. Studies follow the
   * capability check, not the checkbox.
   */
  public final TimeSeriesKey createRequest() {
    final CapabilityRecords capabilityRecords = m_record.getChartCapabilities();
    final String secType = m_record.secType();

    // When included, the indicators are the full capability list for the security type, not one
    // volume entry.
    final String[] indicators = m_volumeCheckBox.isChecked() && m_volumeHolder.getVisibility() == View.VISIBLE ? capabilityRecords.getIndicators( secType ).toStrArray() : null;

    final String[] annotations = m_annotationCheckBox.isChecked() && m_annotationHolder.getVisibility() == View.VISIBLE ? capabilityRecords.getAnnotations().toStrArray() : null;

    final boolean outsideRth = m_orthCheckBox.isChecked() && m_orthHolder.getVisibility() == View.VISIBLE;

    final String defaultSourcePrice = capabilityRecords.getDefaultSourcePrice( secType );
    // The studies config comes from ChartSubscription for this security type and is null when the
    // default source price has no study support.
    final List studiesConfig = capabilityRecords.supportsStudies( defaultSourcePrice ) ? ChartSubscription.studiesConfig( secType ) : null;

    S.debug( "ChartSettingsDialog.createRequest() defaultSourcePrice=" + defaultSourcePrice + " studiesConfig=" + studiesConfig);

    return new TimeSeriesKey( m_record.conidExchObj(),
                              defaultSourcePrice,
                              (String)m_timePeriodAdapter.getSelection(),
                              (String)m_barSizeAdapter.getSelection(),
                              m_selectedChartType,
                              indicators,
                              annotations,
                              studiesConfig,
                              outsideRth,
                              ChartUtils.fxPrecision( secType ),
                              TimeSeriesPan.NONE);
  }

  public final void subscribeToChart() {
    // Does nothing when the adapter has no subscription.
    ChartSubscription subscription = m_chartAdapter.chartSubscription();
    if (subscription != null)
      subscription.subscribeToChart(createRequest(), true);
  }

  /**
   * Adds the studies UI with a notifier that resubscribes on study changes. It then asks the
   * parent's child subscription for studies settings and refreshes the wrapper when they arrive.
   */
  public final void addStudies( ViewGroup rootView ) {
    // callback to notify studies settings change
    ChartSettingsStudiesHelper.IChartNotifier notifier = new ChartSettingsStudiesHelper.IChartNotifier() {
        @Override public void notifySubscription() {
            subscribeToChart();
        }
    };

    final String secType = m_record.secType();

    m_studiesWrapper = new StudiesWrapper( this, 
                                           secType, 
                                           notifier);
    rootView.addView( m_studiesWrapper.root() );

    // The cast requires the parent's child subscription to be a ChartSubscription, or it throws
    // ClassCastException.
    ChartSubscription charSubscription = (ChartSubscription)m_parentSubscription.childSubscription();
    charSubscription.requestStudiesSettings( new Runnable() {
      public void run() {
        // The reply may arrive after the dialog closed; then it is dropped. Otherwise View.post
        // moves the save and refresh onto the UI thread.
        if (isShowing()) {
          getWindow().peekDecorView().post( new Runnable() {
            @Override public void run() {
              // Saves the current studies config before refresh rebuilds the wrapper from the new
              // settings.
              if (m_studiesWrapper != null) {
                m_studiesWrapper.saveStudiesConfig();
                m_studiesWrapper.refresh();
              }
            }
          } );
        }
      }
    } );
  }

  public boolean darkTheme() { return m_darkTheme; }

  /** Maps request tags to translated captions and accessibility captions */
  public static class ChartPeriod implements ChartSettingAdapter.ChartSetting{
    /**
     * Shared static registry keyed by request tag, filled by the static block and grown by lookup;
     * it is a plain HashMap with no synchronization.
     */
    public static final Map s_map = new HashMap();
    public ChartPeriod( String tag, int captionKey, int descriptionKey ) {
      m_tag = tag;
      // A key of -1 means no string resource, so the raw tag is shown; the accessibility caption
      // follows the same rule.
      if (captionKey == -1) {
        m_caption = m_tag;
      } else {
        m_caption = L.getString( captionKey );
      }

      if (descriptionKey == -1) {
        m_accessibilityCaption = m_tag;
      } else {
        m_accessibilityCaption = L.getString( descriptionKey );
      }
    }
    public final String m_tag;
    public final String m_caption;
    public final String m_accessibilityCaption;

    /**
     * Returns null for an unknown tag, while lookup creates an entry instead.
     */
    public static ChartPeriod get( String tag ) { return (ChartPeriod)s_map.get( tag ); }

    public static ChartPeriod lookup( String tag ) {
      ChartPeriod result = (ChartPeriod)s_map.get( tag );
      // An unknown tag is logged once and cached with tag-only captions, so later lookups return
      // it without logging again.
      if (result == null) {
        S.err( "no translation for ChartPeriod[" + tag + "]" );
        s_map.put(tag, result = new ChartPeriod( tag, -1, -1 ));
      }
      return result;
    }


    @Override public String tag() { return m_tag; }
    @Override public String caption() { return m_caption; }

    private static void add( String tag, int captionKey, int descriptionKey ) {
      s_map.put(tag, new ChartPeriod( tag, captionKey, descriptionKey ));
    }
    static {
      // Registers ten period tags. "1d", "1w" and "1m" also exist in BarSize, but the two maps are
      // separate, so the tags do not clash.
      add( "2h", R.string.CHART_PERIOD_2H, R.string.CHART_PERIOD_2H_LONG );
      add( "1d", R.string.CHART_PERIOD_1D, R.string.CHART_PERIOD_1D_LONG );
      add( "2d", R.string.CHART_PERIOD_2D, R.string.CHART_PERIOD_2D_LONG );
      add( "1w", R.string.CHART_PERIOD_1W, R.string.CHART_PERIOD_1W_LONG );
      add( "1m", R.string.CHART_PERIOD_1M, R.string.CHART_PERIOD_1M_LONG_1 );  //1m
      add( "3m", R.string.CHART_PERIOD_3M, R.string.CHART_PERIOD_3M_LONG_1 );//3m
      add( "6m", R.string.CHART_PERIOD_6M, R.string.CHART_PERIOD_6M_LONG_1 );//6m
      add( "1y", R.string.CHART_PERIOD_1Y, R.string.CHART_PERIOD_1Y_LONG );//1y
      add( "2y", R.string.CHART_PERIOD_2Y, R.string.CHART_PERIOD_2Y_LONG );//2y
      add( "5y", R.string.CHART_PERIOD_5Y, R.string.CHART_PERIOD_5Y_LONG );//5y
    }

    @Override
    public String accessibilityCaption() {
      return m_accessibilityCaption;
    }
  }

  /** Maps request tags to translated captions and accessibility captions */
  public static class BarSize implements ChartSettingAdapter.ChartSetting {
    /**
     * Registry for bar size tags, separate from ChartPeriod.s_map and filled the same way.
     */
    public static final Map s_map = new HashMap();
    public BarSize( String tag, int captionKey, int descriptionKey ) {
      m_tag = tag;
      // As in ChartPeriod, -1 falls back to the raw tag for the caption and the accessibility
      // caption.
      if (captionKey == -1) {
        m_caption = m_tag;
      } else {
        m_caption = L.getString( captionKey );
      }

      if (descriptionKey == -1) {
        m_accessibilityCaption = m_tag;
      } else {
        m_accessibilityCaption = L.getString( descriptionKey );
      }
    }
    public final String m_tag;
    public final String m_caption;
    public final String m_accessibilityCaption;

    public static BarSize get( String tag ) { return (BarSize)s_map.get( tag ); }

    /**
     * Logs and caches a tag-only entry for an unknown tag so the adapters always get a non-null
     * BarSize.
     */
    public static BarSize lookup( String tag ) {
      BarSize result = (BarSize)s_map.get( tag );
      if (result == null) {
        S.err( "no translation for BarSize[" + tag + "]" );
        s_map.put(tag, result = new BarSize( tag, -1, -1 ));
      }
      return result;
    }

    @Override public String tag() { return m_tag; }
    @Override public String caption() { return m_caption; }

    /**
     * Unlike ChartPeriod.add this is public, so other code can register bar sizes after the static
     * block, replacing any entry with the same tag.
     */
    public static  void add( String tag, int captionKey, int descriptionKey ) {
      s_map.put(tag, new BarSize( tag, captionKey, descriptionKey ));
    }

    @Override
    public String accessibilityCaption() {
      return m_accessibilityCaption;
    }

    static {
      // Registers ten bar size tags; "1w" and "1m" reuse the chart period string resources for
      // their captions.
      add( "1min", R.string.BAR_SIZE_1MIN, R.string.BAR_SIZE_1MIN_LONG );
      add( "2min", R.string.BAR_SIZE_2MIN, R.string.BAR_SIZE_2MIN_LONG );
      add( "5min", R.string.BAR_SIZE_5MIN, R.string.BAR_SIZE_5MIN_LONG );
      add( "15min", R.string.BAR_SIZE_15MIN, R.string.BAR_SIZE_15MIN_LONG );
      add( "30min", R.string.BAR_SIZE_30MIN, R.string.BAR_SIZE_30MIN_LONG );
      add( "1h", R.string.BAR_SIZE_1H, R.string.BAR_SIZE_1H_LONG );
      add( "4h", R.string.BAR_SIZE_4H, R.string.BAR_SIZE_4H_LONG );
      add( "1d", R.string.BAR_SIZE_1D, R.string.BAR_SIZE_1D_LONG );
      add( "1w", R.string.CHART_PERIOD_1W, R.string.CHART_PERIOD_1W_LONG );
      add( "1m", R.string.CHART_PERIOD_1M, R.string.CHART_PERIOD_1M_LONG_1 );  //1m
    }
  }
}
