/*
 * Draws one line of text, taking horizontal and vertical alignment from bit fields in orientation.
 * It forces anti-aliasing for the draw and then restores the paint's previous setting.
 */
package com.lannelor.shared.util;

import android.graphics.Canvas;
import android.graphics.Paint;

public abstract class DrawUtil {

    public static void drawText(Canvas canvas, Paint paint, String text, int orientation, float startX, float startY, int width) {
        float validW = startX;
        float validH = startY;
        // low three bits select the horizontal alignment
        switch (orientation & 7) {
            case 5:
                validW = startX + width - paint.measureText(text);
                break;
            case 6:
                validW = startX + (width - paint.measureText(text)) / 2;
                break;
        }
        // bits 3-5 select the vertical alignment
        switch (orientation & 0x38) {
            case 40:
                validH = startY - paint.measureText(text);
                break;
            case 32:
                validH = startY - paint.measureText(text) / 2;
                break;
        }

        boolean wasAntiAlias = paint.isAntiAlias();
        paint.setAntiAlias(true);
        canvas.drawText(text, validW, validH, paint);
        paint.setAntiAlias(wasAntiAlias);
    }
}
