/*
 * Converts PerformanceChartPoint values into PointF, keeping nulls as breaks. preparePoints then
 * splits the list at those breaks into m_sections and inserts zero-crossing points so that no
 * segment spans both signs. preparePoints adds to m_sections without clearing it; the view calls
 * it from setChartData.
 */
package com.lannelor.shared.chart.profit;

import android.graphics.PointF;

import chain.PerformanceChartPoint;

import java.util.ArrayList;
import java.util.List;

public class PerformanceChartData {
    public final List m_points = new ArrayList();
    public final List m_sections = new ArrayList();

    public PerformanceChartData(List points) {
        for (PerformanceChartPoint p : (List<PerformanceChartPoint>)points) {
            if ( p == null) {
                m_points.add( null );
            }
            else {
                m_points.add(new PointF(p.first(), p.second()));
            }
        }
    }

    // Processing of chart points:
    // Sections: break between each period
    //  break between positive and negative profit
    public void preparePoints() {
        List section = new ArrayList();

        // break into sections
        for (int i = 0; i < m_points.size(); i++) {
            PointF last = (PointF)m_points.get( i );
            if ( last == null) {
                // A run of a single point between breaks is dropped, since it has no segment to
                // draw.
                if ( section.size() > 1) m_sections.add( section );
                section = new ArrayList();
            }
            else {
                section.add( last );
            }
        }
        if ( section.size() > 1) m_sections.add( section );

        // everything positive or everything negative.
        // insert intersection points
        for (Object o : m_sections) {
            List points = (List) o;

            for (int i = 1; i < points.size(); i++) {

                PointF a = (PointF) points.get(i - 1);
                PointF b = (PointF) points.get(i);

                boolean above0 = a.y > 0 && b.y < 0;
                boolean below0 = a.y < 0 && b.y > 0;

                if (above0 || below0) {
                    // Linear interpolation to y = 0. Example: a = (10, 4) and b = (20, -6) give 10
                    // + 10 * 4 / 10 = 14.
                    float intersectPrice = a.x + (b.x - a.x) * (Math.abs(a.y) / (Math.abs(a.y) + Math.abs(b.y)));
                    PointF intersect = new PointF(intersectPrice, 0);
                    points.add(i, intersect);
                    // Skips the inserted point, so the next pair compared is b with its successor.
                    // Endpoints lying exactly at 0 never cause an insert.
                    i++;
                }
            }
        }
    }

    public List sections() {
        return m_sections;
    }
}
