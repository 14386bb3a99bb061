package com.lannelor.shared.chart;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import control.Side;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * A focused chart trader line with no side draws its buy/sell bubble outside the plot clip that the chart trader
 * painter saves and sets around the lines; once the painter restores its save, the canvas has its whole area again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartTraderLineTest {

    @Test
    public void bubbleLeavesNoPlotClipAfterRestore() {
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
        ChartTraderLine line = new ChartTraderLine(ChartTraderLineType.price, null);
        line.side(Side.NO_SIDE);
        line.setFocused(true);
        canvas.save(); // as ChartTraderPainter.paint does around the lines
        canvas.clipRect(50, 20, 350, 280);
        line.paintLine(canvas, new Paint(), new Paint(), ChartLookAndFeel.DEFAULT, 20, 50, 350, 150, 20f, Color.BLUE);
        canvas.restore();
        assertEquals(new Rect(0, 0, 400, 300), canvas.getClipBounds());
    }
}
