/*
 * Mutable holder for one slice of an allocation: id, caption, percentage, color, and the start and
 * end angles of its pie chart sector; each property has a same-named getter and setter.
 */
package com.lannelor.shared.activity.partitions;

public class Allocation {

    public String m_id;
    public String m_caption;
    /**
     * Stored as a String, not a number, so no arithmetic is done on it here.
     */
    public String m_percentage;
    public int m_color;

    /**
     * Angles are stored as given; nothing here checks that the start is below the end.
     */
    public float m_pieChartAngleStart;
    public float m_pieChartAngleEnd;

    public String caption() {
        return m_caption;
    }

    public void caption(String caption) {
        m_caption = caption;
    }

    public int color() {
        return m_color;
    }

    public void color(int color) {
        m_color = color;
    }

    public String id() {
        return m_id;
    }

    public void id(String id) {
        m_id = id;
    }

    public String percentage() {
        return m_percentage;
    }

    public void percentage(String percentage) {
        m_percentage = percentage;
    }

    public float pieChartAngleEnd() {
        return m_pieChartAngleEnd;
    }

    public void pieChartAngleEnd(float pieChartAngleEnd) {
        m_pieChartAngleEnd = pieChartAngleEnd;
    }

    public float pieChartAngleStart() {
        return m_pieChartAngleStart;
    }

    public void pieChartAngleStart(float pieChartAngleStart) {
        m_pieChartAngleStart = pieChartAngleStart;
    }

}
