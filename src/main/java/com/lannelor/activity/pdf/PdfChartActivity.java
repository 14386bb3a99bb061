/*
 * Hosts the probability chart screen: it wires a PdfChartView to a PdfChartOverlay drawn over it,
 * adds two forecast panels and header buttons, and keeps a PdfChartSubscription that sends chart
 * queries. User edits on the chart come back through the view's callback and go to the
 * subscription as a PdfChartUserChanges request. Shown values are read from the APdfManager
 * singleton, not from fields here: update() pulls the latest reply into the forecast panels, chart
 * view and overlay, and updateLegend() sets the bottom legend. onCreateGuarded must run first,
 * since it creates the views, holders and config logic that every other method uses.
 */
package com.lannelor.activity.pdf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.handydsa.R;
import com.lannelor.handydsa.SubscriptionMgr;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.util.BaseUIUtil;

import control.Control;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import pdf.PdfChartReply;
import pdf.PdfChartUserChanges;

import utils.S;

@Deprecated
public class PdfChartActivity extends BaseActivity<PdfChartSubscription> {

    /**
     * Expiry taken from the launching intent and exposed through expiry(); the legend does not use
     * it and reads the manager's expiry instead.
     */
    private String m_expiry;

    private PdfChartOverlay m_chartOverlay;

    private ForecastHolder m_mktForecast;
    private ForecastHolder m_customForecast;
    private PdfChartView m_chartView;

    /**
     * Set only by getSubscription(); the chart callback dereferences this field directly, so
     * onCreateGuarded calls getSubscription() before installing that callback.
     */
    private PdfChartSubscription m_subscription;

    private PdfConfigLogic m_configLogic;

    public boolean allowShowNavMenu() {
        return Control.standaloneProbLab() == false;
    }

    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        return SubscriptionMgr.PDF_CHART;
    }

    public PdfChartSubscription getSubscription() {
        // Resolves the subscription lazily: one found by locateSubscription() is reused so its
        // state carries over, otherwise a new one is made with the PDF_CHART key; later calls
        // return the cached object.
        if (m_subscription == null) {
            PdfChartSubscription subs = locateSubscription();
            if (subs != null) { // subs from previous activity
                m_subscription = subs;
            } else { // just started
                m_subscription = new PdfChartSubscription( this, createSubscriptionKey());
            }
        }
        return m_subscription;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        setFullscreen();
        setDarkTheme();

        Intent intent = getIntent();
        m_expiry = intent.getStringExtra( "com.lannelor.intent.expiry");

        // init
        getSubscription();

        // root layout
        View pdfChart = BaseUIUtil.createLayeredLayout(this, R.layout.pdf_chart, Control.standaloneProbLab(), new PdfChartOverlay(this));
        setContentView( pdfChart);
        pdfChart.setBackgroundColor( getResources().getColor( R.color.BLACK));

        // Header buttons on either side of the label: the left one behaves like the system back
        // key, the right one tries to advance through onNext().
        Button btn = (Button)findViewById( R.id.header_to_left_of_label);
        btn.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

        btn = (Button)findViewById( R.id.header_to_right_of_label);
        btn.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                onNext();
            }
        });

        // chart
        m_chartView = (PdfChartView)findViewById( R.id.pdf_chart_area);
        // This finds the overlay created above for the layered layout, because PdfChartOverlay
        // gives itself the id R.id.pdf_chart_overlay in its init().
        m_chartOverlay = (PdfChartOverlay)findViewById( R.id.pdf_chart_overlay);
        // Links are set both ways; the overlay reads the highlighted bar and the chart position
        // from the chart view when it draws.
        m_chartOverlay.chartView( m_chartView);
        m_chartView.chartOverlay( m_chartOverlay);

        // forecasts
        m_mktForecast = new ForecastHolder( this, R.id.mkt_forecast, R.string.MARKET_FORECAST);
        m_customForecast = new ForecastHolder( this, R.id.custom_forecast, R.string.CUSTOM_FORECAST);
        // Starts with the forecast panel hidden and its placeholder label shown, and with a legend
        // that matches whatever reply the manager already holds.
        showForecast( false);
        updateLegend();

        // callback on change
        {
            PdfChartView chartView = (PdfChartView)findViewById( R.id.pdf_chart_area);
            // Each change the user makes on the chart is turned into a request and sent by the
            // subscription.
            chartView.callback( new PdfChartView.IPdfChartChanged() {
                public void changed( PdfChartUserChanges state) {
                    m_subscription.queryChart( state); // create request and send
                }
            });
        }

        { // options (share menu)
            // All three options-menu callbacks below delegate to this object and dereference it,
            // so it has to exist by the time the menu is built.
            m_configLogic = new PdfConfigLogic( this, R.id.options);
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        return m_configLogic.onCreateOptionsMenu(menu);
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        return m_configLogic.onPrepareOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected( MenuItem item) {
        // Items the config logic does not consume fall through to the base activity.
        if (m_configLogic.onOptionsItemSelected( item)) {
            return true;
        } else {
            return super.onOptionsItemSelected( item);
        }
    }

    public void updateLegend() {
        APdfManager mng = APdfManager.instance();
        PdfChartReply reply = mng.chartData();

        String legend = null;
        // With no reply the legend is set to an empty string rather than left showing an older
        // symbol and expiry.
        if (reply != null) {
            legend = L.getString( R.string.PRICE_ON, mng.symbol(), mng.expiry());
            m_chartView.bottomLegend( legend);
        } else {
            m_chartView.bottomLegend( "");
        }
    }

    public void onResumeGuarded() {
        super.onResumeGuarded();

        APdfManager mng = APdfManager.instance();
        PdfChartReply reply = mng.chartData();
        S.debug( "PdfChartActivity.onResumeGuarded() chartData=" + reply);
        // Panels are shown as soon as a reply exists; update() later narrows visibility according
        // to whether custom values are present.
        boolean showForecast = reply != null;
        showForecast( showForecast);
        if (showForecast) {
            // draw not immediately but in 0.1 secs
            new Handler().postDelayed( new Runnable() {
                public void run() {
                    update();
                }
            }, 100);
        }
    }

    private void showForecast( boolean visible) {
        // The placeholder label and the forecast panel are shown alternately, and INVISIBLE keeps
        // their space reserved. The overlay receives the custom forecast view only while the panel
        // is visible, so it checks for bubble overlap only then.
        findViewById(R.id.forecast_label).setVisibility(!visible? View.VISIBLE: View.INVISIBLE);
        findViewById(R.id.pdf_forecast).setVisibility(visible? View.VISIBLE: View.INVISIBLE);
        View customForecast = findViewById(R.id.custom_forecast);
        m_chartOverlay.customForecast( visible? customForecast : null);
    }

    public void update() {
        APdfManager mng = APdfManager.instance();
        PdfChartReply chartData = mng.chartData();
        boolean chartLoading = mng.isChartLoading();
        S.debug( "PdfChartActivity.update() chartLoading=" + chartLoading + "; chartData=" + chartData);

        if (chartData != null) {
            Double mktFcst = chartData.forwardPrice();
            Double mktVol = chartData.volatility();
            m_mktForecast.set( mktFcst, mktVol);

            Double customFcst = chartData.customForwardPrice();
            Double customVol = chartData.customVolatility();
            // The custom panel is shown when either custom value is present, and each missing
            // custom value falls back to its market value. For example, a custom price of 105 with
            // no custom volatility and a market volatility of 0.2 shows 105.00 and 20.00%.
            boolean hasCustomFcst = customFcst != null || customVol != null;
            showForecast( hasCustomFcst);

            customFcst = customFcst != null? customFcst : mktFcst;
            customVol = customVol != null? customVol : mktVol;
            m_customForecast.set( customFcst, customVol);

            // Chart data is rebuilt before the overlay redraws, because the overlay reads its
            // highlight position from the chart view.
            m_chartView.init(); // init data
            m_chartOverlay.update();

        } else {
            // Without a reply, the chart shows its loading state only while a request is in
            // flight; the forecasts reset to 0.00 and 0.00% and the panel hides in either case.
            if (chartLoading) {
                m_chartView.loading();
                m_chartOverlay.update();
            }

            m_customForecast.set( 0D, 0D);
            m_mktForecast.set( 0D, 0D);
            showForecast( false);
        }

        updateLegend();
    }

    public void onError() {
        m_chartView.unfreezeIfNeeded();
    }

    public void onMktData() {
        // runOnUiThread runs the chart view call at once when already on the UI thread, and posts
        // it to that thread otherwise.
        runOnUiThread( new Runnable() {
            public void run() {
                m_chartView.onMktData();
            }
        });
    }

    public void onBackPressed() {
        // The subscription decides whether a confirmation dialog is needed; when it shows one,
        // this returns without finishing and the screen stays open.
        if (!getSubscription().showConfirmBackDlgIfNeeded()) {
            backConfirmed();
        }
    }

    public void backConfirmed() {
        // go to prev screen
        S.log( "back confirmed - finish");
        finish();
    }

    public void onNext() {
        // The strategies screen opens only when checkNext() allows it; otherwise the press does
        // nothing here.
        if (getSubscription().checkNext()) {
            startActivity( new Intent( this, PdfStrategiesActivity.class));
        }
    }

    public String expiry() {
        return m_expiry;
    }

    /**
     * Binds one forecast panel (title, price and vol text views) inside a container layout; the
     * activity uses one holder for market values and one for custom values.
     */
    public static class ForecastHolder {

        /**
         * US symbols force a dot as decimal separator whatever the device locale. The percent
         * pattern multiplies by 100, so 0.2534 shows as 25.34% and a price of 101.5 shows as
         * 101.50.
         */
        public static final DecimalFormat PRICE_FORMAT = new DecimalFormat( "0.00", new DecimalFormatSymbols( Locale.US));
        public static final DecimalFormat VOL_FORMAT = new DecimalFormat( "0.00%", new DecimalFormatSymbols( Locale.US));

        public final TextView m_volume;
        public final TextView m_price;

        public ForecastHolder(PdfChartActivity activity, int containerId, int titleId) {
            // top layout-s
            View block = activity.findViewById(containerId);
            TextView head = (TextView) block.findViewById(R.id.head);
            head.setText(titleId);
            m_price = (TextView) block.findViewById( R.id.price);
            m_volume = (TextView) block.findViewById( R.id.vol);

            // remove bg
            View blockInner = block.findViewById( R.id.block);
            blockInner.setBackgroundDrawable(null);
        }

        /**
         * Callers pass 0D rather than null when no reply exists.
         */
        public void set(Double price, Double volume) {
            String priceStr = PRICE_FORMAT.format( price);
            m_price.setText( priceStr);
            String volStr = VOL_FORMAT.format( volume);
            m_volume.setText( volStr);
        }
    } // forecast holder
}
