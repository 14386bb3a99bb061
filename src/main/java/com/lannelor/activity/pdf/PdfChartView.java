/*
 * Shows an interactive probability bar chart, one bar per strike range, and turns the user's
 * touches into chart edits. `init` builds the data, the x and y axes, the layer and the painter
 * from a probability string. `onDraw` hands drawing to the painter, or shows a loading text.
 * `onTouchEvent` sends events either to pinch zooming or to the painter's click, drag and release
 * handlers, which share the view's drag, selection and zoom fields. On release, an edit goes to
 * the registered callback and the view stays frozen until `unfreezeIfNeeded` runs. The x axis
 * reads the zoom fields on every translation, and `invalidateBoth` needs `chartOverlay` set
 * beforehand.
 */
package com.lannelor.activity.pdf;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.lannelor.activity.pdf.PdfBaseChartPainter.Axe;
import com.lannelor.activity.pdf.PdfChartData.PdfBar;
import com.lannelor.handydsa.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.ViewScaleGestureListener;
import com.connection.util.BaseUtils;

import control.Control;
import control.MktDataAvailability;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import pdf.PdfChartReply;
import pdf.PdfChartUserChanges;
import pdf.PdfMktUpdate;

import utils.S;

public class PdfChartView extends View {
    /**
     * Five pixels drawn, then ten skipped; used for the dashed curve that previews a whole-chart
     * drag.
     */
    public static final DashPathEffect DASHED_EFFECT = new DashPathEffect(new float[] { 5, 10 }, 0);

    /**
     * Each colour is an opaque ARGB int built by getColorFromRGB; the HIGHLIGHTED variants are
     * used only while a bar is highlighted or selected.
     */
    public static final int CHART_CHERRY = getColorFromRGB(0x7C, 0x27, 0x6D);
    public static final int CHART_CHERRY_HIGHLIGHTED = getColorFromRGB(0xA8, 0x53, 0x99);
    public static final int CHART_RED = getColorFromRGB(0xA6, 0, 0);
    public static final int CHART_RED_HIGHLIGHTED = getColorFromRGB(0xCF, 0x2C, 0x2C);
    /**
     * Used for top edges, for the dot at a bar's top and for the up and down arrows.
     */
    public static final int CHART_TOP_RED = getColorFromRGB(0xF8, 0, 0);
    public static final int CHART_BLUE = getColorFromRGB(0, 0, 0xD1);
    public static final int CHART_BLUE_HIGHLIGHTED = getColorFromRGB(0x43, 0x43, 0xDE);
    public static final int CHART_TOP_BLUE = getColorFromRGB(0x2A, 0x48, 0xFF);

    public static final int WHITE = getColorFromRGB(255, 255, 255);
    public static final int BLACK = getColorFromRGB(0, 0, 0);

    /**
     * Fills the whole view before anything else is painted.
     */
    public final Paint m_bgPaint = new Paint();
    public final Paint m_loadingPaint = new Paint();
    /**
     * Height of the touch band centred on a bar top: a press within half of it above or below the
     * top grabs the top, and presses up to half of it below the chart bottom are still accepted.
     */
    public final float m_barGrabHeight = convertMmToPixels(7.5f);
    // tolerance before a finger move counts as a drag
    public final float m_chartDragStartDistance = convertMmToPixels(2.0f);

    /**
     * Radius of the dot drawn at a bar top, and the unit that buildArrowPath scales its arrow by.
     */
    public final float m_circleRadius = convertMmToPixels(1.0f);
    /**
     * Must stay declared after m_circleRadius, because field initialisers run in order; declared
     * earlier, buildArrowPath would read a zero radius and every arrow point would collapse to the
     * origin.
     */
    public final Path m_arrowPath = buildArrowPath();
    /**
     * Created in initAll and fed every touch unless the pinch simulator is active.
     */
    public ScaleGestureDetector m_scaleDetector;
    public final ScaleListener m_scaleListener = new ScaleListener();
    /**
     * Label text size in pixels; it sets label gaps, the height of the x-axis label row and the
     * loading paint size.
     */
    public int m_textSize;

    /**
     * Set after a release sends an edit to the callback; while true, touches are refused and the
     * loading text is painted over the chart, until unfreezeIfNeeded clears it.
     */
    public boolean m_loading;
    /**
     * Data, layer and painter are rebuilt together by init; loading() nulls only the data and the
     * painter.
     */
    public PdfChartData m_pdfChartData;
    public PdfChartLayer m_pdfChartLayer;
    public PdfChartPainter m_pdfChart;

    /**
     * Text centred under the chart; set through bottomLegend.
     */
    public String m_bottomLegend;
    // state - begin
    public Float m_dy = 0f, m_dx = 0f;
    /**
     * Bar under the finger at press time; when it is null, a release clears the selection.
     */
    public PdfBar m_clickedBar;
    public boolean m_chartBarClick;         // did we clicked exactly on vertical bar ?
    /**
     * Three states compared by identity with the Boolean constants: null means undecided
     * (including presses above a bar's top band), TRUE a press on the bar body, FALSE a press in
     * the top band.
     */
    public Boolean m_chartBodyClick;        // did we clicked inside chart area - not on selected bar
    /**
     * Strike index hit on press, or -1 after reset.
     */
    public int m_clickStrikeIndex = -1;
    public int m_highlightStrikeIndex = -1; // which bar will be rendered as hilite
    public int m_selectedStrikeIndex = -1;  // this bar was selected and will be rendered as 'selected'
    /**
     * Set once a bar-top drag starts; after that, drag coordinates are no longer clamped to the
     * chart.
     */
    public boolean m_isBarTopDrag;
    /**
     * Whole-chart drag; it can start only at scale 1 with no bar selected.
     */
    public boolean m_isChartBodyDrag;
    public boolean m_isZoomPan;             // the zoomed chart is being panned horizontally
    /**
     * Press coordinates, set to -1 by reset.
     */
    public float m_startX, m_startY;
    // state - end

    public IPdfChartChanged m_callback;

    public PdfChartOverlay m_chartOverlay;

    /**
     * Zoom state: m_scale is the current factor and m_scaleOffset the committed horizontal shift.
     * m_scaleStart and m_scaleStartX snapshot the scale and focus at gesture start, and m_scaleX
     * holds the live focus or pan delta. getCurrentScaleOffset combines them.
     */
    public float m_scaleOffset = 0;
    public float m_scale = 1;
    public float m_scaleStart = 1;
    public float m_scaleStartX = 0;
    public float m_scaleX = 0;
    /**
     * When non-null, it gets touches instead of the scale detector and blocks drags; the D-pad
     * down key toggles it.
     */
    public PinchToZoomSimulator m_scaleSimulator;

    /**
     * Zoom-out icon drawn at the chart's top-left corner whenever the scale is not 1; tapping it
     * resets the zoom.
     */
    public Drawable m_zoomDrawable;


    /**
     * Called once per completed edit; the view then stays in loading mode until the owner supplies
     * new data.
     */
    public interface IPdfChartChanged {
        void changed(PdfChartUserChanges userChanges);
    }

    /**
     * All setup happens in initAll; this is the constructor used when the view is inflated from a
     * layout.
     */
    public PdfChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAll(context);
    }

    //--------------------------------------------------------------
    public Rect chartRect() {
        return m_pdfChart.m_chartRect;
    }

    public int chartLeft() {
        return m_pdfChart.m_chartRect.left;
    }

    public int chartTop() {
        return m_pdfChart.m_chartRect.top;
    }

    /**
     * Uses the screen's physical dots per inch, so one millimetre maps to about dpi / 25.4 pixels;
     * at 320 dpi, 7.5 mm gives about 94 pixels.
     */
    public float convertMmToPixels(float mm) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, mm, getResources().getDisplayMetrics());
    }

    //----------------- initialisation block - begin -------------------------------
    public void initAll( Context context ) {
        // In the layout editor, sample data is loaded so the preview shows bars.
        if( isInEditMode() )
            initFake();

        Resources res = getResources();

        m_bgPaint.setStyle( Paint.Style.FILL );
        m_bgPaint.setColor( res.getColor( R.color.BLACK ) );

        m_textSize = res.getDimensionPixelSize( R.dimen.pdf_font_size );

        m_loadingPaint.setStyle( Paint.Style.FILL );
        m_loadingPaint.setColor( res.getColor( R.color.GRAY ) );
        m_loadingPaint.setTextSize( m_textSize );
        m_loadingPaint.setAntiAlias( true);

        // The detector's callbacks go to m_scaleListener, which writes the zoom fields.
        m_scaleDetector = new ScaleGestureDetector( context, m_scaleListener);

        // Focus is needed for onKeyDown to receive the D-pad key.
        this.setFocusable( true);

        m_zoomDrawable = res.getDrawable(R.drawable.prob_lab_zoom_out);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
       // Each D-pad down press creates a simulator seeded with the current scale, or drops the
       // existing one.
       if ( keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
           if ( m_scaleSimulator == null )
                m_scaleSimulator = new PinchToZoomSimulator( this, m_scale);
           else
               m_scaleSimulator = null;
            postInvalidate();
        }
        // The event is always passed on to the superclass, so the key is not consumed here.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The debug line reads the APdfManager singleton, so it is built only outside edit mode.
        if ( !isInEditMode() ) {
            S.debug("PdfChartView.onDraw() APdfManager.chartLoading=" + APdfManager.instance().isChartLoading()
                    + ", pdfChart=" + m_pdfChart + "; chartData=" + APdfManager.instance().chartData());
        }
        int width = getWidth();
        int height = getHeight();
        // The background is painted first; if there is no painter and nothing is loading, only the
        // background shows.
        canvas.drawRect(0, 0, width, height, m_bgPaint);
        if ( m_pdfChart != null )
            m_pdfChart.draw(canvas, width, height);
        else if ( APdfManager.instance().isChartLoading() )
            paintLoading(canvas, null, width, height);
    }

    /**
     * Turns pinch callbacks into zoom fields. Begin snapshots the scale and focus, each scale step
     * updates the live values, and end commits the resulting offset. Every step repaints through
     * invalidateBoth.
     */
    public class ScaleListener extends ViewScaleGestureListener {
         public ScaleListener() {
            super( 1, 5 );
        }

        @Override
        public void onScaleBegin() {
            m_scale = scale();
            m_scaleStart = m_scale;
            m_scaleX = scaleFocusX();
            m_scaleStartX = m_scaleX;
            S.debug(" onScaleBegin() scale=" + m_scale + "; scaleStart=" + m_scaleStart + "; scaleStartX=" + m_scaleStartX + "; getCurrentScaleOffset=" + getCurrentScaleOffset());
            invalidateBoth();
        }

        @Override
        public void onScale() {
            m_scale = scale();
            m_scaleX = scaleFocusX();
            S.debug(" onScale() scale=" + m_scale + "; scaleStartX=" + m_scaleStartX + "; m_scaleX=" + m_scaleX + "; getCurrentScaleOffset=" + getCurrentScaleOffset());
            invalidateBoth();
        }

        @Override
        public void onScaleEnd() {
            m_scale = scale();
            m_scaleX = scaleFocusX();
            S.debug(" onScaleEnd() scale=" + m_scale + "; scaleStartX=" + m_scaleStartX + "; m_scaleX=" + m_scaleX + "; getCurrentScaleOffset=" + getCurrentScaleOffset());
            // The offset must be computed before the start values are reset. Afterwards the factor
            // is 1 and the start focus is 0, so getCurrentScaleOffset returns 0 - (0 - offset) *
            // 1, which is exactly the committed offset.
            m_scaleOffset = getCurrentScaleOffset();
            m_scaleStart = m_scale;
            m_scaleX = 0;
            m_scaleStartX = 0;
            S.debug("  apply scale=" + m_scale + "; scaleStartX=" + m_scaleStartX + "; getCurrentScaleOffset=" + getCurrentScaleOffset());
            invalidateBoth();
        }
    }

    // horizontal offset of the zoomed chart, kept within the chart bounds
    private float getCurrentScaleOffset() {
        float scaleFactor = m_scale / m_scaleStart;
        float ret = m_scaleX - ((m_scaleStartX - m_scaleOffset) * scaleFactor);

        // The clamp at 0 is applied even while no painter or chart rect exists yet.
        if (ret > 0) return 0;
        if (m_pdfChart == null) return ret;
        Rect m_chartRect = m_pdfChart.m_chartRect;

        if ( m_chartRect == null ) return ret;
        float chartWidth = m_chartRect.width();
        float oy = chartWidth - m_scale * chartWidth;
        return (ret < oy) ? oy : ret;
    }
    //----------------- initialisation block - end ------------------------------------

    public void initFake( ) {
        // Feeds a fixed sample probability string, with multiplier 6, strike width 5 and
        // volatility increment 0.0001, into init for the edit-mode preview.
        init( "44.6|1487||11971 49.6|1997||19405 |2735||29390 |3771||43063 64.6|5119||61917 69.6|5941||87514 70|6480||89712 72.6|7138||106755 73.6|7524||113892 |" +
                "7793||121416 75|7993||124299 75.6|8328||129334 76.6|8748||137662 |9181||146410 |9628||155591 |9939||165219 80|10170||168896 80.6|10560||175303 81.6|11051||185863 |" +
                "11561||196915 |12088||208476 |12460||220563 85|12744||225174 85.6|13212||233203 86.6|13802||246415 |14413||260217 |15033||274630 |15474||289663 90|15859||295389 90.6|" +
                "17294||305380 94.6|18741||374556 95|20083||381490 99.6|21414||474472 100|22028||482395 104.6|22566||584386 105|22049||592735 109.6|21407||694821 110|19758||702742 114.6|" +
                "15654||794221 119.6|10916||872490 |7780||927071 126.6|6291||942630 |5022||955212 |3963||965256 |3100||973182 |2407||979382 |1858||984195 ",
            6, 5.0, 0.0001d);
    }

    public boolean hasChartData() { return m_pdfChart != null; }

    /**
     * Returns null while the whole chart is dragged or a pinch is in progress, so no highlight box
     * shows then.
     */
    public PdfHighlightBarData calcHighlightBarData() {
        if ( (m_pdfChart != null) && !m_isChartBodyDrag && !m_scaleDetector.isInProgress() )
            return m_pdfChart.calcHighlightBarData();
        return null;
    }

    /**
     * Takes the latest reply from APdfManager and clears the frozen loading state before
     * rebuilding the chart from it.
     */
    public void init() {
        PdfChartReply reply = APdfManager.instance().chartData();
        String probabilities = reply.probabilities();
        int multiplier = reply.multiplier();
        double strikeWidth = reply.strikeWidth();
        double volIncr = reply.volIncrement();
        unfreezeIfNeeded();
        init( probabilities, multiplier, strikeWidth, volIncr );
    }

    /**
     * Acts only after a release has sent an edit: it clears the drag state and the selection and
     * repaints.
     */
    public void unfreezeIfNeeded() {
        if ( m_loading) {
            m_loading = false;
            reset();
            m_selectedStrikeIndex = -1;
            postInvalidate();
        }
    }

    /**
     * Rebuilds the chart completely. Zoom fields and selection indices are left as they are; only
     * the clicked bar is cleared.
     */
    public void init(String probabilities, int multiplier, double strikeWidth, double volIncr) {
        m_pdfChartData = new PdfChartData( probabilities, multiplier, strikeWidth, volIncr );
        // A data maximum of 0.20 gives an axis top of 0.23.
        double maxPdf = m_pdfChartData.getPdfAxeMax() * 1.15d; // 15% padding on top
        double strikeMin = m_pdfChartData.strikeMin();
        double strikeMax = m_pdfChartData.strikeMax();

        // The axis ends one reference strike width past the last strike, because each bar spans
        // from its strike to strike plus width.
        PdfBarXAxe xAxe = new PdfBarXAxe( strikeMin, strikeMax+m_pdfChartData.refStrikeWidth(), 5, "0" );
        // The first argument becomes the axis maximum (the minimum is fixed at 0) and the second
        // the unzoomed maximum; the .02 step is replaced by calcBestStep.
        PdfBarYAxe yAxe = new PdfBarYAxe(maxPdf, maxPdf, .02, "0%");
        m_pdfChartLayer = new PdfChartLayer( xAxe, yAxe, m_pdfChartData.bars() );

        m_pdfChart = new PdfChartPainter( m_pdfChartLayer );
        m_clickedBar = null;
        postInvalidate();
    }

    /**
     * Drops the chart so onDraw shows the centred loading text while APdfManager reports loading;
     * touches then do nothing except be accepted.
     */
    public void loading() {
        S.debug( "PdfChartView.loading()" );
        m_pdfChart = null;
        m_pdfChartData = null;
        reset();
        m_selectedStrikeIndex = -1;
        postInvalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false while frozen means the rest of the gesture is not delivered to this
        // view.
        if ( m_loading )
            return false;
        if ( m_pdfChart != null ) {
            // The simulator takes precedence over the detector. While a real pinch runs,
            // stopAdjustments clears any bar drag, so adding a second finger cancels an edit in
            // progress.
            if ( m_scaleSimulator != null ) {
                m_scaleSimulator.onTouchEvent(event);
            } else if ( m_scaleDetector != null ) {
                m_scaleDetector.onTouchEvent(event);
                if ( m_scaleDetector.isInProgress() )
                    m_pdfChart.stopAdjustments();
                else
                    m_pdfChart.onTouchEvent(event);
            } else {
                m_pdfChart.onTouchEvent(event);
            }
            // Runs after every event: it drops the visible-bar cache so the y axis is recomputed,
            // repaints, and updates the overlay.
            invalidateBoth();
        }
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    // special axe with custom transformation
    public class PdfBarXAxe extends Axe {

        public PdfBarXAxe(double min, double max, double step, String format) {
            super(min, max, step, format);
        }

        @Override
        public int translate( Double value, int pixels ) {
            double currentOffset = getCurrentScaleOffset();
            // A null value maps to the bare offset, which is where the axis minimum lands.
            if ( value == null ) return (int)currentOffset;
            double range = this.m_max - this.m_min;
            // With axis 40 to 140, 400 pixels, scale 2 and offset -100, strike 65 maps to 400 * 2
            // / 100 * 25 - 100 = 100.
            return (int) (pixels * m_scale / range * (value - this.m_min) + currentOffset);
        }

        @Override
        public double unTranslate(int pixels, int dimension) {
            float dims = dimension * m_scale;
            double currentOffset = getCurrentScaleOffset();

            // This is the inverse of translate: pixel 100 with the same settings gives 40 + 200 /
            // 800 * 100 = 65.
            return super.m_min + ((pixels - currentOffset ) / dims * (super.m_max - super.m_min ));
        }

        @Override
        public void paintHorizontal( Paint paint, Canvas canvas, Object[] bars, Rect chartRect, int chartHeight ) {
            paintHorizontal( paint, canvas, (PdfBar[]) bars, chartRect, chartHeight );
        }

        /**
         * Draws a tick and a centred strike label at every bar's strike except the first. A label
         * is skipped when it would overlap the previous label or run past the right edge, but its
         * tick is still drawn.
         */
        public void paintHorizontal( Paint paint, Canvas canvas, PdfBar[] bars, Rect chartRect, int chartHeight ) {
            paint.setColor(WHITE);
            int left = chartRect.left;
            int right = chartRect.right;
            int bottom = chartRect.bottom;
            int chartWidth = chartRect.width();

            // The label baseline sits 1.1 text sizes below the chart bottom.
            int textY = bottom + (int) (paint.getTextSize() * 1.1);
            int rightLeft = left;
            for( int i = 0, size = bars.length; i < size; i++ ) {
                PdfBar bar = bars[i];
                Double strike = bar.getStrike();
                // skipping first index
                if( i > 0 ) {
                    // translate returns a position relative to the chart's left edge, hence the
                    // added left.
                    int middleLine = left + this.translate( strike, chartWidth );
                    // line might be out of box. skip it if so
                    if( middleLine < left || middleLine > right )
                        continue;

                    canvas.drawLine(middleLine, bottom, middleLine, bottom + 4, paint);

                    String value = bar.strikeStr();
                    int textX = (int) paint.measureText( value ) / 2;
                    int lab1 = middleLine - textX;
                    int lab2 = middleLine + textX;

                    // just skipping rendering strike text
                    if ( ( lab1 < rightLeft) || ( lab2 > right) )
                        continue;
                    canvas.drawText( value, lab1,  textY, paint );
                    // The next label has to start at least half a text size past this label's
                    // right end.
                    rightLeft = lab2 + (m_textSize / 2);
                }
            }
        }

        @Override
        public int measureHeight( Rect chartRect, Paint paint ) {
            double ratio = 1.3;
            return (int)(ratio * paint.getTextSize());
        }
    }

    /**
     * Linear probability axis starting at 0. m_noZoomMax keeps the unzoomed top, so label width is
     * measured against it and the axis column does not change width when zooming lowers the
     * visible maximum.
     */
    public static class PdfBarYAxe extends Axe {
        // extra space kept next to the axis labels, as a share of the label width
        public static float RIGHT_GAP_RATIO = 0.2f;

        /**
         * Candidate steps, tried from smallest to largest; each is paired with the format at the
         * same index, so finer steps show one decimal.
         */
        public static final double[] Y_STEPS = {
            .001, .002, .005,
            .01,  .02,.05,
            .1,   .2,.5
        };
        public static final String[] Y_FORMATS = {
                "0.0%", "0.0%", "0.0%",
                "0%", "0%","0%",
                "0%", "0%","0%",
        };
        public final double m_noZoomMax;

        /**
         * Go by the order: min becomes the axis top and noZoomMax is stored for width measurement.
         */
        public PdfBarYAxe(double min, double noZoomMax, double step, String format) {
            super(0, min, step, format);
            m_noZoomMax = noZoomMax;
        }

        @Override
        public int measureWidth( Rect chartRect, Paint paint, Object[] bars) {
            return measureWidth( chartRect, paint, (PdfBar[]) bars );
        }

        /**
         * The step is chosen first so labels are measured in their final format; the returned
         * width is the widest label plus 20%, for example 50 pixels becomes 60.
         */
        public int measureWidth( Rect chartRect, Paint paint, PdfBar[] bars) {
            this.calcBestStep( chartRect, paint );

            int textWidth = 0;
            // The loop adds the step repeatedly, so the set of measured labels depends on
            // floating-point accumulation near noZoomMax.
            for (double pdf = this.m_min; pdf <= m_noZoomMax; pdf += this.m_step) {
                String value = this.format(pdf);
                textWidth = Math.max(textWidth, (int) paint.measureText(value));
            }
            return (int)(textWidth * (1 + RIGHT_GAP_RATIO));
        }

        /**
         * Picks the smallest step whose label count fits the height. Height 300 and text size 20
         * allow 300 / 26 = 11 labels. For a range of 0.23, step .02 gives 12 labels, too many,
         * while .05 gives 5, so .05 with format "0%" is chosen.
         */
        public void calcBestStep( Rect chartRect, Paint paint ) {
            double ratio = 1.3;
            int height = chartRect.height();
            int maxCount = (int)(height / ((int) paint.getTextSize() * ratio));
            double range = this.m_max - this.m_min;
            int i;
            for ( i = 0; i < Y_STEPS.length; i++) {
                double step = Y_STEPS[i];
                int count = (int) Math.round( range / step );
                if ( count <= maxCount )
                    break;
            }
            // If even the largest step gives too many labels, the previous step and format are
            // kept.
            if ( i >= Y_STEPS.length )
                return;
            this.m_step = Y_STEPS[i];
            this.setFormat( Y_FORMATS[i] );
        }

        @Override
        public void paintVertical( Paint paint, Canvas canvas, Object[] bars, Rect chartRect ) {
            paintVertical( paint, canvas, (PdfBar[]) bars, chartRect );
        }

        /**
         * Labels start one step above 0 and go up to the axis maximum. A label is drawn only while
         * its upper half stays below the view's top edge.
         */
        public void paintVertical( Paint paint, Canvas canvas, PdfBar[] bars, Rect chartRect ) {
            paint.setColor( WHITE );

            int left = chartRect.left;
            int top = chartRect.top;
            int bottom = chartRect.bottom;
            int height = bottom - top;
            int textHeight = (int)(paint.getTextSize());
            int count = (int)Math.round( (this.m_max -this.m_min) / this.m_step  );
            double pdf = this.m_min;
            // Undoes measureWidth's 20% gap to find the right edge of the label column: a chart
            // left of 60 gives 60 - 0.2 * 60 / 1.2 = 50.
            float textWidth = left - (RIGHT_GAP_RATIO * left / (1 + RIGHT_GAP_RATIO)) ;
            int textHeight2 = textHeight / 2;
            // skipping 1st
            for( int i = 0; i <= count; i++) {
                if ( i > 0 ) {
                    // translate measures upward from the bottom, so it is subtracted from the
                    // chart bottom.
                    float y = bottom - this.translate( pdf, height );
                    if( y - textHeight2 >  0 ) {
                        String value = this.format(pdf);
                        // This is the full text width, so labels end at the right
                        // edge of the column.
                        int valueWidth = (int) paint.measureText(value);

                        canvas.drawLine(left - 4, y, left, y, paint);
                        canvas.drawText(value, textWidth - valueWidth, y + textHeight2, paint);
                    }
                }
                pdf += this.m_step;
            }
        }
    }

    /**
     * Without a chart rect the text is centred in the view; with one it sits near the chart's
     * top-left corner.
     */
    public void paintLoading( Canvas canvas, Rect chartRect, int width, int height) {
        float textSize = m_loadingPaint.getTextSize();
        String text = L.getString(R.string.LOADING_);
        float textWidth = m_loadingPaint.measureText( text );
        float x, y;
        if ( chartRect == null ) {
            x = (width - textWidth) / 2;
            y = (height - textSize) / 2;
        }
        else {
            x =  chartRect.left + (textSize / 2);
            y = chartRect.top +  textSize;
        }

        canvas.drawText( text, x, y, m_loadingPaint );
    }

    /**
     * Adds axis titles, a market data watermark and all the click, drag and release logic to the
     * base painter; the gesture code works directly on the outer view's state fields.
     */
    public class PdfChartPainter extends PdfBaseChartPainter {
        public int m_mktWatermarkFontSize;
        public int m_delayedFontSize;
        public int m_darkGray;
        public final PdfBaseChartPainter.ChartLayer m_layer;

        public PdfChartPainter(PdfBaseChartPainter.ChartLayer layer) {
            super(PdfChartView.this.isInEditMode(), PdfChartView.this.getResources(), layer);
            this.m_layer = layer;
        }

        //------------------------------------------------------
        @Override
        public void initFromResources( boolean editMode, Resources resources) {
            super.initFromResources( editMode, resources );

            // The layout editor gets fixed font sizes instead of resource dimensions.
            m_mktWatermarkFontSize = editMode ? 17 : getDimensionPixels(resources, R.dimen.pdf_mkt_watermark_font_size);
            m_delayedFontSize = editMode ? 15 : getDimensionPixels(resources, R.dimen.pdf_delayed_watermark_font_size);

            m_darkGray = getColor( resources, R.color.pdf_delayed_gray );
        }

        // paint itself in parent's area
        //------------------------------------------------------
        @Override
        public void drawChart(Canvas canvas, int width, int height) {
            super.drawChart( canvas, width, height);

            // This height is used only to centre the rotated y-axis title vertically.
            int chartHeight = height - (int) (m_textSize * 1.3);
            int chartWidth = width;

            float dist = m_textSize * 0.3f;
            m_paint.setColor(m_white);

            String bottomlabel = (isInEditMode()) ? "TSLA price on Jul 18'14" : m_bottomLegend;
            float textWidth = m_paint.measureText(bottomlabel);
            canvas.drawText( bottomlabel, m_chartRect.left + (chartWidth - m_chartRect.left - textWidth) / 2, m_chartRect.bottom - dist, m_paint);

            String yText = ( isInEditMode() ) ? "Probability" : PdfChartView.this.getResources().getString(R.string.PROBABILITY);
            float yTextWidth = m_paint.measureText(yText);
            canvas.save();
            // After rotating by -90 degrees, canvas x runs upward on screen and canvas y runs
            // rightward. The translation and the -width/2 shift centre the title at half of
            // chartHeight, and the drawText y argument becomes the title's horizontal position.
            canvas.rotate(-90);
            canvas.translate(-chartHeight / 2, 0);
            canvas.drawText(yText, -yTextWidth  / 2 , + m_chartRect.left + m_textSize, m_paint );
            // Restores the unrotated canvas so market data and later drawing use normal
            // coordinates.
            canvas.restore();

            paintMktData(canvas, dist );
        }

        /**
         * Chooses the bar to describe: a selected bar wins; otherwise the pressed bar when its top
         * band was grabbed; otherwise the highlighted or pressed bar. It returns a strike-range
         * label, a formatted probability and the bar's box, or null when no bar applies.
         */
        public PdfHighlightBarData calcHighlightBarData() {
            if ( m_chartRect == null )
                return null;

            int clickStrikeIndex;
            // we are picking already selected bar
            if ( m_selectedStrikeIndex != -1 )
                clickStrikeIndex = m_selectedStrikeIndex;
            else
                if ( m_chartBodyClick == Boolean.FALSE )
                    clickStrikeIndex = m_clickStrikeIndex;  // we clicked/dragged bar top
                else
                    clickStrikeIndex = (m_highlightStrikeIndex != -1) ? m_highlightStrikeIndex : m_clickStrikeIndex;

            if ( clickStrikeIndex >= 0 ) {
                PdfBar[] bars = (PdfBar[]) m_layer.bars();
                PdfBar bar = bars[ clickStrikeIndex ];

                Rect barRect = new Rect();
                m_pdfChartLayer.calcBarLeftRight( barRect, m_chartRect, bar );

                Double valueInPercent = bar.customPdfAxe();
                if ( valueInPercent == null )
                    valueInPercent = bar.marketPdfAxe();
                // During a top drag, the value shown follows the finger rather than the stored
                // value.
                if ( m_isBarTopDrag )
                    valueInPercent = getValueWithDelta( valueInPercent );
                if ( valueInPercent == null ) return null;

                int chartHeight = m_chartRect.height();
                int barTop = m_chartRect.height() - m_pdfChart.m_layer.m_yAxe.translate( valueInPercent, chartHeight);
                barRect.top = barTop;
                String currentStrike = bar.strikeStr();
                int nextStrikeIndex = clickStrikeIndex + 1;
                // The last bar has no next strike, so its label shows a single strike.
                if ( nextStrikeIndex < bars.length ) {
                   currentStrike += "-" + bars[nextStrikeIndex].strikeStr();
                }
                String currentProb = m_pdfChart.m_layer.m_yAxe.formatPlus(valueInPercent);
                return new PdfHighlightBarData( currentStrike, currentProb, barRect );
            }
            return null;
        }

        /**
         * Only the primary action codes are matched; secondary-pointer actions from getAction
         * match no case and only trigger a repaint.
         */
        public void onTouchEvent(MotionEvent ev) {
            final float x = ev.getX();
            final float y = ev.getY();
            int action =  ev.getAction();
            switch ( action ) {
                case MotionEvent.ACTION_DOWN:
                    onClick(x, y);
                    break;
                case MotionEvent.ACTION_MOVE:
                    onDrag(x, y);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    reset();
                    break;
                case MotionEvent.ACTION_UP:
                    onRelease(x, y);
                    break;
            }
            invalidate();
        }

        /**
         * Handles a press. It ignores presses below the chart, treats a tap on the zoom icon as a
         * zoom reset, converts x to a strike index, and records whether the press hit the bar
         * body, the top band or the painted column.
         */
        public void onClick(float x, float y) {
            S.debug( "onClick() x=" + x + ", y=" + y);
            if( m_chartRect == null ) return;
            // The chart bottom in view coordinates is the baseline that bar tops are measured
            // from.
            int height = m_chartRect.bottom;
            if( y > (height + m_barGrabHeight / 2) ) {
                return;
            }

            if ( m_scale != 1 ) {
                Rect iconRect = getZoomIconBounds( m_paint, m_chartRect );
                if( iconRect.contains( (int) x, (int) y ) ) {
                    resetZoom();
                    return;
                }
            }

            // The axis works in chart-relative pixels, so the chart's left offset is removed
            // first.
            int chartX = (int) (x - m_chartRect.left);
            S.debug(" m_chartRect=" + m_chartRect + "; chartX=" + chartX );
            int chartWidth = m_chartRect.width();
            double strike = m_pdfChart.m_layer.m_xAxe.unTranslate(chartX, chartWidth);
            S.debug(" chartWidth=" + chartWidth + "; strike=" + strike);

            int strikeIndex = getStrikeIndex( strike );
            S.debug(" strikeIndex=" + strikeIndex );
            // -1 means the press was left of the first strike; the touch is then ignored and the
            // start position is not recorded.
            if( strikeIndex == -1 )
                return;
            m_startX = x;
            m_startY = y;
            final PdfBar[] bars = (PdfBar[]) m_pdfChart.m_layer.bars();
            m_clickedBar = bars[ strikeIndex ];
            S.debug(" m_clickedBar=" + m_clickedBar );
            // bar1 is the displayed top (the custom value if present, otherwise the market value).
            // bar2 is the taller of the two, so the column test covers everything painted.
            Double bar1 = m_clickedBar.customPdfAxe();
            Double bar2;
            if( bar1 == null ) {
                bar1 = m_clickedBar.marketPdfAxe();
                bar2 = bar1;
            } else {
                bar2 = m_clickedBar.marketPdfAxe();
                if ( bar2 != null )
                    bar2 = Math.max( bar1, bar2 );
                else
                    bar2 = bar1;
            }
            if ( bar1 != null ) {
                int chartHeight = m_chartRect.height();
                int barTop = height - m_pdfChart.m_layer.m_yAxe.translate( bar1, chartHeight);
                // With barTop 200 and a 90-pixel grab height, y above 245 is the body and 155 to
                // 245 is the top band. Above 155, m_chartBodyClick keeps its earlier value.
                if( y > barTop + (m_barGrabHeight /2) ) {
                    S.debug("   click on bar body: barTop=" + barTop);
                    m_chartBodyClick = Boolean.TRUE;
                }
                else
                if( y > barTop - (m_barGrabHeight /2) ) { // on top of the bar?
                    S.debug("   click on bar top: barTop=" + barTop);
                    m_chartBodyClick = Boolean.FALSE;
                }
                int barTop2 = height - m_pdfChart.m_layer.m_yAxe.translate( bar2, chartHeight);
                // True for any press at or below the band around the taller top, which means
                // inside the painted column.
                m_chartBarClick = y > barTop2 - (m_barGrabHeight /2);
                m_clickStrikeIndex = strikeIndex;
                m_highlightStrikeIndex = strikeIndex;
                S.debug("    m_clickStrikeIndex=" + m_clickStrikeIndex);
            }
        }

        /*
        Determine what the user is going to do - drag a bar top, drag the whole chart or pan the zoomed chart.
        Then record how the chart needs to look as the user drags to convey to what the user is currently doing.
         */
        public void onDrag(float x, float y) {
            // While no drag mode has started, the finger position is clamped to the chart rect;
            // once one starts, it is not clamped.
            S.debug( "onDrag() x=" + x + ", y=" + y + "; scale=" + m_scale);
            // Drags are ignored when nothing was pressed or when the pinch simulator is active.
            if( (m_chartRect == null) || (m_clickedBar == null) || (m_scaleSimulator != null) )
                return;
            int left = m_chartRect.left;
            boolean disableLimit =  ( (m_isBarTopDrag) || (m_isChartBodyDrag) || ( m_isZoomPan ) );
            if ( !disableLimit )
                x = limit( x, left, m_chartRect.right );
            if ( !disableLimit )
                y = limit( y, m_chartRect.top, m_chartRect.bottom );
            float dx = x - m_startX;
            float dy = limitDyToChartArea( y - m_startY );

            m_dx = dx;
            m_dy = dy;
            S.debug(" dx=" + dx + ", dy=" + dy + ";  distance=" + getDragDistance() + ",  need=" + m_chartDragStartDistance );

            if ( !m_isBarTopDrag ) {
                // With a bar selected, any vertical movement starts a top drag at once; otherwise
                // only a press in the top band can start one, and only after moving more than the
                // tolerance vertically.
                if ( ( m_selectedStrikeIndex != -1 ) && ( m_dy != 0) ) {
                   m_isBarTopDrag = true;
                   S.debug("  BarTopDrag started - without tolerance" );
                }
                else
                   if( ( m_chartBodyClick == Boolean.FALSE ) && ( Math.abs( m_dy ) > m_chartDragStartDistance ) ) {
                        m_isBarTopDrag = true;
                        S.debug("  BarTopDrag started with tolerance " + m_chartDragStartDistance);
                    }
            }
            // At scale 1, a body press with no selection starts a whole-chart drag once the total
            // movement reaches the tolerance. When zoomed, horizontal movement past the tolerance
            // starts a pan, wherever the press landed.
            if ( !m_isBarTopDrag ) {
                // move/zoom check - outside any bar
                if( m_scale == 1) {
                    if( (m_chartBodyClick == Boolean.TRUE) && ( m_selectedStrikeIndex == -1 ) && ( !m_isChartBodyDrag ) && isDragStarted() ) {
                        S.debug("  ChartDrag started");
                        m_isChartBodyDrag = true;
                        m_selectedStrikeIndex = -1;
                    }
                }
                else {
                         if( Math.abs( m_dx ) > m_chartDragStartDistance ) { // ZoomPan into chart
                           m_isZoomPan = true;
                           S.debug(" ZoomPan started. m_dx=" + m_dx + "; need " + m_chartDragStartDistance);
                        }
                }
            }

            if ( m_isZoomPan ) {
                // After a pinch has ended, the start scale equals the scale and the start focus is
                // 0, so the offset becomes dx plus the committed offset: -100 with dx 30 gives
                // -70.
                m_scaleX = m_dx;
                S.debug(" scaleX set to " + m_scaleX );
                m_pdfChartLayer.resetYAxe();
            }
        }

        /**
         * Ends a gesture in one of three ways: it commits a pan, changes the bar selection, or
         * builds a user change and sends it to the callback.
         */
        public void onRelease(float x, float y) {
            S.debug( "onRelease() x=" + x + ", y=" + y + "; clickedBar=" + m_clickedBar + ", selectedStrikeIndex=" + m_selectedStrikeIndex + "; scale=" + m_scale);
            S.debug(  "onRelease() clickedBar=" + m_clickedBar);
            // A press that hit no bar clears the selection as well as the drag state.
            if( m_clickedBar == null ) {
                m_selectedStrikeIndex = -1;
                reset();
                return;
            }

            PdfChartUserChanges userChanges = null;

            // panning
            if ( m_isZoomPan ) {
                // Commits the pan into the stored offset and zeroes the live delta, so later
                // translations use the stored value alone.
                m_scaleOffset = getCurrentScaleOffset();
                m_scaleX = 0;
                S.debug("  ZoomPan: apply dx=" + m_dx + " to scaleOffset, new value=" + m_scaleOffset);
            }
            else {
                // single bar edit mode
                if (m_selectedStrikeIndex != -1) {
                    // Selected-bar mode: dragging its top sends a single-bar change, and a tap
                    // elsewhere moves or clears the selection.
                    PdfBar[] bars = (PdfBar[]) m_pdfChart.m_layer.bars();
                    PdfBar selectedBar = bars[m_selectedStrikeIndex];
                    S.debug(" we are in single bar edit mode. m_isBarTopDrag=" + m_isBarTopDrag + ", selectedBar=" + selectedBar);
                    if (m_isBarTopDrag) {
                        Double customPdfValue = getCustomValue( selectedBar );
                        S.debug(" single bar change. customValue=" + customPdfValue + "; refStrikeWidth=" + m_pdfChartData.refStrikeWidth());
                        if (customPdfValue != null) {
                            // The value per chart width is scaled by the reference strike width:
                            // 0.10 with width 5 gives 0.02.
                            Double customValueAdjusted = customPdfValue / m_pdfChartData.refStrikeWidth();
                            Double selectedBarStrike = selectedBar.getStrike();
                            S.debug(" bar change; selectedBarStrike=" + selectedBarStrike + "; customValue=" + customPdfValue + "; customValueAdjusted=" + customValueAdjusted);
                            userChanges = new PdfChartUserChanges(selectedBarStrike, customValueAdjusted, PdfChartUserChanges.PdfModType.BAR);
                        }
                    }
                    else {
                        // For a tap, the touch x is compared with the centre of the selected bar.
                        // Within the tolerance the selection stays; beyond it, a tap on a bar
                        // selects that bar, and any other tap clears the selection.
                        int width = m_chartRect.width();
                        Double selectedBarStrike = selectedBar.getStrike() + (selectedBar.strikeWidth() / 2.0);
                        int selectedBarMid = m_pdfChart.m_layer.m_xAxe.translate( selectedBarStrike, width);
                        S.debug("  selectedBarStrike=" + selectedBarStrike + ", selectedBarMid=" + selectedBarMid );
                        float deltaX = Math.abs(x - (m_chartRect.left + selectedBarMid ));
                        boolean otherBarTap = (deltaX > m_chartDragStartDistance);
                        S.debug("   xDelta=" + deltaX + "; need=" + m_chartDragStartDistance + ", otherBarTap=" + otherBarTap + "; m_chartBarClick=" + m_chartBarClick);
                        if (otherBarTap) { // select another bar
                           if ( m_chartBarClick ) {
                               m_selectedStrikeIndex = m_clickStrikeIndex;
                               S.debug("    select other single bar: m_clickStrikeIndex=" + m_clickStrikeIndex);
                           }
                           else {
                               S.debug("    reset single bar edit mode");
                               m_selectedStrikeIndex = -1;
                           }
                        }
                    }
                }
                else {
                    S.debug(" we are in normal mode. m_clickStrikeIndex=" + m_clickStrikeIndex + "; m_isBarTopDrag=" + m_isBarTopDrag
                            + "; m_isChartBodyDrag=" + m_isChartBodyDrag);
                    if ( m_isChartBodyDrag ) {
                        S.debug("  chart body Drag; m_dx=" + m_dx + "; m_dy=" + m_dy + "; isChartBodyDrag=" + m_isChartBodyDrag);
                        // user moved chart area - price and vol changed
                        int width = m_chartRect.width();
                        // Both ends go through the same zoom offset, so only dx matters: at scale
                        // 1, width 400 and an axis range of 100, dx 40 gives a strike shift of 10.
                        double startStrike = m_pdfChart.m_layer.m_xAxe.unTranslate( (int)m_startX, width);
                        double endStrike = m_pdfChart.m_layer.m_xAxe.unTranslate( (int)(m_startX + m_dx), width);
                        double deltaStrike = endStrike - startStrike;
                        S.debug("   startStrike=" + startStrike + "; endStrike=" + endStrike + ";  strikeDelta=" + deltaStrike);

                        double volIncrement = m_pdfChartData.volIncrement();
                        // pixels of vertical drag per volatility increment
                        int barResolution = 5;
                        // With dy 50 and volatility increment 0.0001, the change is 0.001; a
                        // downward drag gives a positive change.
                        double volChange = ((m_dy / barResolution) * volIncrement );
                        S.debug("    volIncrement=" + volIncrement + ";  volatilityChange=" + volChange);
                        // The COMBO change takes the volatility change first and then the strike
                        // shift, unlike the BAR change, which takes the strike first.
                        userChanges = new PdfChartUserChanges(volChange, deltaStrike, PdfChartUserChanges.PdfModType.COMBO);
                    } else {
                        if ( m_isBarTopDrag ) {
                            // With no selection, the edited bar is the one pressed.
                            Double customPdfValue = getCustomValue();
                            S.debug("  single bar change. customValue=" + customPdfValue + "; refStrikeWidth=" + m_pdfChartData.refStrikeWidth());
                            if (customPdfValue != null) {
                                Double customValueAdjusted = customPdfValue / m_pdfChartData.refStrikeWidth();
                                Double strike = m_clickedBar.getStrike();
                                S.debug("   bar change; strike=" + strike + "; customValue=" + customPdfValue + "; customValueAdjusted=" + customValueAdjusted);
                                userChanges = new PdfChartUserChanges(strike, customValueAdjusted, PdfChartUserChanges.PdfModType.BAR);
                            }
                        }
                        else {
                            S.debug("  just tap on bar. m_chartBarClick=" + m_chartBarClick + "; m_clickStrikeIndex=" + m_clickStrikeIndex );
                            // A plain tap selects the pressed bar if it hit its column, and clears
                            // the selection otherwise.
                            if ( m_chartBarClick ) {
                                S.debug("    select single clicked bar: m_clickStrikeIndex=" + m_clickStrikeIndex);
                                m_selectedStrikeIndex = m_clickStrikeIndex;
                            }
                            else {
                                S.debug("    reset selected bar");
                                m_selectedStrikeIndex = -1;
                            }
                        }
                     }
                }
            }

            S.debug("  userChanges=" + userChanges);
            // With no change or no callback, only the drag state is cleared. Otherwise the drag
            // offsets stay, so the preview remains drawn under the loading text until
            // unfreezeIfNeeded.
            if( (userChanges == null) || (m_callback == null)) {
                reset();
                return;
            }
            m_callback.changed( userChanges );
            // Freezes touch input until new data arrives through init or unfreezeIfNeeded.
            m_loading = true;
            postInvalidate();
        }


        /**
         * Cancels any click or drag in progress; the selection and zoom are kept.
         */
        public void stopAdjustments() {
            reset();
        }

        /**
         * Only during a top drag: dy is clamped so the dragged top stays between the chart bottom
         * and top. With a bar at 100 pixels in a 300-pixel chart, dy 150 becomes 100 (height 0),
         * and dy -250 becomes -200 (full height).
         */
        public float limitDyToChartArea( float dy ) {
            // means user can't go up or down because we at the edge of the chart now
            if ( ( m_isBarTopDrag ) ) {
                int strikeIndex = ( m_selectedStrikeIndex != -1 ) ? m_selectedStrikeIndex : m_clickStrikeIndex;
                if ( strikeIndex != -1 ) {
                    PdfBar[] bars = (PdfBar[]) m_pdfChart.m_layer.bars();
                    PdfBar selectedBar = bars[strikeIndex];
                    Double value = selectedBar.customPdfAxe();
                    if ( value == null )
                        value = selectedBar.marketPdfAxe();

                    int chartHeight = m_chartRect.height();
                    int barY = m_pdfChart.m_layer.m_yAxe.translate( value, chartHeight );
                    float y2 = barY - dy;
                    if ( y2 < 0 )
                        dy = barY;
                    else if ( y2 > chartHeight )
                        dy = barY - chartHeight;
                }
            }
            return dy;
        }

        /**
         * Returns the index of the last bar whose strike is at most value, given strikes in
         * ascending order. With strikes 40, 45, 50: 47 gives 1, 30 gives -1 and 60 gives 2; bars
         * with a null strike are skipped.
         */
        public final int getStrikeIndex( double value ) {
            PdfBar[] bars = m_pdfChartData.bars();

            for( int i = 0, length = bars.length; i < length; i++ ) {
                PdfBar bar = bars[i];
                Double strike = bar.getStrike();
                if ( ( strike != null ) && ( strike > value ) )
                    return i - 1;
            }
            return bars.length-1;
        }

        //-------------------------
        public Double getCustomValue() {
            // Applies the drag offset to the pressed bar's displayed value.
            Double value = getClickedBarValue( m_clickedBar );
            return getValueWithDelta( value );
        }

        public Double getCustomValue( PdfBar bar ) {
            Double value = getClickedBarValue( bar );
            return getValueWithDelta( value );
        }

        /**
         * Converts the value to pixels, subtracts dy (downward is positive) and converts back, so
         * a drag up of 30 pixels raises the value by the probability that 30 pixels stand for.
         */
        public Double getValueWithDelta( Double value ) {
            int chartHeight = m_chartRect.height();
            int pxs = (int) (m_pdfChart.m_layer.m_yAxe.translate( value, chartHeight) - m_dy);
            return m_pdfChart.m_layer.m_yAxe.unTranslate( pxs, chartHeight );
        }

        /**
         * Returns 0 when the bar is null or has neither a custom nor a market value, so callers
         * always get a number.
         */
        public Double getClickedBarValue( PdfBar bar ) {
            Double ret = 0d;
            if (bar != null) {
                ret = bar.customPdfAxe();
                if (ret == null) {
                    ret = bar.marketPdfAxe();
                    if (ret == null) ret = 0d;
                }
            }
            return ret;
        }

        //**********************************************************************
        public void paintMktData( Canvas canvas, float dist ) {
            m_paint.setTextSize( m_mktWatermarkFontSize );
            float y = m_chartRect.top + m_mktWatermarkFontSize * 1.2f;
            int x2 = m_chartRect.right;
            if ( isInEditMode() ) {
                String s = "TSLA Last: 230.15";
                float w = m_paint.measureText( s );
                canvas.drawText( s, x2 - w - dist, y, m_paint );
                return;
            }

            PdfMktUpdate mktUpdate = APdfManager.instance().mktUpdate();
            if ( mktUpdate == null )
                return;

            String last = BaseUtils.notNull( mktUpdate.last() );
            String change = BaseUtils.notNull( mktUpdate.change() );
            String changePrct = BaseUtils.notNull( mktUpdate.changePrct() );

            float textX = x2;
            if ( BaseUtils.isNotNull( changePrct ) ) {
                // Each group is separated from the previous one by dist; paintMktText returns the
                // new left edge for the next piece.
                textX = paintMktText( canvas, x2 - dist, y, ")" );
                textX = paintMktText( canvas, textX, y, changePrct );
                textX = paintMktText( canvas, textX, y, "(");
            }

            if ( BaseUtils.isNotNull( change ) ) {
                textX = paintMktText( canvas, textX - dist, y, change );
                textX = paintMktText( canvas, textX, y, L.getString( R.string.CHANGE_PRICE ) + ": ");
            }

            if ( BaseUtils.isNotNull( last ) ) {
                m_paint.setColor( m_white );
                textX = paintMktText( canvas, textX - dist, y, last );
                paintMktText( canvas, textX, y, L.getString( R.string.LAST ) + ": ");

                // paint DELAYED or CLOSED title
                String mktDataAvailability = mktUpdate.mktDataStatus();

                // -1 marks that no status title applies.
                int title = -1;
                if ( MktDataAvailability.isDelayed( mktDataAvailability ) ) {
                    title = R.string.DELAYED;
                } else if ( MktDataAvailability.isFrozen( mktDataAvailability ) ) {
                    title = R.string.CLOSED;
                }
                if ( title != -1 ) {
                    m_paint.setColor( m_darkGray );
                    m_paint.setTextSize( m_delayedFontSize );
                    paintMktText( canvas, x2 - dist, y + m_delayedFontSize * 1.2f, L.getString( title ) );
                }
            }
        }

        /**
         * Draws text so it ends at x and returns its left edge, which lets callers chain pieces
         * leftward.
         */
        public float paintMktText( Canvas canvas, float x, float y, String text ) {
            float textWidth = m_paint.measureText( text );

            canvas.drawText( text, x - textWidth, y, m_paint );
            return x - textWidth;
        }
    }

    /**
     * m_chartOverlay must be set first, or this throws NullPointerException; the zoom listener,
     * touch handling and pinch code all call it.
     */
    public void invalidateBoth() {
        m_pdfChartLayer.resetYAxe();
        invalidate();
        m_chartOverlay.update();
    }

    /**
     * Caches the bars visible at the current zoom and rebuilds the y axis from them, so a zoomed
     * view scales its height to the visible bars. It also paints each bar split into market and
     * custom parts, the selection arrows and the dashed preview for a whole-chart drag.
     */
    public class PdfChartLayer extends PdfBaseChartPainter.ChartLayer {
        // mutable extension of super.m_yAxe
        public PdfBarYAxe m_pdfYAxe;

        /**
         * A null value means the cache is recomputed on the next calcChartArea; resetYAxe sets it.
         */
        public PdfChartData.PdfBar[] m_visibleBars;

        // members for panning chart
        public double m_maxh;
        /**
         * Exponent for the whole-chart drag preview, 2^(-dy / height): a drag up of half the chart
         * height gives about 1.41, and a drag down of the same amount gives about 0.71.
         */
        public double m_powerIndex;
        /**
         * The preview curve, rebuilt each frame from one point per bar; the arrow anchor is set by
         * the selected or dragged bar.
         */
        public Path m_path;
        public PointF m_arrowPoint;

        public PdfChartLayer(Axe xAxe, PdfBarYAxe yAxe, PdfChartData.PdfBar[] bars) {
            super( xAxe, yAxe, bars );
            this.m_pdfYAxe = yAxe;
        }

        @Override
        public void calcChartArea( Rect chartRect, Set showValues, Paint paint ) {
            super.calcChartArea( chartRect, showValues, paint );
            getVisibleBars( chartRect, (PdfBar[]) super.m_bars );
            m_pdfYAxe.calcBestStep( chartRect, paint );
        }

        /**
         * A bar counts as visible when its right edge is at or right of 0 and its left edge is
         * left of the chart width, both in chart-relative pixels. The y maximum comes from the
         * visible bars plus 15%, while the unzoomed maximum is carried over.
         */
        public PdfBar[] getVisibleBars( Rect chartRect, PdfBar[] bars ) {
            if( m_visibleBars == null ) {
                final int chartWidth = chartRect.width();
                List<PdfBar> visibleBars = new ArrayList<PdfBar>();
                for( PdfBar bar : bars ) {
                    Double leftStrike = bar.getStrike();
                    Double rightStrike = leftStrike + bar.strikeWidth();
                    int right = m_xAxe.translate( rightStrike, chartWidth );
                    if( right < 0 )
                        continue;

                    int left = m_xAxe.translate( leftStrike, chartWidth );
                    if( left >= chartWidth )
                        continue;

                    visibleBars.add( bar );
                }
                m_visibleBars = visibleBars.toArray(new PdfBar[visibleBars.size()]);

                double maxh = PdfChartData.getPdfAxeMax( m_visibleBars ) * 1.15d;
                // Both references are updated so the base class and this layer share the same
                // axis.
                super.m_yAxe = m_pdfYAxe = new PdfBarYAxe( maxh, m_pdfYAxe.m_noZoomMax, .02, "0%" );
            }
            return m_visibleBars;
        }

        @Override
        public void paintChartBars( Canvas canvas, Paint paint, Rect chartRect, int width, int height ) {
            // Set before the bars are painted, because each paintChartBar call reads these for the
            // drag preview.
            m_maxh = chartRect.height();
            m_powerIndex = Math.pow( 2, m_dy * (-1) / m_maxh );

            // Cleared here so only the bar calls of this frame add points to the curve.
            m_path = null;
            super.paintChartBars( canvas, paint, chartRect, width, height );
            if ( m_path!= null ) {
                canvas.save();
                // Clipping hides the parts of the curve that leave the chart area.
                canvas.clipRect( chartRect );
                paint.setStrokeWidth( 5 );
                paint.setPathEffect( DASHED_EFFECT);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStyle( Paint.Style.STROKE );
                paint.setColor( WHITE );
                canvas.drawPath(m_path, paint);
                // The paint is shared, so the dash effect and stroke width are cleared after use.
                paint.setPathEffect( null );
                paint.setStrokeWidth( 0 );
                canvas.restore();
            }
            if ( m_loading )
                paintLoading( canvas, chartRect, width, height );

            if ( m_arrowPoint != null )
                paintBarArrows( canvas, paint, m_arrowPoint.x, m_arrowPoint.y );
            // Cleared after painting, so a frame with no selected or dragged bar draws no arrow.
            m_arrowPoint = null;
            // debug overlay with the current scale and focus point
            float xxOffset = chartRect.left;
            // The debug scale readout and focus cross are drawn only when Control.logAll is on.
            if( ( !isInEditMode() ) && ( Control.logAll() ) ) {
                float cc = m_loadingPaint.getTextSize() + 5;
                canvas.drawText( "Scale:" + m_scaleListener.scale(), xxOffset, cc, m_loadingPaint );
                if ( m_scaleListener.scaleFocusX() > -1 ) {
                    float xx = m_scaleListener.scaleFocusX();
                    float yy = m_scaleListener.scaleFocusY();
                    canvas.drawLine( xx -10, yy, xx +10, yy, m_loadingPaint );
                    canvas.drawLine( xx, yy -10, xx, yy +10, m_loadingPaint );
                }
            }
            if ( m_scaleSimulator != null  )
                m_scaleSimulator.paint( canvas, paint, chartRect );
            // The zoom-out icon uses the same bounds that onClick tests for the reset tap.
            if ( m_scale != 1 ) {
                Rect iconRect = getZoomIconBounds( paint, chartRect );
                m_zoomDrawable.setBounds( iconRect );
                m_zoomDrawable.draw( canvas );
            }
        }

        @Override
        public void paintChartBar( Canvas canvas, Paint paint, int strikeIndex, Object bar, Rect tmpRect, Rect chartRect ) {
            paintChartBar( canvas, paint, strikeIndex, (PdfBar) bar, tmpRect, chartRect );
        }

        public void paintChartBar( Canvas canvas, Paint paint, int strikeIndex, PdfBar bar, Rect tmpRect, Rect chartRect ) {
            // Bars lying entirely outside the chart horizontally are skipped.
            calcBarLeftRight( tmpRect, chartRect, bar );
            int left = tmpRect.left;
            int right = tmpRect.right;

            if ( ( left < chartRect.right ) && ( right > chartRect.left ) )
                paintChartBar( canvas, paint, chartRect.height(), strikeIndex, bar, left, right );
        }

        public void calcBarLeftRight( Rect recta, Rect chartRect, PdfBar bar ) {
            int width = chartRect.width();
            Double leftStrike = bar.getStrike();
            recta.left = chartRect.left + m_xAxe.translate( leftStrike, width);
            Double rightStrike = leftStrike + bar.strikeWidth();
            recta.right = chartRect.left + m_xAxe.translate( rightStrike, width);
        }

        /**
         * The market top is y2 and the custom top is y1; without a custom value they are the same,
         * and y1 moves with dy while its top is dragged. Equal tops draw one column. A custom top
         * above the market top adds a red section between them; a lower custom top adds a blue
         * section.
         */
        public void paintChartBar( Canvas canvas, Paint paint, final int chartHeight, final int strikeIndex, final PdfBar bar, final int left, final int right ) {

            // bar without any value is not painted
            Double lastPrice = bar.marketPdfAxe();
            Double newPrice  = bar.customPdfAxe();
            if ( lastPrice == null && newPrice == null )
                return;

            int y2 = chartHeight - this.m_yAxe.translate( lastPrice, chartHeight);

            boolean isSelectedStrike = strikeIndex == m_selectedStrikeIndex;
            boolean isClikcedStrike = strikeIndex == m_clickStrikeIndex;
            boolean isPreselectedStrike = strikeIndex == m_highlightStrikeIndex;

            // top of this bar is being dragged
            boolean isTopDrag = m_isBarTopDrag && ( (m_selectedStrikeIndex == -1) ? isClikcedStrike : isSelectedStrike );
            // high-lite selected bar in case resize/move/scale not started
            boolean highlightBar = !m_isChartBodyDrag && !m_scaleDetector.isInProgress()
                    && ( (m_selectedStrikeIndex != -1) ? isSelectedStrike : isPreselectedStrike );

            // Plain columns and their highlighted variant differ only in tint.
            int chartTintColor = (highlightBar == true) ? CHART_CHERRY_HIGHLIGHTED : CHART_CHERRY;

            if ( newPrice == null )
                newPrice = lastPrice;
            int y = this.m_yAxe.translate( newPrice, chartHeight );
            int y1 = chartHeight - y;

            // Screen y grows downward, so a positive dy lowers the dragged top.
            if ( isTopDrag )
                y1 += m_dy;

            if ( y1 == y2 ) {
                paintBar(canvas, paint, left, y2, right, chartHeight, chartTintColor);
                paintBarTop(canvas, paint, left, y2, right, chartHeight, CHART_TOP_RED);
            }
            else if ( y1 < y2 ) {
                int chartTopColor = (highlightBar == true) ? CHART_RED_HIGHLIGHTED : CHART_RED;
                paintBar(canvas, paint, left, y1, right, y2, chartTopColor);
                paintBar(canvas, paint, left, y2, right, chartHeight, chartTintColor);
                paintBarTop(canvas, paint, left, y1, right, y2, CHART_TOP_RED);
                paintBarTop(canvas, paint, left, y2, right, chartHeight, CHART_TOP_BLUE);
            } else
            if ( y1 > y2 ) {
                int chartBottomColor = (highlightBar == true) ? CHART_BLUE_HIGHLIGHTED : CHART_BLUE;
                paintBar(canvas, paint, left, y2, right, y1, chartBottomColor );
                paintBar(canvas, paint, left, y1, right, chartHeight, chartTintColor);
                paintBarTop(canvas, paint, left, y2, right, y1, CHART_TOP_BLUE );
                paintBarTop(canvas, paint, left, y1, right, chartHeight, CHART_TOP_RED);
            }
            // The arrow anchor is the top centre of the selected or dragged bar.
            if ( ( isSelectedStrike ) || ( isTopDrag ) )
                m_arrowPoint = new PointF( (right + left) / 2.0f, y1 );
            // means we are panning chart body
            if ( m_isChartBodyDrag ) {
                 // Preview point shifted by dx, with height h = chartHeight - y1 reshaped to
                 // (2h/H)^p * H/2. For H = 300 and p = 2, h = 150 stays 150 while h = 75 drops to
                 // 37.5, so a drag up sharpens the peak.
                 int x2 = (int) ( (right + left) / 2 + m_dx );
                 double yy1 = Math.pow( (y*2)/m_maxh, m_powerIndex) * m_maxh / 2;
                 float y3 = (float)( y1 + ( yy1  - y ) * -1 );
                 if ( m_path == null ) {
                     m_path = new Path();
                     m_path.moveTo( x2, y3 );
                 }
                 else
                    m_path.lineTo( x2, y3 );
            }
        }

        /**
         * The dot is always drawn. The up and down arrows are drawn only when no top drag is in
         * progress; the down arrow is the up arrow rotated 180 degrees about the dot.
         */
        public void paintBarArrows( Canvas canvas, Paint paint, float x, float y ) {
            paint.setColor( CHART_TOP_RED );
            paint.setStyle( Paint.Style.FILL );

            RectF dot = new RectF( x - m_circleRadius, y - m_circleRadius, x + m_circleRadius, y + m_circleRadius );
            canvas.drawOval( dot, paint);
            if ( m_isBarTopDrag )
                return;

            // draw an arrow - top
            Path p = new Path();
            // Offsetting into p leaves the shared template path unchanged.
            m_arrowPath.offset(x, y, p);
            canvas.drawPath(p, paint);

            // draw an arrow - down
            Matrix matrix = new Matrix();
            matrix.setRotate(180, x, y);
            p.transform(matrix);
            canvas.drawPath(p, paint);
        }

        /**
         * Invalidates the visible-bar cache, so the next layout recomputes the visible bars and
         * the y axis.
         */
        public void resetYAxe() {
            m_visibleBars = null;
        }
    }

    /**
     * Must be set for edits to go anywhere; without it, a release only clears the drag state.
     */
    public void callback( IPdfChartChanged callback ) {
        m_callback = callback;
    }

    /**
     * Must be set before the first touch or pinch, because invalidateBoth updates the overlay
     * unconditionally.
     */
    public void chartOverlay( PdfChartOverlay chartOverlay ) {
        m_chartOverlay = chartOverlay;
    }

    /**
     * Clears click and drag state only; the selected index, zoom fields and m_loading are left as
     * they are.
     */
    public void reset() {
        this.m_startX = this.m_startY = -1;
        this.m_clickedBar = null;
        this.m_chartBodyClick = null;
        this.m_dy = m_dx = 0f;
        this.m_clickStrikeIndex = this.m_highlightStrikeIndex = -1;
        this.m_isChartBodyDrag = this.m_isBarTopDrag = this.m_chartBarClick = this.m_isZoomPan = false;
    }

    /**
     * Arrow pointing up in units of radius / 21, with negative y meaning up: a shaft 9 units wide
     * runs from 30 to 58 units above the centre, and a 37-unit-wide head tapers to a tip at 90.
     * The shaft therefore starts about 1.4 radii above the dot.
     */
    public Path buildArrowPath(){
        Path path = new Path();

        float f = m_circleRadius / 21;
        path.moveTo( f * 4.5f, f * -30 );
        path.lineTo( f * 4.5f, f * -58);
        path.lineTo( f * 18.5f , f * -58);
        path.lineTo( 0 , f * -90);
        path.lineTo( -1 * f * 18.5f, f * -58);
        path.lineTo( -1 * f * 4.5f, f * -58);
        path.lineTo( -1 * f * 4.5f, f * -30 );
        path.lineTo( f * 4.5f, f * -30 );
        path.close();
        return path;
    }

    //---------- chart utility methods - start ----------------------------------------
    // repaint with the latest market data
    public void onMktData() {
        // Only repaints; paintMktData reads the newest update from APdfManager.
        invalidate();
    }

    /**
     * Euclidean length of the current drag offset, compared with the drag-start tolerance.
     */
    public boolean isDragStarted() { return getDragDistance() >= m_chartDragStartDistance;  }
    public double getDragDistance() {
        return Math.sqrt(m_dx * m_dx + m_dy * m_dy );
    }

    public void bottomLegend( String legend ) {
        m_bottomLegend = legend;
    }

    /**
     * The icon is placed half a text size inside the chart's top-left corner and sized by the
     * drawable's minimum size.
     */
    public Rect getZoomIconBounds(Paint paint, Rect chartRect ) {
        int offs = (int)(paint.getTextSize() / 2 );
        int left = chartRect.left + offs;
        int top = chartRect.top + offs;
        return new Rect(left, top, left + m_zoomDrawable.getMinimumWidth(), top + m_zoomDrawable.getMinimumHeight());
    }

    /**
     * Clears the pinch and pan state and resets the simulator and listener. The visible-bar cache
     * is dropped by the invalidateBoth that follows each touch.
     */
    public final void resetZoom() {
        m_scaleOffset = 0;
        m_scale = 1;
        m_scaleStart = m_scale;
        m_scaleStartX = 0;
        m_scaleX = 0;
        m_isZoomPan = false;
        if ( m_scaleSimulator != null )
                m_scaleSimulator.reset();
        m_scaleListener.reset();
    }

    //*********************************************************************************
    //---------- chart static methods - start -----------------------------------------
    public static int getColorFromRGB(int r, int g, int b) {
        // The alpha byte is fixed at 255: (0x12, 0x34, 0x56) gives 0xFF123456.
        return 255 << 24 | r << 16 | g << 8 | b;
    }

    /**
     * Clamps val to the range from minVal to maxVal, testing the lower bound first.
     */
    public static float limit( final float val, final int minVal, final int maxVal ) {
        if ( val < minVal )
            return minVal;
        return ( val > maxVal) ?  maxVal : val;
    }
}
