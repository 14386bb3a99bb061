/*
 * An Android image view that shows a chart bitmap taken from ChartPaintData, paints a crosshair
 * balloon and a chart-trader overlay on top of it in onDraw, and turns touches into crosshair,
 * click, drag, pinch-zoom and pan-back requests. Touches enter onTouchEvent and go either to
 * processNonInteractive or, in interactive modes, first to NavigationHandler's scale detector and
 * then to processDown, processMove, processUp or processUpOrCancel. NavigationHandler keeps the
 * accumulated drag offset and scale factor and pushes them into the current paint data through
 * applyNavigationData whenever they change, so navigation only reaches painting once
 * setChartPaintData has supplied paint data. Mode switches these features on or off per screen,
 * and the balloon, appear and snapshot animations drive redraws by changing fields and calling
 * invalidate.
 */
package com.lannelor.shared.chart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import chart.ChartData;
import chart.ChartNavigationData;
import chart.ChartPaintSettings;
import chart.ChartType;
import chart.IGraphData;
import chart.TimeSeriesKey;

import com.lannelor.shared.R;
import com.lannelor.shared.activity.orders.AttachOrderData;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.persistent.IUserPersistentStorage;
import com.lannelor.shared.persistent.UserPersistentStorage;
import com.lannelor.shared.ui.component.PerformanceStatMgr;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;
import com.connection.util.StatDataNano;

import control.Control;

import history.TimeSeriesManager;

import orders.OrderTypeToken;

import utils.NamedLogger;

public class ChartView extends AppCompatImageView {
    /**
     * Vertical offset of the crosshair above the finger, subtracted from the touch y in
     * paintBalloonIfNeeded; with a density of 2 it is 100 pixels.
     */
    public static final float CROSS_Y_SHIFT = 50 * BaseUIUtil.density();
    /**
     * Bundle key under which saveState stores the drag offset as a fraction of the plot width and
     * restoreState reads it back.
     */
    private static final String DRAG_RATE = "DRAG_RATE";

    /**
     * Duration in milliseconds shared by the balloon slide and the snapshot animation.
     */
    private static final long LOADED_ANIMATION_DURATION = 500;
    /**
     * Minimum gap in milliseconds between content description updates while crosshair mode is on;
     * updates that come sooner are deferred, not dropped.
     */
    private static final long CROSS_DESCRIPTION_UPDATE_DELAY = 5000;
    /**
     * Absolute lower bound on the pinch factor set in onScaleBegin, whatever the current bar
     * width.
     */
    private static final float MIN_BAR_ZOOM = 0.15f;
    /**
     * Widest bar, in density-scaled pixels, that pinch-zoom aims for; onScaleBegin divides it by
     * the current bar width to get the maximum pinch factor.
     */
    private static final float MAX_ZOOMED_BAR_WIDTH = 50 * BaseUIUtil.density();
    /**
     * Narrowest bar, in density-scaled pixels, that pinch-zoom aims for; onScaleBegin divides it
     * by the current bar width to get the minimum pinch factor.
     */
    private static final float MIN_ZOOMED_BAR_WIDTH = 3 * BaseUIUtil.density();

    /**
     * Draw timing shared by all chart views; onDraw enters and exits it only while
     * PerformanceStatMgr.s_countStat is set, and resetStat clears it.
     */
    public static StatDataNano s_drawStat = new StatDataNano();
    /**
     * Global switch read by every instance; when false, the scale detector is bypassed, drag is
     * not started, saved zoom and drag state are neither restored nor stored.
     */
    public static boolean s_zoomEnabled = true;

    private float m_chartFontSize = L.getDimension(R.dimen.chart_font_size);

    /**
     * When false, bitmaps being replaced, hidden or destroyed are only dropped and never recycled;
     * set through recycleBitmap.
     */
    private boolean m_recycle = true;

    /* Mouse Pointer position */
    private float m_X = Float.MAX_VALUE;
    /**
     * Float.MAX_VALUE in either coordinate means no touch position, and paintBalloonIfNeeded draws
     * nothing until both come from a touch; up and cancel put both back to MAX_VALUE.
     */
    private float m_Y = Float.MAX_VALUE;

    /**
     * Look and feel for the chart-trader pass; the crosshair pass uses the separate crosshair look
     * and feel below.
     */
    private ChartLookAndFeel m_lookAndFeel;
    private ChartLookAndFeel m_crossHairLookAndFeel;
    private IChartPeriodSelectListener m_labelListener;
    /**
     * Current paint data, replaced by setChartPaintData and cleared by destroy; while null, onDraw
     * paints nothing and onTouchEvent hands events straight to the superclass.
     */
    private ChartPaintData m_chartPaintData;
    /**
     * Copied into every ChartPaintSettings built for the overlay passes.
     */
    private final boolean m_fullScreen;
    /**
     * Set by NavigationHandler.onReset only when a stored zoom was loaded, and checked by
     * saveScale, so zoom is written back only for charts that read it.
     */
    private boolean m_saveZoom;

    private final NamedLogger m_logger = new NamedLogger("ChartView");

    private final NavigationHandler m_navigator = new NavigationHandler();

    /**
     * Starts as readonly, which is non-interactive and has no crosshair, until mode() supplies
     * another value.
     */
    private Mode m_mode = Mode.readonly;

    /**
     * Set when a label tap asked the listener for new data and cleared by the next
     * setChartPaintData; while set, onDraw refuses to ask for more history.
     */
    private boolean m_waitingForSnapshot;
    /**
     * True from startCrossMode until hideBalloon; selects the crosshair variant of the content
     * description and turns on its throttling.
     */
    private boolean m_isInCrossMode = false;

    /**
     * Latest description waiting for the deferred callback; the callback reads it when it fires,
     * so later updates within the delay replace earlier ones.
     */
    private String m_contentDescription = null;
    /**
     * Time of the last description update made in crosshair mode, or 0 after one made outside it;
     * the throttle in updateContentDescriptionIfNeeded measures from here.
     */
    private long m_crossDescriptionUpdTime = 0;
    private Runnable m_ContentDescriptionCallback;

    /**
     * Whether the chart trader still held focus after the down event; while true, pinch-zoom is
     * skipped and releasing the finger is not treated as a click.
     */
    private boolean m_chartTraderHadFocus;

    /**
     * Kept so a new snapshot animation or destroy can cancel the running one.
     */
    @Nullable
    private Animation m_snapshotAnimation;

    /**
     * Slides the balloon x position linearly from pos to newPos over LOADED_ANIMATION_DURATION,
     * writing the outer m_balloonX and clearing m_balloonAnimation when it ends.
     */
    public class BalloonAnimation extends Animation implements Animation.AnimationListener {
        public final int m_pos;
        public final int m_delta;

        public BalloonAnimation(int pos, int newPos) {
            m_pos = pos;
            m_delta = newPos - pos;
            setDuration(LOADED_ANIMATION_DURATION);
            setInterpolator(new LinearInterpolator());
            setAnimationListener(this);
        }

        @Override
        public void applyTransformation(float interpolatedTime, Transformation transformation) {
            super.applyTransformation(interpolatedTime, transformation);
            // With pos 100 and newPos 200 the delta is 100, so at interpolated time 0.25 the
            // balloon sits at 125; a redraw is requested only when this integer value changes.
            int x = m_pos + ((int) (m_delta * interpolatedTime));
            if (x != m_balloonX) {
                m_balloonX = x;
                ChartView.this.invalidate();
            }
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            ChartView.this.m_balloonAnimation = null;
        }

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        /**
         * Neither the view bounds nor its drawing matrix change; the visible effect comes only
         * from the field update and invalidate.
         */
        @Override
        public boolean willChangeBounds() {
            return false;
        }

        @Override
        public boolean willChangeTransformationMatrix() {
            return false;
        }
    }

    /* Balloon data */
    private IBalloonListener m_balloonListener;
    /**
     * Crosshair and balloon are painted only while this is true; startCrossMode sets it and up,
     * cancel, drag start and pinch start clear it.
     */
    private boolean m_showCross;
    /**
     * Balloon opacity from 0 to 1, raised by AppearAnimation and reset to 0 when the crosshair
     * stops.
     */
    private float m_balloonOpacity;
    /**
     * -1 means no balloon position yet, set by startCrossModeIfNeeded, so the first crosshair
     * paint places the balloon at once instead of animating to it.
     */
    private int m_balloonX;
    private Animation m_balloonAnimation;

    /**
     * Fades the balloon in over one second by copying the interpolated time into m_balloonOpacity
     * and redrawing each frame.
     */
    public class AppearAnimation extends Animation implements Animation.AnimationListener {
        public AppearAnimation() {
            setDuration(1000);
            setInterpolator(new LinearInterpolator());
            setAnimationListener(this);
        }

        @Override
        public void applyTransformation(float interpolatedTime, Transformation transformation) {
            super.applyTransformation(interpolatedTime, transformation);
            m_balloonOpacity = interpolatedTime;
            invalidate();
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            ChartView.this.m_appearAnimation = null;
        }

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public boolean willChangeBounds() {
            return false;
        }

        @Override
        public boolean willChangeTransformationMatrix() {
            return false;
        }
    }

    /**
     * Running fade-in, cleared when it ends or when stopRunningAnimations cuts it short.
     */
    private AppearAnimation m_appearAnimation;

    /**
     * Pending delayed start of crosshair mode; it is still set when the finger lifts before
     * CROSS_DELAY passes, which processUpOrCancel treats as a click.
     */
    private Runnable m_appearRunnable;

    /**
     * Where the current gesture began; null when no gesture is tracked. processDown sets it, and
     * up, cancel and the start of a pinch clear it.
     */
    private PointF m_downPoint;
    /**
     * Set after the first exception in onDraw so later failures are not logged again.
     */
    private boolean m_errorOnDraw;

    private Bitmap m_bitmap;
    /**
     * Milliseconds the finger must stay down, without a drag or pinch starting, before crosshair
     * mode begins.
     */
    private final static long CROSS_DELAY = 300;

    /**
     * Programmatic constructor; clickable and focusable so taps reach performClick and the view
     * can take focus.
     */
    public ChartView(Context context, boolean fullScreen) {
        super(context);
        setClickable(true);
        setFocusable(true);
        m_fullScreen = fullScreen;
        init(context);
    }

    /**
     * Layout-inflation constructors never use full-screen painting.
     */
    public ChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        m_fullScreen = false;
        init(context);
    }

    public ChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_fullScreen = false;
        init(context);
    }

    /**
     * Reports an empty class name to accessibility services, leaving the chart described only by
     * its content description.
     */
    @Override
    public CharSequence getAccessibilityClassName() {
        return "";
    }

    private void init(Context context) {
        // CENTER keeps the bitmap at its own size in the middle of the view, so bitmap pixels line
        // up with the coordinates the overlays paint in.
        setScaleType(ImageView.ScaleType.CENTER);
        m_lookAndFeel = ChartLookAndFeel.createFromTheme(context);
        m_crossHairLookAndFeel = ChartLookAndFeel.createCrosshairFromTheme(context);
    }

    public void labelListener(IChartPeriodSelectListener listener) {
        m_labelListener = listener;
    }

    /**
     * Resets the snapshot effect of cpd's painter to time 0 and restarts a 500 ms animation; each
     * frame applies the time to whatever paint data is current then, which may no longer be cpd if
     * setChartPaintData ran meanwhile.
     */
    public void startSnapshotAnimation(ChartPaintData cpd) {
        cpd.painter().snapshotAnimationInterpolatedTime(0);
        if (m_snapshotAnimation != null) {
            m_snapshotAnimation.cancel();
        }
        m_snapshotAnimation = new Animation() {
            @Override
            public void applyTransformation(float interpolatedTime, Transformation t) {
                if (m_chartPaintData != null) {
                    m_chartPaintData.painter().snapshotAnimationInterpolatedTime(interpolatedTime);
                }
                invalidate();
            }

            @Override
            public boolean willChangeBounds() {
                return false;
            }

            @Override
            public boolean willChangeTransformationMatrix() {
                return false;
            }
        };
        m_snapshotAnimation.setDuration(LOADED_ANIMATION_DURATION);
        startAnimation(m_snapshotAnimation);
    }

    /**
     * Installs new paint data and chooses how navigation carries over: first data resets it, a
     * different series key resets it and clears the drag, and the same key keeps the position
     * through update. The navigation state is then pushed into the new data before it is shown.
     */
    public void setChartPaintData(ChartPaintData cpd) {
        if (Control.logAll()) m_logger.log("setChartPaintData() waitingForSnapshot=" + m_waitingForSnapshot, true);
        // Any new data ends the wait started by a label tap, so pan-back requests are allowed
        // again.
        m_waitingForSnapshot = false;
        boolean bitmapReused = false;
        final ChartPaintData oldPaintData = m_chartPaintData;
        if (m_chartPaintData == null) {
            m_navigator.onReset(cpd);
        } else if (!oldPaintData.painter().key().equals(cpd.painter().key())) {
            m_navigator.onChartParamsChanged(cpd);
        } else {
            m_navigator.update(cpd);
        }
        m_chartPaintData = cpd;
        m_navigator.applyNavigationData(m_chartPaintData);

        Bitmap bitmap = cpd.getBitmap();
        // Without a bitmap the drawable is cleared and the new data may take over the old data's
        // bitmap; a bitmap taken over that way must not be recycled below.
        if (bitmap == null) {
            //TODO refactoring - get rid of setImageDrawable(null)
            setImageDrawable(null);
            if (oldPaintData != null) {
                // Try to reuse old bitmap in preparation
                bitmapReused = m_chartPaintData.reuseBitmap(oldPaintData);
            }
        } else {
            setImageBitmap(bitmap);
        }

        // The old bitmap is kept aside until the new one is set, so it is never recycled while
        // still shown.
        Bitmap oldBitmap = m_bitmap;
        m_bitmap = bitmap;
        requestLayout();
        invalidate();

        if (Control.logAll()) m_logger.log("New bitmap set " + bitmap, true);
        // Recycles early only when the old bitmap was not taken over, recycling is enabled, it
        // existed and it is not the same object as the new one.
        if (!bitmapReused && m_recycle && oldBitmap != null && !oldBitmap.equals(bitmap)) {
            // Recycle bitmap earlier when possible
            if (Control.logAll()) m_logger.log("Old bitmap recycled " + oldBitmap, true);
            oldBitmap.recycle();
        }
    }

    /**
     * Handles a load error: if a history request was showing the loading label, the label is
     * hidden and the paint data is told pan-back failed. Returns true when the current painter
     * already has snapshot ticks, and false when there is no painter or no ticks.
     */
    public boolean setErrorMessage(String errorText) {
        if (Control.logAll()) m_logger.log("ErrorMessage: " + errorText);
        final ChartPaintData oldPaintData = m_chartPaintData;
        final ChartPainter cp = oldPaintData == null ? null : oldPaintData.painter();
        int snapshotTicksCount = cp == null ? 0 : cp.snapshotTicksCount();
        boolean moreLoading = m_navigator.showLoadingLabel();
        if (Control.logAll()) m_logger.log(" snapshotTicksCount: " + snapshotTicksCount + "; moreLoading=" + moreLoading);
        if (moreLoading) {
            m_navigator.showLoadingLabel(false);
            if (oldPaintData != null) {
                oldPaintData.setPanBackError();
            }
        }
        invalidate();
        return snapshotTicksCount > 0;
    }

    /**
     * Every redraw request, including those from animations and NavigationHandler, also
     * invalidates the current paint data before the view itself.
     */
    @Override
    public void invalidate() {
        if (m_chartPaintData != null) {
            m_chartPaintData.invalidate();
        }
        super.invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        try {
            if (PerformanceStatMgr.s_countStat) s_drawStat.enter();
            final int width = getWidth();
            final int height = getHeight();
            // A view with zero width or height has not been laid out; painting is skipped and
            // nothing else in this pass runs.
            if (width == 0 || height == 0) {
                m_logger.log("can not paint - width=" + width + "; height=" + height);
                return;
            }
            // Must run before prePaintChart so a restored scroll position is used for this very
            // frame.
            m_navigator.checkInitDragDx();

            // Read once so the whole pass works on one object even if the field is replaced during
            // the frame.
            final ChartPaintData actualPaintData = m_chartPaintData;
            if (actualPaintData != null && actualPaintData.canPaint()) {
                actualPaintData.prePaintChart(this, width, height, m_lookAndFeel, m_chartFontSize);
            }
            // A recycled bitmap cannot be drawn, so the pass stops before super.onDraw touches it.
            boolean recycled = m_bitmap != null && m_bitmap.isRecycled();
            if (recycled) {
                m_logger.log("can not paint - recycled bitmap");
                return;
            }
            super.onDraw(canvas);

            if (actualPaintData == null) {
                //TODO refactoring - get rid of setImageDrawable(null) - at least log to understand why didn't do it
                m_logger.log("m_chartPaintData==null");
                return;
            }
            if (!actualPaintData.canPaint()) {
                m_logger.log("can not paint: " + actualPaintData.dbg());
                return;
            }

            paintBalloonIfNeeded(canvas, width, height, actualPaintData);
            paintChartTraderIfNeeded(canvas, width, height, actualPaintData);

            // History is requested only when panning is allowed, the painter wants and can take
            // more back data, no request is already showing the loading label and someone listens;
            // setting the label right after the request keeps later frames from repeating it.
            if (ChartData.s_panAllowed && actualPaintData.loadMoreBack() && actualPaintData.canPanBack() && !m_navigator.showLoadingLabel() && m_labelListener != null) {
                if (Control.logAll()) m_logger.log("pan back: " + m_navigator.getDragState(), true);
                if (m_waitingForSnapshot) {
                    m_logger.warning("pan back ignored - waitingForSnapshot");
                } else {
                    m_labelListener.panBack();
                    m_navigator.showLoadingLabel(true);
                    postInvalidate();
                }
            }
            // Removes the zoom correction that this frame's painting reported, so the next frame
            // starts from the corrected drag offset.
            m_navigator.checkZoomCorrect();
            if (PerformanceStatMgr.s_countStat) s_drawStat.exit();
            updateContentDescriptionIfNeeded(actualPaintData.painter());
        } catch (Throwable ex) {
            // Only log it once.
            if (!m_errorOnDraw && !isInEditMode()) {
                m_logger.err("Failed to draw chart: " + ex, ex);
            }
            m_errorOnDraw = true;
        }
    }

    /**
     * Paints the crosshair pass only when the mode supports it, crosshair mode is on and a touch
     * position is known; it then hands balloon data to the listener and moves the balloon if the
     * painter placed it elsewhere.
     */
    private void paintBalloonIfNeeded(Canvas canvas, int width, int height, ChartPaintData cpd) {
        if (m_mode != null && m_mode.supportCrossHair() && m_showCross && m_X != Float.MAX_VALUE && m_Y != Float.MAX_VALUE) {
            ChartPainter cp = cpd.painter();
            // A fresh settings object per frame, limited to the x crosshair and carrying the
            // current navigation, mode, touch position and balloon state.
            final ChartPaintSettings chartSettings = new ChartPaintSettings(0, 0, width, height, false, cp.chartType());
            cpd.applyNavigationData(chartSettings);
            chartSettings.chartTraderMode(m_mode);
            chartSettings.onlyXCross(true);
            chartSettings.fullScreen(m_fullScreen);
            chartSettings.xCross((int) m_X);
            chartSettings.yCross((int) (m_Y - CROSS_Y_SHIFT));

            chartSettings.xCrossBalloon(m_balloonX);
            chartSettings.xCrossBalloonOpacity(m_balloonOpacity);
            cp.paint(canvas, chartSettings, m_chartFontSize, m_crossHairLookAndFeel, true);
            // Volume bar data is merged into the price balloon data when both painters produced
            // it; the listener is called even when bd is null.
            if (m_balloonListener != null) {
                BarGraphPainter.BalloonData bd = cp.pricePainter().lastBalloonData();
                if (bd != null) {
                    BarGraphPainter vp = cp.volumePainter();
                    if (vp != null) {
                        BarGraphPainter.BalloonData vbd = vp.lastBalloonData();
                        if (vbd != null) {
                            BarGraphPainter.BalloonData.BalloonBarData vBalloonBarData = vbd.balloonBarData();
                            if (vBalloonBarData != null) {
                                BarGraphPainter.BalloonData.BalloonBarData pBalloonBarData = bd.balloonBarData();
                                pBalloonBarData.applyVolumeData(vBalloonBarData);
                            }
                        }
                    }
                }
                m_balloonListener.setBalloonData(bd);
            }
            // The painter may move the balloon away from m_balloonX. The first paint after
            // crosshair start (m_balloonX is -1) jumps there; later moves animate, but only when
            // no other animation runs, so the fade-in is never replaced.
            int xCrossBalloon = chartSettings.xCrossBalloon();

            if (m_balloonX == -1) {
                m_balloonX = xCrossBalloon;
            } else if (m_balloonX != xCrossBalloon && getAnimation() == null) {
                //do not override other animations
                m_balloonAnimation = new BalloonAnimation(m_balloonX, xCrossBalloon);
                startAnimation(m_balloonAnimation);
            }
        }
    }

    /**
     * Posted so the description is computed after the frame. Outside crosshair mode a changed text
     * is applied at once; inside it, updates closer than CROSS_DESCRIPTION_UPDATE_DELAY are
     * deferred to one callback that applies the newest text when the gap is over.
     */
    private void updateContentDescriptionIfNeeded(ChartPainter cp) {
        post(() -> {
            String newCD = cp.contentDescription(m_isInCrossMode);
            CharSequence existing = getContentDescription();
            if (existing == null || !BaseUtils.equals(newCD, existing.toString())) {
                if (m_isInCrossMode) {
                    long now = System.currentTimeMillis();
                    if ((now - m_crossDescriptionUpdTime) > CROSS_DESCRIPTION_UPDATE_DELAY) {
                        updateContentDescription(newCD);
                    } else {
                        m_contentDescription = newCD;
                        if (m_ContentDescriptionCallback == null) {
                            m_ContentDescriptionCallback = () -> updateContentDescription(m_contentDescription);
                            // If the last update was at 10000 ms and now is 12000 ms, the callback
                            // is posted with a delay of 10000 + 5000 - 12000 = 3000 ms.
                            postDelayed(m_ContentDescriptionCallback, m_crossDescriptionUpdTime + CROSS_DESCRIPTION_UPDATE_DELAY - now);
                        }
                    }
                } else {
                    updateContentDescription(newCD);
                }
            }
        });
    }

    /**
     * Cancels any deferred update first so it cannot overwrite this text later, then records the
     * time only in crosshair mode; 0 outside it lets the first crosshair update through at once.
     */
    private void updateContentDescription(String newCD) {
        removeCallbacks(m_ContentDescriptionCallback);
        m_ContentDescriptionCallback = null;
        if (m_isInCrossMode) {
            m_crossDescriptionUpdTime = System.currentTimeMillis();
        } else {
            m_crossDescriptionUpdTime = 0;
        }
        if (m_logger.extLogEnabled())
            m_logger.log(".updateContentDescription Chart content Description: " + newCD);
        ChartView.this.setContentDescription(newCD);
    }

    /**
     * Paints the chart-trader pass over the bitmap when the painter has one, with the same
     * navigation, mode and screen state as the crosshair pass.
     */
    private void paintChartTraderIfNeeded(Canvas canvas, int width, int height, ChartPaintData cpd) {
        final ChartPainter cp = cpd.painter();
        if (cp.hasChartTrader()) {
            final ChartPaintSettings settings = new ChartPaintSettings(0, 0, width, height, false, cp.chartType());
            cpd.applyNavigationData(settings);
            settings.chartTraderMode(m_mode);
            settings.onlyChartTrader(true);
            settings.fullScreen(m_fullScreen);
            cp.paint(canvas, settings, m_chartFontSize, m_lookAndFeel, cpd.showVol());
        }
    }

    public static void resetStat() {
        s_drawStat.reset();
    }

    /**
     * Hiding with GONE releases the bitmap and clears the image; INVISIBLE keeps it.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (View.GONE == visibility && m_bitmap != null) {
            if (Control.logAll())
                m_logger.log("Chart view GONE recycle:" + m_recycle, true);
            recycleBitmapIfNeeded();
            setImageBitmap(null);
        }
    }

    /**
     * Tears the view down: cancels the snapshot animation, releases the bitmap, stops balloon
     * animations and the pending crosshair start, drops the paint data and clears the image.
     */
    public void destroy() {
        if (m_snapshotAnimation != null) {
            m_snapshotAnimation.cancel();
        }
        if (m_bitmap != null) {
            if (Control.logAll())
                m_logger.log("Chart view destroy recycle:" + m_recycle, true);
            recycleBitmapIfNeeded();
        }
        stopRunningAnimations();
        removeAppearRunnable();
        m_chartPaintData = null;
        //TODO refactoring - get rid of setImageDrawable(null)
        setImageBitmap(null);
    }

    /**
     * Expects m_bitmap to be non-null; both callers check it first. The field is cleared even when
     * recycling is disabled.
     */
    private void recycleBitmapIfNeeded() {
        if (m_recycle) {
            m_bitmap.recycle();
        }
        m_bitmap = null;
    }

    /**
     * Touch entry point. Without paint data the superclass handles it; non-interactive modes only
     * drive the crosshair. Otherwise a running pinch takes the event first, then down, move,
     * pointer-up, up and cancel each go to their own step, and the event is reported consumed
     * unless down was not handled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (Control.logAll()) m_logger.log("onTouchEvent() event=" + event);
        // getHandler is null while the view is detached, and removeAppearRunnable needs it, so
        // events are swallowed here.
        if (getHandler() == null) {
            return true;
        }
        if (m_chartPaintData == null) {
            return super.onTouchEvent(event);
        }

        if (!m_mode.isInteractive()) {
            return processNonInteractive(event);
        }
        // While the chart trader held focus from the down event, pinch detection is skipped so the
        // gesture stays with the chart trader.
        if (s_zoomEnabled && !m_chartTraderHadFocus && m_navigator.onTouchEvent(event) )
            return true;

        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // In priceSelect mode the parent may not steal the gesture from its very first event.
            if (m_mode == Mode.priceSelect) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            Boolean ret = processDown(event);
            if (ret != null) {
                // In contractDetails4 the parent is kept from intercepting only when the down
                // event was taken by the chart trader or a label; up and cancel release it again.
                if (m_mode == Mode.contractDetails4) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                invalidate();
                if (ChartTraderModel.extraLogs()) m_logger.debug(" ChartView.onTouchEvent() ACTION_DOWN return processed=" + ret);
                return ret;
            }
            boolean ret1 = super.onTouchEvent(event);
            if (ChartTraderModel.extraLogs()) m_logger.debug(" ChartView.onTouchEvent() ACTION_DOWN not processed, calling super..., super returns " + ret1);
            return ret1;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            // Moves are acted on only after a tracked down; otherwise the event falls through to
            // the final invalidate and return true.
            if (m_downPoint != null) {
                processMove(event);
                invalidate();
                if (ChartTraderModel.extraLogs()) m_logger.debug(" ChartView.onTouchEvent() ACTION_MOVE have downPoint, processed, ret true");
                return true;
            }
        } else {
            // A second finger lifting goes straight to the chart trader, with no crosshair or
            // navigation handling.
            if (action == MotionEvent.ACTION_POINTER_UP) {
                return m_chartPaintData.onTouchChartTrader(event, m_downPoint);
            }
            if (ChartTraderModel.extraLogs()) m_logger.debug(" ChartView.onTouchEvent() event=" + event);
            final boolean up = action == MotionEvent.ACTION_UP;
            if (up) {
                if (m_mode == Mode.contractDetails4) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                // When the chart trader or a label takes the up event, the cleanup in
                // processUpOrCancel is skipped.
                if (processUp(event)) {
                    if (ChartTraderModel.extraLogs()) m_logger.debug(" ChartView.onTouchEvent() ACTION_UP up processed, ret true");
                    return true;
                }
            }
            if (action == MotionEvent.ACTION_CANCEL || up) {
                if (m_mode == Mode.contractDetails4) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                if (ChartTraderModel.extraLogs()) m_logger.debug(" ChartView.onTouchEvent() ACTION_CANCEL|ACTION_UP processUpOrCancel...");
                processUpOrCancel(up);
            }
        }
        invalidate();
        return true;
    }

    /**
     * Drives only the crosshair: down schedules crosshair mode and records the position, move
     * tracks it, and up or cancel clears everything. The superclass result is returned in every
     * case, so clicks still work.
     */
    public boolean processNonInteractive(final MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            startCrossModeIfNeeded();
            m_X = event.getX();
            m_Y = event.getY();
            invalidate();
        } else if (action == MotionEvent.ACTION_MOVE) {
            m_X = event.getX();
            m_Y = event.getY();
            invalidate();
        } else if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            stopScroll(false);
            m_showCross = false;
            stopRunningAnimations();
            removeAppearRunnable();
            m_X = Float.MAX_VALUE;
            m_Y = Float.MAX_VALUE;
            hideBalloon();
            invalidate();
            m_downPoint = null;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Schedules crosshair mode after CROSS_DELAY if the mode supports it. If a drag or pinch has
     * begun by then, the crosshair does not start; the parent scroll is locked only when it does.
     */
    public void startCrossModeIfNeeded() {
        if (m_mode.supportCrossHair()) {
            m_balloonX = -1;
            m_appearRunnable = () -> {
                m_appearRunnable = null;
                if (!m_navigator.isActive()) {
                    stopScroll(true);
                    startCrossMode();
                }
            };
            postDelayed(m_appearRunnable, CROSS_DELAY);
        }
    }

    /**
     * The chart trader sees the up event first; if it does not take it, the paint data may report
     * a tapped label, which is passed to the listener and puts the view into waiting for new data.
     * The down point is cleared only when something handled the event.
     */
    private boolean processUp(final MotionEvent event) {
        boolean processed = m_chartPaintData.onTouchChartTrader(event, m_downPoint);
        if (processed) {
            stopScroll(false);
        } else {
            final String label = m_chartPaintData.onTouchEvent(event, m_downPoint);
            if (label != null && m_labelListener != null) {
                m_labelListener.selected(label);
                processed = true;
                m_waitingForSnapshot = true;
            }
            if (processed) {
                m_downPoint = null;
            }
        }
        return processed;
    }

    /**
     * Ends a gesture: releases the parent scroll, stops crosshair and balloon, clears position and
     * down point, and commits or discards the drag offset (committed on up, discarded on cancel).
     */
    private void processUpOrCancel(boolean up) {
        stopScroll(false);
        m_showCross = false;
        stopRunningAnimations();/* stop all other animations */
        // A still-pending crosshair start means the finger lifted within CROSS_DELAY, so an up
        // without chart-trader focus counts as a click.
        if (removeAppearRunnable() && up && !m_chartTraderHadFocus) { //no crosshair - consider it as click
            performClick();
        }
        m_chartTraderHadFocus = false;
        m_X = Float.MAX_VALUE;
        m_Y = Float.MAX_VALUE;
        hideBalloon();
        m_downPoint = null;
        if (s_zoomEnabled) {
            m_navigator.finishGesture();
            m_navigator.applyDragOffset(up);
        }
    }

    /**
     * Returns true when the chart trader or a label took the event, and null to let onTouchEvent
     * call the superclass; in the null case a drag may start later and a crosshair start is
     * scheduled.
     */
    private Boolean processDown(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        m_downPoint = new PointF(x, y);
        boolean processed = m_chartPaintData.onTouchChartTrader(event, null);
        if (processed) {
            m_chartTraderHadFocus = m_chartPaintData.chartTraderHasFocus(false);
            // Locking the parent scroll keeps a scrolling container from taking over a
            // chart-trader gesture.
            stopScroll(true); // cancel possible parent scroll
            return true;
        }
        m_chartTraderHadFocus = false;

        final String label = m_chartPaintData.onTouchEvent(event, null);
        if (label != null) {
            return true;
        }
        // Drag limits are captured only when no crosshair is shown, since a shown crosshair blocks
        // dragging in processMove.
        if (ChartData.s_panAllowed && !m_showCross) {
            m_navigator.processDown();
        }

        int volumeHeight = m_chartPaintData.painter().volumeHeight();
        int height = getHeight();
        // volumeHeight of -1 means no volume area, so any point qualifies; with height 800 and
        // volumeHeight 200, only touches at y 600 or above that line schedule the crosshair.
        if (volumeHeight == -1 || y <= (height - volumeHeight)) {
            stopScroll(false);
            startCrossModeIfNeeded();
            m_X = x;
            m_Y = y;
        }
        return null;
    }

    /**
     * Turns crosshair mode on with the balloon fully transparent and starts its one-second
     * fade-in, then tells the balloon listener to show.
     */
    private void startCrossMode() {
        m_showCross = true;
        m_balloonOpacity = 0;
        m_appearAnimation = new AppearAnimation();
        startAnimation(m_appearAnimation);
        if (m_balloonListener != null) {
            m_balloonListener.show(true);
        }
        m_isInCrossMode = true;
    }

    /**
     * The chart trader gets the move first; only when it declines, the mode allows dragging, no
     * crosshair is shown and zoom is enabled does the move feed navigation. The touch position is
     * updated in every case so the crosshair follows the finger.
     */
    private void processMove(MotionEvent event) {
        boolean processed = m_chartPaintData.onTouchChartTrader(event, m_downPoint);
        if (!processed && m_mode.allowChartDrag() && !m_showCross && s_zoomEnabled) {
            m_navigator.processMove(event);
        }
        m_X = event.getX();
        m_Y = event.getY();
    }

    /**
     * Used when a drag or pinch starts: hides the crosshair, locks the parent scroll, stops
     * animations and drops any pending crosshair start.
     */
    private void stopBalloon() {
        m_showCross = false;
        stopScroll(true);
        stopRunningAnimations();
        m_balloonOpacity = 0;
        hideBalloon();
        removeAppearRunnable();
    }

    private void hideBalloon() {
        if (m_balloonListener != null) {
            m_balloonListener.show(false);
        }
        m_isInCrossMode = false;
    }

    /**
     * Setting the duration to 0 makes the animation finish at its next frame, and clearAnimation
     * detaches whichever animation the view holds.
     */
    private void stopRunningAnimations() {
        if (m_balloonAnimation != null) {
            m_balloonAnimation.setDuration(0);
            m_balloonAnimation = null;
        }
        if (m_appearAnimation != null) {
            m_appearAnimation.setDuration(0);
            m_appearAnimation = null;
        }
        clearAnimation();
    }

    /**
     * Returns true only if a crosshair start was still pending, which processUpOrCancel uses to
     * detect a click.
     */
    private boolean removeAppearRunnable() {
        if (m_appearRunnable != null) {
            getHandler().removeCallbacks(m_appearRunnable);
            m_appearRunnable = null;
            return true;
        }
        return false;
    }

    /**
     * Walks up the parents to the first XScroll and either stops or allows its scrolling; nothing
     * happens if no such parent exists.
     */
    private void stopScroll(boolean lock) {
        stopScroll(1, lock);
    }

    public void stopScroll(long time, boolean lock) {
        ViewParent parent = getParent();
        while (parent != null) {
            if (parent instanceof XScroll) {
                final XScroll xScroll = (XScroll) parent;
                if (lock) {
                    xScroll.stopScroll(time);
                } else {
                    xScroll.allowScroll(time);
                }
                break;
            }
            parent = parent.getParent();
        }
    }

    /**
     * Persists the total zoom after a pinch, but only for charts whose zoom was loaded in onReset,
     * when zoom is enabled, for non-inline charts and when storage exists.
     */
    private void saveScale(float scale) {
        if (!m_saveZoom || !s_zoomEnabled) return;
        final ChartPainter cp = m_chartPaintData.painter();
        if (cp == null || cp.inlineChart())
            return;
        final IUserPersistentStorage userPersistentStorage = UserPersistentStorage.instance();
        if (userPersistentStorage == null) {
            m_logger.log("save chartZoom ignored: userPersistentStorage is null", true);
            return;
        }
        userPersistentStorage.chartZoom(scale);
        if (Control.logAll()) m_logger.log("saved chartZoom=" + scale);
    }

    public void recycleBitmap(boolean recycle) {
        m_recycle = recycle;
    }

    public void setLookAndFeel(ChartLookAndFeel lookAndFeel) {
        m_lookAndFeel = lookAndFeel;
    }

    /**
     * Stores the drag offset relative to the plot width so it fits a different size later; a
     * totalDragDx of -250 on a 1000-pixel plot is saved as -0.25. Nothing is saved before the plot
     * width is known.
     */
    public void saveState(Bundle outState) {
        if (!s_zoomEnabled) return;
        int plotWidth = m_navigator.m_navigationData.plotWidth();
        if (plotWidth > 0) {
            float totalDragDx = m_navigator.m_totalDragDx;
            float dragRate = totalDragDx / plotWidth;
            if (Control.logAll()) m_logger.log("ChartView.saveState() plotWidth=" + plotWidth+"; totalDragDx="+totalDragDx+"; dragRate="+dragRate);
            outState.putFloat(DRAG_RATE, dragRate);
        } else {
            m_logger.log("ChartView.saveState() skipped: plotWidth=" + plotWidth, true);
        }
    }

    /**
     * Hands the saved rate to the navigation data; onDraw's checkInitDragDx later takes whatever
     * initial drag offset that data reports.
     */
    public void restoreState(Bundle savedState) {
        if (s_zoomEnabled && savedState.containsKey(DRAG_RATE)) {
            float initDragRate = savedState.getFloat(DRAG_RATE);
            if (Control.logAll()) m_logger.log("ChartView.restoreState() initDragRate=" + initDragRate);
            m_navigator.m_navigationData.initDragRate(initDragRate);
        }
    }

    /**
     * Per-screen switches for the chart; the methods at the bottom give the defaults and each
     * constant overrides only what differs.
     */
    public enum Mode {
        /**
         * Non-interactive and without crosshair or toolbar: touches only pass through
         * processNonInteractive, which starts no crosshair here.
         */
        readonly {
            @Override
            public boolean supportCrossHair() {
                return false;
            }

            @Override
            public boolean supportToolbar() {
                return false;
            }

            @Override
            public boolean isInteractive() {
                return false;
            }
        },
        /**
         * Uses every default; onTouchEvent additionally keeps the parent from intercepting from
         * the down event on.
         */
        priceSelect,
        chartTrader {
            @Override
            public boolean isMovableOrderLines() {
                return true;
            }
        },
        /**
         * Uses its own layout, allows chart settings outside full screen and lets order lines
         * move.
         */
        contractDetails4 {
            @Override
            public int getChartLayout() {
                return R.layout.contract_details_4_chart;
            }

            @Override
            public boolean alowChartSettingsWithoutFullscreen() {
                return true;
            }

            @Override
            public boolean isMovableOrderLines() {
                return true;
            }
        },
        converter {
            @Override
            public boolean showToolbarTitle() {
                return true;
            }
        },
        /**
         * Filters order types by exit-strategy support and order statuses by post-trade support,
         * without a toolbar.
         */
        postTradeExperience {
            @Override
            public boolean supportOrderType(OrderTypeToken type) {
                return AttachOrderData.supportExitStrategyOrderType(type);
            }

            @Override
            public boolean supportOrderStatus(String status) {
                return ChartTraderModel.supportPostTradeOrderStatus(status);
            }

            @Override
            public boolean supportToolbar() {
                return false;
            }
        },
        /**
         * Drops volume, extras, dragging, crosshair and toolbar; NavigationHandler.onTouchEvent
         * also bypasses the scale detector for this constant only.
         */
        exitStrategy {
            @Override
            public boolean wantVolume(ChartType chartType) {
                return false;
            }

            @Override
            public boolean wantExtras() {
                return false;
            }

            @Override
            public boolean allowChartDrag() {
                return false;
            }

            @Override
            public boolean supportCrossHair() {
                return false;
            }

            @Override
            public boolean supportToolbar() {
                return false;
            }

            @Override
            public boolean supportOrderType(OrderTypeToken type) {
                return AttachOrderData.supportExitStrategyOrderType(type);
            }
        },
        /**
         * Same overrides as exitStrategy, but pinch-zoom stays available because the scale
         * detector check names exitStrategy alone.
         */
        exitStrategyNoParabola {
            @Override
            public boolean wantVolume(ChartType chartType) {
                return false;
            }

            @Override
            public boolean wantExtras() {
                return false;
            }

            @Override
            public boolean allowChartDrag() {
                return false;
            }

            @Override
            public boolean supportCrossHair() {
                return false;
            }

            @Override
            public boolean supportToolbar() {
                return false;
            }

            @Override
            public boolean supportOrderType(OrderTypeToken type) {
                return AttachOrderData.supportExitStrategyOrderType(type);
            }

        },
        /**
         * Non-interactive with time and price labels hidden, volume only for bar and candle
         * charts, a tighter bubble line spacing and its own tab and chart layouts.
         */
        impactApp {
            @Override
            public boolean isInteractive() {
                return false;
            }

            @Override
            public boolean showChartModeToggle() {
                return true;
            }

            @Override
            public boolean paintTime() {
                return false;
            }

            @Override
            public boolean paintPrice() {
                return false;
            }

            @Override
            public boolean wantVolume(ChartType chartType) {
                return chartType == ChartType.BAR || chartType == ChartType.CANDLE;
            }

            @Override
            public boolean wantExtras() {
                return false;
            }

            @Override
            public float bubbleLineSpacingRate() {
                return 0.3f;
            }

            @Override
            public int getTabViewResId() {
                return R.layout.impact_chart_tab_item;
            }

            @Override
            public int getChartLayout() {
                return R.layout.impact_chart;
            }
        },
        tradingView {
            @Override
            public boolean wantExtras() {
                return false;
            }
        };

        public boolean allowChartDrag() {
            return true;
        }

        public boolean supportCrossHair() {
            return true;
        }

        public boolean supportToolbar() {
            return true;
        }

        public boolean supportOrderType(OrderTypeToken type) {
            return ChartTraderModel.supportOrderType(type);
        }

        public boolean supportOrderStatus(String status) {
            return ChartTraderModel.supportOrderStatus(status);
        }

        public boolean wantVolume(ChartType chartType) {
            return true;
        }

        public boolean wantExtras() {
            return true;
        }

        public int getTabViewResId() {
            return R.layout.chart_tab_item;
        }

        public boolean isInteractive() {
            return true;
        }

        public boolean showChartModeToggle() {
            return false;
        }

        public boolean paintTime() {
            return true;
        }

        public boolean paintPrice() {
            return true;
        }

        public boolean alowChartSettingsWithoutFullscreen() {
            return false;
        }

        /**
         * Default bubble line spacing; impactApp uses 0.3 instead.
         */
        private static final float BUBBLE_LINE_SPACING_RATE = 0.9f;

        public float bubbleLineSpacingRate() {
            return BUBBLE_LINE_SPACING_RATE;
        }

        public int getChartLayout() {
            return R.layout.chart;
        }

        public boolean showToolbarTitle() {
            return false;
        }

        public boolean isMovableOrderLines() {
            return false;
        }
    }

    /**
     * Holds the navigation state: a committed drag offset and scale plus the in-progress drag and
     * pinch parts, and the anchor tick used to keep the view still when older history is
     * prepended.
     */
    public class NavigationHandler {
        /**
         * The pinch factor applies only during a pinch and is folded into the total factor at its
         * end; the effective scale is their product.
         */
        public float m_pinchScaleFactor = 1;
        public float m_totalScaleFactor = 1;

        public boolean m_dragging;
        /**
         * The drag part of the current gesture, in unscaled units; applyDragOffset adds it to
         * m_totalDragDx and zeroes it.
         */
        public float m_dragDx; //dragDx for dragging
        public float m_totalDragDx;
        public float m_minDrag, m_maxDrag;
        /**
         * Index of the anchor tick, number of snapshot ticks and data size seen at the last
         * update; update uses them to tell prepended history from appended ticks.
         */
        public int m_initDataOffset, m_initDataSize, m_lastDataSize;
        public ChartNavigationData m_navigationData = new ChartNavigationData();
        /**
         * Time of the anchor tick; 0 or less means no data has been seen, and update then does
         * nothing.
         */
        public long m_firstTickTime;
        public int mTouchSlop;
        public ScaleGestureDetector m_scaleDetector;
        public float m_scaleFocusX;
        public boolean m_scaling;

        public NavigationHandler() {
            ViewConfiguration config = ViewConfiguration.get(ChartView.this.getContext());
            mTouchSlop = config.getScaledTouchSlop();
            m_scaleDetector = new ScaleGestureDetector(ChartView.this.getContext(), new ScaleListener());
        }

        /**
         * A different series starts from no drag and no zoom as well as a fresh anchor.
         */
        public void onChartParamsChanged(ChartPaintData cpd) {
            m_totalDragDx = 0;
            m_dragDx = 0;
            onReset(cpd);
        }

        /**
         * Rebuilds state for new data: zoom is read from storage only for non-inline, non-line
         * charts without a time period when zoom is enabled, and the anchor becomes the first tick
         * at or after the snapshot start time, falling back to the first tick.
         */
        public void onReset(ChartPaintData cpd) {
            m_pinchScaleFactor = 1;
            m_totalScaleFactor = 1;
            m_initDataOffset = 0;
            m_initDataSize = 0;
            m_lastDataSize = 0;
            m_firstTickTime = 0;
            m_saveZoom = false;
            ChartPainter cp = cpd.painter();
            final boolean logAll = Control.logAll();
            if (cp != null) {
                if (cp.inlineChart()) {
                    if (logAll) m_logger.log(" zoom ignored - inlineChart");
                } else {
                    TimeSeriesKey key = cp.key();
                    final ChartType chartType = key.chartType();
                    String barSize = key.barSize();
                    String timePeriod = key.timePeriod();
                    if (logAll) m_logger.log("reset(): chartType=" + chartType + "; barSize=" + barSize + "; timePeriod=" + timePeriod);
                    if (chartType == ChartType.LINE) {
                        if (logAll) m_logger.log(" zoom ignored - ChartType.LINE");
                    } else if (timePeriod != null) {
                        if (logAll) m_logger.log(" zoom ignored - timePeriod=" + timePeriod);
                    } else if (s_zoomEnabled) {
                        final IUserPersistentStorage userPersistentStorage = UserPersistentStorage.instance();
                        if (userPersistentStorage == null) {
                            m_logger.log(" saveZoom ignored - userPersistentStorage is null", true);
                        } else {
                            float chartZoom = userPersistentStorage.chartZoom();
                            if (logAll) m_logger.log(" chartZoom=" + chartZoom);
                            m_totalScaleFactor = chartZoom;
                            m_saveZoom = true;
                        }
                    } else {
                        if (logAll) m_logger.log(" zoom ignored - zoomEnabled=false");
                    }
                }
                // The snapshot tick count and anchor are taken even for inline charts where zoom
                // is ignored.
                m_initDataSize = cp.snapshotTicksCount();
                long snapshotStartTime = cp.snapshotStartTime();
                final IGraphData data = cp.pricePainter().data();
                int dataSize = data.size();
                m_lastDataSize = dataSize;
                if (logAll)
                    m_logger.log("NavigationHandler.reset() dataSize=" + dataSize + "; snapshotTicksCount=" + m_initDataSize + "; snapshotStartTime=" + snapshotStartTime);

                // With snapshot start 1000 and tick times 900, 950, 1000, the loop stops at index
                // 2; a start of 990 would also pick index 2, with a warning.
                for (int i = 0; i < dataSize; i++) {
                    final long tickTime = data.tickData(i).time();
                    if (snapshotStartTime <= tickTime) {
                        if (logAll)
                            m_logger.warning(snapshotStartTime == tickTime ? (" got initial start tick at index=" + i) : (" got tick with time=" + tickTime + " bigger than initial start tick=" + snapshotStartTime + " at index=" + i));
                        m_firstTickTime = tickTime;
                        m_initDataOffset = i;
                        break;
                    }
                }

                // If no tick reaches the snapshot start, the anchor falls back to the first tick
                // and its offset stays 0.
                if (dataSize > 0) {
                    final long firstTickTime = data.tickData(0).time();
                    if (logAll) m_logger.log(" firstTickTime=" + firstTickTime);
                    if (m_firstTickTime == 0) {
                        m_firstTickTime = firstTickTime;
                    }
                }
            } else {
                if (logAll) m_logger.log(" zoom ignored - painter==null");
            }
            m_navigationData.showLoadingLabel(false);
            m_navigationData.autoScrollDistance(0);
        }

        /**
         * Finds the anchor tick again in new data of the same series. A shift of its index means
         * history was prepended, so the offset and remembered size move with it and the loading
         * label is cleared; growth beyond that means new ticks were appended, which moves the drag
         * by the auto-scroll distance.
         */
        public void update(ChartPaintData cpd) {
            if (m_firstTickTime <= 0) {
                //first data
                return;
            }
            ChartPainter cp = cpd.painter();
            final IGraphData data = cp.pricePainter().data();
            final int dataSize = data.size();
            String errorText = cpd.errorText();
            boolean logAll = Control.logAll();
            if (logAll)
                m_logger.log("NavigationHandler.update() dataSize=" + dataSize + "; errorText=" + errorText + "; m_initDataSize=" + m_initDataSize + "; initDataOffset=" + m_initDataOffset + "; lastDataSize=" + m_lastDataSize);

            int i = 0;
            for (; i < dataSize; i++) {
                final long tickTime = data.tickData(i).time();
                if (m_firstTickTime <= tickTime) {
                    if (m_firstTickTime < tickTime)
                        m_logger.warning("ERROR: exact initial start tick not found for firstTickTime=" + m_firstTickTime + "; using next possible=" + tickTime);

                    // If the anchor was at index 0 and is now at index 120, panBackTicks is 120,
                    // so the remembered size grows by 120 before the appended-tick check.
                    int panBackTicks = i - m_initDataOffset;
                    if (logAll)
                        m_logger.log(" got initial start tick at index=" + i + "; m_firstTickTime=" + m_firstTickTime + "; tickTime=" + tickTime + "; panBackTicks=" + panBackTicks);
                    if (panBackTicks > 0) {
                        if (m_initDataOffset != i) {
                            // TODO also required for short series (panBackTicks <= 0) ?
                            m_navigationData.showLoadingLabel(false);
                        }
                    } else {
                        // When the anchor did not move, the loading label is cleared only if the
                        // last request was a pan back and no further pan back is possible.
                        final TimeSeriesManager.RequestStatus requestStatus = cp.requestStatus();
                        if (requestStatus == TimeSeriesManager.RequestStatus.PAN_BACK && !cp.canPanBack()) {
                            // no further pan back possible - clear loading state
                            m_navigationData.showLoadingLabel(false);
                        }
                    }
                    m_initDataOffset = i;
                    m_lastDataSize += panBackTicks;
                    break;
                }
            }
            if (i >= dataSize) {
                m_logger.warning("ERROR: initial start tick not found for firstTickTime=" + m_firstTickTime);
            }

            if (logAll) m_logger.log(" dataSize=" + dataSize + "; m_lastDataSize=" + m_lastDataSize);
            // Growth past the size adjusted for prepended ticks means ticks were added at the end;
            // with auto-scroll distance 30 and total scale 2, the drag moves by 15, from 100 to
            // 85, truncated to a whole number.
            if (dataSize > m_lastDataSize) {
                float autoScrollDistance = m_navigationData.autoScrollDistance();
                if (logAll)
                    m_logger.log("  more ticks detected: new realtime ticks comes?  autoScrollDistance=" + autoScrollDistance);
                if (autoScrollDistance > 0) {
                    float scaledDistance = autoScrollDistance / m_totalScaleFactor; //scale graph first, so drag less
                    m_totalDragDx = (int) (m_totalDragDx - scaledDistance);
                }
            }
            m_lastDataSize = dataSize;
        }

        /**
         * Takes a pending initial drag offset once, as a restored scroll position, replacing the
         * committed drag.
         */
        public void checkInitDragDx() {
            Float initDragDx = m_navigationData.getAndResetInitDragDx();
            if (initDragDx != null) {
                //restore scroll position right here
                m_totalDragDx = initDragDx;
                if (Control.logAll())
                    m_logger.log("checkInitDragDx() initDragDx=" + initDragDx + " => m_totalDragDx=" + m_totalDragDx);
            }
        }

        /**
         * The fix is read and reset in one call, so each correction is subtracted from the drag
         * only once.
         */
        public void checkZoomCorrect() {
            float zoomPanFix = m_navigationData.getAndResetZoomPanFix();
            if (Control.logAll()) m_logger.log("checkZoomCorrect() zoomPanFix=" + zoomPanFix);
            m_totalDragDx -= zoomPanFix;
        }

        /**
         * Publishes the effective drag (committed plus in-progress) and scale (total times pinch)
         * with the anchor data, then attaches the navigation data to cpd.
         */
        public void applyNavigationData(ChartPaintData cpd) {
            m_navigationData.setNavigationData(
                    m_totalDragDx + m_dragDx,
                    m_totalScaleFactor * m_pinchScaleFactor,
                    m_initDataSize,
                    m_initDataOffset
            );
            cpd.setNavigationData(m_navigationData);
        }

        /**
         * Feeds the scale detector unless a drag is running or the mode is exitStrategy; the event
         * counts as consumed only while a pinch is in progress.
         */
        public boolean onTouchEvent(MotionEvent event) {
            if (m_dragging) {
                if (Control.logAll()) m_logger.log("do not start scale while already dragging");
                return false;
            }
            if (m_mode != Mode.exitStrategy){
                m_scaleDetector.onTouchEvent(event);
                return m_scaleDetector.isInProgress();
            }
            return false;
        }

        /**
         * Captures the drag limits at the start of a gesture; setDragOffset clamps to them for the
         * rest of it.
         */
        public void processDown() {
            m_minDrag = m_navigationData.minDrag();
            m_maxDrag = m_navigationData.maxDrag();
            if (Control.logAll()) m_logger.log("processDown() maybe drag started. totalScaleFactor=" + m_totalScaleFactor + "; minDrag=" + m_minDrag + "; maxDrag=" + m_maxDrag);
        }

        /**
         * Ignored during a pinch or without a down point. A drag starts once a single finger moves
         * beyond the touch slop on either axis, which also hides the crosshair; after that each
         * new x distance from the down point updates the offset.
         */
        public void processMove(MotionEvent event) {
            if (m_downPoint != null && !m_scaling) {
                float dx = event.getX() - m_downPoint.x;
                float dy = event.getY() - m_downPoint.y;
                final boolean logAll = Control.logAll();
                if (m_dragging) {
                    if (logAll) m_logger.log("continue drag: dx=" + dx);
                    if (m_dragDx != dx) {
                        setDragOffset(dx);
                    }
                } else {
                    int pointerCount = event.getPointerCount();
                    if (logAll) m_logger.log("  processMove() pointerCount=" + pointerCount + " start drag? dx=" + dx + "; TouchSlop=" + mTouchSlop);
                    if (pointerCount == 1 && (Math.abs(dx) > mTouchSlop || Math.abs(dy) > mTouchSlop)) {
                        if (logAll) m_logger.log("start drag: dx=" + dx);
                        stopBalloon();//disable balloon drawing
                        m_dragging = true;
                        setDragOffset(dx);
                    }
                }
            }
        }

        /**
         * Clamps the raw distance to the limits, then divides by the total scale. With limits -500
         * and 200 a distance of 300 becomes 200, and at scale 2 the stored offset is 100.
         */
        public final void setDragOffset(float dx) {
            if (Control.logAll()) m_logger.log("DragOffset limits: [" + m_minDrag + ";" + m_maxDrag + "]");
            float dxIn = dx;
            dx = Math.min(Math.max(m_minDrag, dx), m_maxDrag);
            if (dxIn != dx && Control.logAll()) m_logger.log(" DragOffset limited: dxIn=" + dxIn + "; dx=" + dx);
            m_dragDx = dx / m_totalScaleFactor;
            applyNavigationData();
        }

        /**
         * Commits the gesture's drag on a normal up; on cancel the drag is discarded. Either way
         * the in-progress part becomes 0 and the result is pushed and redrawn.
         */
        public void applyDragOffset(boolean applyDrag) {
            float dx = applyDrag ? m_dragDx : 0; // reset drag if touch was canceled
            if (Control.logAll()) m_logger.log("finish drag: dx=" + dx);
            m_totalDragDx += dx;
            m_dragDx = 0;
            applyNavigationData();
        }

        /**
         * Redraw is requested even without paint data, so the view stays in step once data
         * arrives.
         */
        public final void applyNavigationData() {
            final ChartPaintData actualPaintData = m_chartPaintData;
            if (actualPaintData != null) {
                applyNavigationData(actualPaintData);
            }
            invalidate();
        }

        public boolean showLoadingLabel() {
            return m_navigationData.showLoadingLabel();
        }

        public void showLoadingLabel(boolean show) {
            m_navigationData.showLoadingLabel(show);
        }

        /**
         * Text for the pan-back log line in onDraw.
         */
        public String getDragState() {
            return "" +
                    "totalDragDx=" + m_totalDragDx +
                    "; dragDx" + m_dragDx +
                    "; dragging=" + m_dragging +
                    "; scaling=" + m_scaling;
        }

        public void finishGesture() {
            m_dragging = false;
            m_scaling = false;
        }

        /**
         * @return true if drag or scale is in progress
         */
        public boolean isActive() {
            return m_dragging || m_scaling;
        }

        /**
         * Turns pinch gestures into a temporary pinch factor bounded by bar-width limits, with a
         * drag correction that keeps the pinch focus in place; at the end both are committed and
         * the zoom is saved.
         */
        public class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
            public float m_minZoom, m_maxZoom;
            public float m_startPinchScaleFactor;

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                float screenBarSize = m_navigationData.screenBarSize();
                // With density 2 the minimum bar width is 6 pixels; at a current bar width of 20
                // the minimum factor is 0.3, which beats MIN_BAR_ZOOM 0.15. Bars already narrower
                // than 6 pixels get a minimum of 1, so they cannot shrink further.
                m_minZoom = screenBarSize > MIN_ZOOMED_BAR_WIDTH ? MIN_ZOOMED_BAR_WIDTH / screenBarSize : 1;
                m_minZoom = Math.max(m_minZoom, MIN_BAR_ZOOM);

                // Adjust the min zoom level further if a custom min zoom level is set
                float customMinZoomLevel = m_navigationData.minZoom();
                if (customMinZoomLevel != 0) {
                    m_minZoom = Math.max(m_minZoom, customMinZoomLevel);
                }

                // With density 2 the maximum bar width is 100 pixels, so 20-pixel bars allow a
                // factor of 5; bars already wider than that get 1 unless the initial bar width
                // allows more.
                m_maxZoom = screenBarSize < MAX_ZOOMED_BAR_WIDTH ? MAX_ZOOMED_BAR_WIDTH / screenBarSize : 1;
                // Never limit max zoom below the initial bar width
                float initialBarWidth = m_navigationData.initialBarWidth();
                if (initialBarWidth > 0) m_maxZoom = Math.max(m_maxZoom, initialBarWidth/screenBarSize);
                m_scaleFocusX = detector.getFocusX();
                // Later factors are divided by this starting value, making the pinch relative to
                // the moment it began.
                m_startPinchScaleFactor = detector.getScaleFactor();
                m_pinchScaleFactor = limitZoom(1);
                if (Control.logAll())
                    m_logger.log("pinch-n-zoom started. startPinchScaleFactor=" + m_startPinchScaleFactor + "; pinchScaleFactor=" + m_pinchScaleFactor + "; totalScaleFactor=" + m_totalScaleFactor + "; scaleFocusX=" + m_scaleFocusX + "; screenBarSize=" + screenBarSize + "; minZoom=" + m_minZoom + "; maxZoom=" + m_maxZoom);

                m_scaling = true;
                // Clearing the down point stops drag handling in processMove for the rest of the
                // gesture.
                m_downPoint = null;
                applyNavigationData();
                stopBalloon();
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scaleFactor = detector.getScaleFactor();
                // A detector factor of 1.2 after starting at 1.0 gives 1.2, then bounded by
                // limitZoom.
                float pinchScaleFactor = scaleFactor / m_startPinchScaleFactor;
                m_pinchScaleFactor = limitZoom(pinchScaleFactor);
                if (Control.logAll()) {
                    float screenBarSize = m_navigationData.screenBarSize();
                    m_logger.log("pinch-n-zoom continue. scaleFactor=" + scaleFactor + "; pinchScaleFactor=" + pinchScaleFactor + "; m_pinchScaleFactor=" + m_pinchScaleFactor + "; m_totalScaleFactor=" + m_totalScaleFactor + "; screenBarSize=" + screenBarSize);
                }
                m_dragDx = calcPinchCorrect();
                applyNavigationData();
                // Returning false leaves the detector's factor relative to the pinch start, which
                // the division above relies on.
                return false;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                // Folds the final pinch factor into the total scale and the focus correction into
                // the committed drag, then resets the pinch part before saving the zoom.
                float scaleFactor = detector.getScaleFactor();
                float pinchScaleFactor = scaleFactor / m_startPinchScaleFactor;
                m_pinchScaleFactor = limitZoom(pinchScaleFactor);
                float correct = calcPinchCorrect();
                m_totalScaleFactor *= m_pinchScaleFactor;
                m_totalDragDx += correct;
                m_dragDx = 0;
                if (Control.logAll()) m_logger.log("pinch-n-zoom end. scaleFactor=" + scaleFactor + "; pinchScaleFactor=" + pinchScaleFactor + "; m_pinchScaleFactor=" + m_pinchScaleFactor + "; m_totalScaleFactor=" + m_totalScaleFactor);
                m_pinchScaleFactor = 1;
                applyNavigationData();
                saveScale(m_totalScaleFactor);
                m_scaling = false;
            }

            /**
             * Drag correction for the distance from the focus to the right plot edge: plot width
             * 1000 and focus 400 give 600; pinch 1.5 gives 300; with total scale 2 the current
             * scale is 3, so the correction is 100.
             */
            public final float calcPinchCorrect() {
                //shift data left or right so scaled point stays where it was
                int plotWidth = m_navigationData.plotWidth();
                float pinchOffset = plotWidth - m_scaleFocusX;
                float pinchCorrect = pinchOffset * (m_pinchScaleFactor - 1);
                float curTotalScaleFactor = m_totalScaleFactor * m_pinchScaleFactor;
                float pinchCorrectScaled = pinchCorrect / curTotalScaleFactor;
                if (Control.logAll()) m_logger.log(" calcPinchCorrect() plotWidth=" + plotWidth + "; scaleFocusX=" + m_scaleFocusX + " => pinchOffset=" + pinchOffset + "; pinchScaleFactor=" + m_pinchScaleFactor + " => pinchCorrect=" + pinchCorrect + "; cumScaleFactor=" + curTotalScaleFactor + " => pinchCorrectScaled=" + pinchCorrectScaled);
                return pinchCorrectScaled;
            }

            /**
             * Bounds the factor to the range set in onScaleBegin; with range [0.3, 5], an input of
             * 0.2 becomes 0.3 and 7 becomes 5.
             */
            public final float limitZoom(float pinchScaleFactor) {
                float limited = Math.min(Math.max(m_minZoom, pinchScaleFactor), m_maxZoom);
                if ((Control.logAll() && pinchScaleFactor != limited))
                    m_logger.log(" zoom limited. in=" + pinchScaleFactor + "; out=" + limited + "; [min=" + m_minZoom + ";max=" + m_maxZoom + "]");
                return limited;
            }
        }
    }

    /**
     * Receives the balloon data of each crosshair frame and show(true) or show(false) when
     * crosshair mode starts or ends.
     */
    public interface IBalloonListener {
        void setBalloonData(BarGraphPainter.BalloonData bd);

        void show(boolean show);
    }

    public void balloonListener(IBalloonListener lst) {
        m_balloonListener = lst;
    }

    public void chartFontSize(float chartFontSize) {
        m_chartFontSize = chartFontSize;
    }

    /**
     * Takes effect on the next touch or paint; onTouchEvent expects a non-null value here.
     */
    public void mode(Mode mode) {
        m_mode = mode;
    }
}
