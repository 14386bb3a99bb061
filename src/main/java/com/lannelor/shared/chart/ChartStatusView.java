/*
 * A view shown in place of a chart, carrying a message and optionally the chart's corner labels.
 * setMessage fixes the view's size, word-wraps the text into lines against that width, and
 * rebuilds the corner data. onMeasure reports that fixed size, and onDraw fills the background and
 * then draws the lines and the corner. Touches remember the down point; on release the corner
 * painter decides whether a period label was hit, and that period goes to the listener.
 * setOverlayToolbar decides whether a corner painter exists at all.
 */
package com.lannelor.shared.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import chart.ChartCornerData;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import control.AllowedFeatures;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ChartStatusView extends View {

    /**
     * Message lines produced by setMessage, stored as Strings in a raw list.
     */
    public final List m_text;
    public final Paint m_paint;
    /**
     * Fixed size reported by onMeasure: 1x1 until the first setMessage call.
     */
    public int m_width;
    public int m_height;
    public ChartCornerData m_chartCornerData;
    public ChartCornerPainter m_cornerPainter;
    public PointF m_downPoint;
    public IChartPeriodSelectListener m_labelListener;
    public boolean isOverlayToolbarEnabled;
    public ChartLookAndFeel m_lookAndFeel;

    public ChartStatusView(Context context) {
        super(context);
        m_text = new LinkedList();
        m_paint = new Paint();
        m_width = 1;
        m_height = 1;
        m_paint.setTextSize(L.getDimension(R.dimen.chart_message_font_size));
        setClickable(true);
        setFocusable(true);
        // Builds with this feature enabled take the message font from the theme.
        if (AllowedFeatures.impactBuild()) {
            m_paint.setTypeface(BaseUIUtil.getTypefaceFromTheme(context, R.attr.impact_font_regular));
        }
    }

    public void setMessage(String text, int width, int height, List buttons, String chartName) {
        // Corner data is rebuilt on every call with the chart name. The painter is created here
        // only when the overlay is on; otherwise setOverlayToolbar builds it later from this
        // stored data.
        m_chartCornerData = new ChartCornerData(chartName);
        if (isOverlayToolbarEnabled) {
            m_cornerPainter = new ChartCornerPainter(m_chartCornerData);
        }
        m_width = width;
        m_height = height;
        m_text.clear();
        if (BaseUtils.isNotNull(text)) {
            // Text is wrapped only when it is wider than the view; shorter text stays as one line.
            if (m_paint.measureText(text) > width) {
                String[] tokens = text.split(" ");
                StringBuilder candidate = new StringBuilder();
                StringBuilder last = new StringBuilder();
                // Greedy wrap. For "a b c", where "a b " fits but "a b c " does not, "a b " is
                // emitted and "c" starts the next line. A word wider than the view still gets a
                // line of its own, and lines keep a trailing space.
                for (int i = 0; i < tokens.length; i++) {
                    candidate.append(tokens[i]).append(" ");
                    if (last.length() > 0 && m_paint.measureText(candidate.toString()) > width) {
                        m_text.add(last.toString());
                        last = new StringBuilder(tokens[i]);
                        candidate = new StringBuilder(last + " ");
                    } else {
                        last = new StringBuilder(candidate);
                    }
                }
                // The line still being built when the loop ends is emitted here.
                m_text.add(last.toString());
            } else {
                m_text.add(text);
            }
        }
        // The size may have changed, so a new layout pass is requested as well as a redraw.
        requestLayout();
        invalidate();
    }

    public void setOverlayToolbar(boolean isToolbarEnabled) {
        // Acts only on a real change. Enabling the overlay before any message has been set leaves
        // the painter null until setMessage runs.
        if (isOverlayToolbarEnabled != isToolbarEnabled) {
            isOverlayToolbarEnabled = isToolbarEnabled;
            if (isToolbarEnabled) {
                if (m_chartCornerData != null) {
                    m_cornerPainter = new ChartCornerPainter(m_chartCornerData);
                }
            } else {
                m_cornerPainter = null;
            }
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's constraints and always takes the size given to setMessage.
        setMeasuredDimension(m_width, m_height);
    }

    @Override
    public void onDraw(Canvas canvas) {
        int width = getWidth();
        // Height comes from the clip bounds rather than the view.
        int height = canvas.getClipBounds().height();
        ChartLookAndFeel laf = m_lookAndFeel == null ? ChartLookAndFeel.DEFAULT : m_lookAndFeel;

        m_paint.setColor(laf.backgroundColor());
        canvas.drawRect(0, 0, width, height, m_paint);
        int linecount = m_text.size();
        if (linecount > 0) {
            m_paint.setColor(laf.labelColor());
            m_paint.setAntiAlias(true);

            if (linecount == 1) {
                // One line is centred horizontally, with its baseline at the vertical middle.
                float x = (width - m_paint.measureText((String) m_text.get(0))) / 2;
                canvas.drawText((String) m_text.get(0), x, height / 2, m_paint);
            } else {
                // Several lines step by 1.1 times the font spacing and are centred as a block.
                // With height 200, spacing 20 and three lines, the step is 22 and the first
                // baseline is (200 - 66) / 2 = 67.
                float size = 1.1f * m_paint.getFontSpacing();
                float pos = (height - size * linecount) / 2;
                Iterator it = m_text.iterator();
                while (it.hasNext()) {
                    String line = (String) it.next();
                    canvas.drawText(line, 0, pos, m_paint);
                    pos += size;
                }
            }
            // Anti-aliasing is switched off again because the same paint fills the background on
            // the next draw.
            m_paint.setAntiAlias(false);
        }
        if (m_cornerPainter != null) {
            // The corner is drawn last so it sits on top of the message.
            m_cornerPainter.drawChartCorner(canvas, laf, ChartPainter.CHART_LEFT_BORDER, -1, false);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            m_downPoint = new PointF(event.getX(), event.getY());
        } else {
            boolean eventUp;
            if (action == MotionEvent.ACTION_UP) {
                eventUp = true;
            } else {
                eventUp = false;
            }
            // Only a release reaches the corner painter. A non-null period means a label was hit:
            // the listener is notified and the event is consumed.
            if (eventUp && m_cornerPainter != null) {
                String period = m_cornerPainter.onTouchEvent(event, m_downPoint);
                if (period != null) {
                    if (m_labelListener != null) {
                        m_labelListener.selected(period);
                    }
                    m_downPoint = null;
                    return true;
                }
            }
            // A finished or cancelled gesture drops the down point so it cannot pair with a later
            // release.
            if (action == MotionEvent.ACTION_CANCEL || eventUp) {
                m_downPoint = null;
            }
        }
        // Anything not taken by the corner goes to default View handling; the view is clickable,
        // so clicks still fire.
        return super.onTouchEvent(event);
    }

    public void labelListener(IChartPeriodSelectListener listener) {
        m_labelListener = listener;
    }

    public void lookAndFeel(ChartLookAndFeel lookAndFeel) {
        m_lookAndFeel = lookAndFeel;
    }
}
