/*
 * Holds on-screen debug counters for a view's draw, measure, layout and invalidate passes. get
 * returns an instance only while the global flag is on, so views can skip counting by checking for
 * null. Each instance adds a reset listener to a static list. reset runs all those listeners,
 * while toggle flips the flag and empties the list. paintStat draws the counters as text on the
 * view's own canvas.
 */
package com.lannelor.shared.ui.component;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.StatDataNano;

import java.util.ArrayList;
import java.util.List;

import utils.S;

public class UiStatDataNano {

    /**
     * Only read when an instance is requested, so turning it off does not affect instances that
     * already exist.
     */
    public static boolean s_enabled;

    /**
     * This list gains one entry for each instance created and is emptied only by toggle.
     */
    public static List<Runnable> m_resetListeners = new ArrayList<>();

    public StatDataNano m_drawStat = new StatDataNano();

    public StatDataNano m_measureStat = new StatDataNano();

    public StatDataNano m_layoutStat = new StatDataNano();

    public StatDataNano m_invalidateStat = new StatDataNano();

    public Paint m_statPaint;

    public UiStatDataNano(final int aFontColor) {
        m_statPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        m_statPaint.setColor(aFontColor);
        // The text size is 7 scaled by screen density.
        m_statPaint.setTextSize(BaseUIUtil.density() * 7);
        m_resetListeners.add(new Runnable() {
            @Override
            public void run() {
                resetStat();
            }
        });
    }

    public void resetStat() {
        m_drawStat.reset();
        m_measureStat.reset();
        m_layoutStat.reset();
        m_invalidateStat.reset();
    }

    public static UiStatDataNano get(final int aFontColor) {
        return s_enabled ? new UiStatDataNano(aFontColor) : null;
    }

    public void paintStat(final Canvas aCanvas, final View aView) {
        paintStat(aCanvas, aView, true);
    }

    public void paintStat(final Canvas aCanvas, final View aView, final boolean anBottom) {
        // The x position is scrollX plus 1 so the text follows scrolled content. The y position is
        // either 5 pixels above the bottom or 10 density-scaled pixels below the top; for example,
        // at density 2 it is scrollY + 20.
        aCanvas.drawText(getText(), aView.getScrollX() + 1, aView.getScrollY() + (anBottom ? aView.getHeight() - 5 : (int) (10 * BaseUIUtil.density())), m_statPaint);
    }

    public String getText() {
        // Produces text such as "d:3 m:5 l:2 i:7". The measure part comes from an overridable
        // method so subclasses can extend it.
        return "d:" + m_drawStat.m_counter+getMeasureText()+" l:" + m_layoutStat.m_counter + " i:" + m_invalidateStat.m_counter;
    }

    public String getMeasureText() {
        return " m:" + m_measureStat.m_counter;
    }

    public static void reset() {
        for (final Runnable listener : m_resetListeners) {
            listener.run();
        }
        S.err("UiStatDataNano.reset done for " + m_resetListeners.size() + " listeners");
    }

    public static void toggle() {
        s_enabled = !s_enabled;
        // Clearing the list means a later reset reaches only instances created after this toggle.
        m_resetListeners.clear();
    }
}
