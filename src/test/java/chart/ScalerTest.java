/*
 * Checks Scaler's mapping from values to pixels: plain linear mapping, flipping for a y axis, drag
 * offset and zoom factor, the round trip through unscale, and two edge inputs.
 */
package chart;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Scaler maps a series' value range onto the view's pixel range. */
public class ScalerTest {
    @Test
    public void mapsTheRangeLinearlyOntoTheView() {
        Scaler x = new Scaler(0, 10, 100, 300);
        assertEquals(100, x.scale(0));
        assertEquals(200, x.scale(5));
        assertEquals(300, x.scale(10));
        // Bar width is the pixel span over the value span: 200 / 10 = 20.
        assertEquals(20f, x.calcOneBarWidth(), 0);
    }

    @Test
    public void aFlippedScalerPutsTheMaximumAtTheTop() {
        Scaler y = new Scaler(50, 150, 0, 400, true);
        assertEquals(400, y.scale(50));
        assertEquals(0, y.scale(150));
        // 75 is a quarter of the way from 50 to 150, so flipped it lands 100 px up from the bottom
        // of 400, at 300.
        assertEquals(300, y.scale(75));
    }

    @Test
    public void dragShiftsAndZoomKeepsTheRightEdge() {
        Scaler x = new Scaler(0, 100, 0, 100);
        x.setOffset(-10);
        // An offset of -10 moves every point 10 px left: 50 maps to 40.
        assertEquals(40, x.scale(50));
        x.setOffset(0);
        x.m_scaleFactor = 2;
        assertEquals(100, x.scale(100));
        // With factor 2 the right edge stays at 100 and each unit spans 2 px: 60 is 40 units left
        // of 100, so 100 - 80 = 20.
        assertEquals(20, x.scale(60));
        assertEquals(2f, x.calcOneBarWidth(), 0);
    }

    @Test
    public void unscaleTurnsAPixelBackIntoTheValue() {
        Scaler y = new Scaler(1000, 2000, 0, 500, true);
        y.m_scaleFactor = 1.5f;
        y.setOffset(20);
        for (long v : new long[] {1000, 1234, 2000}) {
            // scaleF keeps the fraction, so unscale recovers the exact value after zoom and
            // offset.
            assertEquals(v, y.unscale(y.scaleF(v)));
        }
    }

    @Test
    public void missingValuesAndAFlatSeries() {
        // Long.MAX_VALUE maps to Integer.MAX_VALUE rather than to a coordinate.
        assertEquals(Integer.MAX_VALUE, new Scaler(0, 10, 0, 100).scale(Long.MAX_VALUE));
        Scaler flat = new Scaler(7, 7, 0, 100);
        // A range of zero width maps to 0 rather than dividing by zero.
        assertEquals(0f, flat.scaleF(7), 0);
    }
}
