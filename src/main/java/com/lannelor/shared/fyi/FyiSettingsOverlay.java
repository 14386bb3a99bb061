/*
 * Draws a balloon above a RangeSeekBar's selected thumb showing a formatted value, fading in when
 * a value appears and fading out when it clears. onSeekBarChanged stores the bar and text,
 * invalidates the view and starts the fade. onDraw converts the bar's window location into overlay
 * coordinates and lays out the balloon. While a fade-out runs, the last text and offset are reused
 * so the balloon stays drawn as it disappears.
 */
package com.lannelor.shared.fyi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;

import com.lannelor.shared.R;
import com.lannelor.shared.ui.component.RangeSeekBar;

public class FyiSettingsOverlay extends View {
    public String        m_lastText;
    public float         m_lastOffset;
    public RangeSeekBar  m_seekBar;
    public String        m_formatValue;
    public final Paint   m_paint;
    public final int     FYI_SETTING_BG;
    public final int     FYI_SETTING_OVERLAY_BG;
    public final int     FYI_SETTING_OVERLAY_FG;
    public final int     FADE_IN_OUT_DURATION = 500;
    public final float   REXT_SIZE;
    /**
     * Buffers for getLocationInWindow results, reused on every draw.
     */
    public int[]         m_overlayLoc;
    public int[]         m_seekBartLoc;
    public FyiSettingsOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        FYI_SETTING_BG         = getResources().getColor(R.color.fyi_setting_bg);
        FYI_SETTING_OVERLAY_BG = getResources().getColor(R.color.fyi_setting_overlay_bg);
        FYI_SETTING_OVERLAY_FG = getResources().getColor(R.color.fyi_setting_overlay_fg);
        REXT_SIZE              = getResources().getDimensionPixelSize(R.dimen.fyi_baloon_font_size);
        m_paint                = new Paint();
        m_overlayLoc           = new int[2];
        m_seekBartLoc          = new int[2];

        init();
    }

    public final void init() {
        m_paint.setAntiAlias(true);
        m_paint.setTextSize(REXT_SIZE);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);


        if (m_seekBar != null) {
            m_seekBar.getLocationInWindow(m_seekBartLoc);
            getLocationInWindow(m_overlayLoc);
            int seekBarPos = m_seekBartLoc[0] - m_overlayLoc[0];         // Compute seek bar x position
            int seekBarY   = m_seekBartLoc[1] - m_overlayLoc[1];         // Compute seek bar y position
            int seekBarW   = m_seekBar.getWidth();
            String text    = m_formatValue;
            float  x       = m_seekBar.getSelectedThumbOffset();
            // A negative offset or null text means nothing is selected; the remembered values are
            // used only while an animation is running.
            if (x >= 0 && text != null) {
                m_lastText   = text;                                    // Update the last value
                m_lastOffset = x;
            } else {
                Animation a = this.getAnimation();                      // If the overlay is being animated then use the remembered value.
                if (a!=null && a.hasStarted() && !a.hasEnded()) {
                    text = m_lastText;
                    x    = m_lastOffset;
                }
            }
            if (x>=0 && text!= null) {
                // Balloon size scales with text size: a 56px text gives 28px top and bottom
                // padding and 67.2px side padding, so text measuring 30px makes a 164.4px by 112px
                // rectangle.
                float paddingTB = REXT_SIZE * 0.5f;
                float paddingLR = REXT_SIZE * 1.2f;
                float textW  = m_paint.measureText(text);
                float rect_w = paddingLR*2+textW;
                float rect_h = REXT_SIZE + paddingTB*2;
                x += seekBarPos;                                        // Thumb position relative to the overlay
                float bb_l   = x - rect_w/2;                        // Balloon left
                float bb_r   = x + rect_w/2;                        // Balloon right
                float at_l   = x - 38*REXT_SIZE/56.f;               // Arrow triangle left corner
                float at_r   = x + 38*REXT_SIZE/56.f;               // Arrow triangle right corner

                float xMax   = seekBarPos + seekBarW;
                float xMin   = seekBarPos;

                // Keep the balloon within the seek bar's width: with a bar from 0 to 300 and a
                // balloon right edge at 320, shif is 20 and the balloon ends at 300. A negative
                // shift moves it right when it overflows the left edge.
                float shif   = 0;
                if (bb_r>xMax) {
                    shif = bb_r - xMax;
                }
                else if (bb_l<xMin) {
                    shif = bb_l - xMin;
                }
                bb_l -= shif;
                bb_r -= shif;

                // The arrow is kept inside the seek bar bounds independently of the balloon
                float arrowShif = 0;
                if (at_r>xMax) {
                    arrowShif = at_r - xMax;
                }
                else if (at_l<xMin) {
                    arrowShif = at_l - xMin;
                }
                at_l -= arrowShif;
                at_r -= arrowShif;
                // The tip moves with the arrow corners so the triangle stays symmetric.
                x    -= arrowShif;
                // Layout works upward from the bar's top: the tip sits 0.4 text heights above it,
                // the arrow base 38/56 of the text size higher, and the rectangle top rect_h above
                // that.
                float by_arrow_tip = seekBarY-REXT_SIZE*0.4f;
                float by_arrow = by_arrow_tip - 38*REXT_SIZE/56.f;
                float by_rect = by_arrow - rect_h;


                // One outline runs from the tip through the arrow's right corner, around the
                // rectangle, to the arrow's left corner; it is filled, then stroked.
                Path path = new Path();
                path.moveTo(x,    by_arrow_tip);
                path.lineTo(at_r, by_arrow);
                path.lineTo(bb_r, by_arrow);
                path.lineTo(bb_r, by_rect);
                path.lineTo(bb_l, by_rect);
                path.lineTo(bb_l, by_arrow);
                path.lineTo(at_l, by_arrow);
                path.close();

                m_paint.setStyle(Paint.Style.FILL);
                m_paint.setColor(FYI_SETTING_OVERLAY_BG);
                canvas.drawPath(path, m_paint);

                m_paint.setStyle(Paint.Style.STROKE);
                m_paint.setColor(FYI_SETTING_BG);
                canvas.drawPath(path, m_paint);

                // ascent() is negative, so subtracting it puts the baseline one ascent below
                // by_rect + paddingTB, the padded top of the rectangle.
                float delta = m_paint.ascent();
                float text_y = by_arrow - paddingTB - REXT_SIZE - delta;

                m_paint.setStyle(Paint.Style.FILL);
                m_paint.setColor(FYI_SETTING_OVERLAY_FG);
                canvas.drawText(text,(bb_l+bb_r-textW)/2, text_y, m_paint);
            }
        }
    }


    public void onSeekBarChanged(RangeSeekBar seekBar, String formatValue) {
        m_seekBar = seekBar;
        // Only a change between no value and a value animates; one value replacing another just
        // redraws.
        boolean needApear = m_formatValue==null && formatValue!=null;
        boolean needHide  = m_formatValue!=null && formatValue==null;
        m_formatValue = formatValue;


        this.invalidate();


        Animation a = null;
        if (needApear)
            a = new AlphaAnimation(0.0f, 1.0f);
        else if (needHide) {
            a = new AlphaAnimation(1.0f, 0.0f);
            // Fill-after keeps the view transparent after the fade-out ends, until another
            // animation replaces it.
            a.setFillAfter(true);
        }
        if (a != null) {
            a.setDuration(FADE_IN_OUT_DURATION);
            a.setInterpolator(new LinearInterpolator());
            this.startAnimation(a);
        }
    }
}
