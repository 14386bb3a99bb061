/*
 * Holds a corner label with its right and bottom positions, plus a list of time periods or bar
 * sizes. The list has no setter here and stays null until the public field is assigned.
 */
package chart;

import java.util.List;

public class ChartCornerData {
    public String m_label;

    public int m_cornerRight;
    public int m_cornerBottom;
    public List m_timePeriodOrBarSizeList;

    public ChartCornerData(String label) {
        m_label = label;
    }

    public int cornerBottom() {
        return m_cornerBottom;
    }

    public int cornerRight() {
        return m_cornerRight;
    }

    public String label() {
        return m_label;
    }

    public void cornerBottom(int cornerBottom) {
        m_cornerBottom = cornerBottom;
    }

    public void cornerRight(int cornerRight) {
        m_cornerRight = cornerRight;
    }

    public List timePeriodOrBarSizeList() {
        return m_timePeriodOrBarSizeList;
    }
}
