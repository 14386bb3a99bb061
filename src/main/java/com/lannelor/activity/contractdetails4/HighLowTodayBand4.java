/*
 * Draws the low and high value labels of a range band in its bottom corners, then lets the parent
 * band draw. onDraw measures both labels at a density-scaled size. If the labels plus the side
 * gaps and a minimum spacing overflow the width, it shrinks the text by the ratio of free space to
 * text width. In right-to-left layouts the two labels swap sides. The extra setBandRangeAndValues
 * overload stores the label texts and then passes the numbers on to the parent.
 */
package com.lannelor.activity.contractdetails4;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.lannelor.impact.contractdetails3.components.HighLowTodayBand;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

public class HighLowTodayBand4 extends HighLowTodayBand {
  public HighLowTodayBand4(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  @Override
  public void onDraw(Canvas canvas) {
    // Labels are drawn only when both texts are set; the parent band is drawn in either case.
    if (!BaseUtils.isNull(m_minValueText) && !BaseUtils.isNull(m_maxValueText)) {
      float allWidth = getWidth();
      float gapsAddition = 0f;

      // With gaps, each label is inset from its edge by RIGHT_LEFT_BAND_GAP.
      if (hasGaps()) {
        float gap = RIGHT_LEFT_BAND_GAP;
        gapsAddition = gap;
      }

      // The paint is reset on every draw because a previous draw may have shrunk its text size.
      m_textPaint.setAntiAlias(true);
      m_textPaint.setColor(labelColor());
      m_textPaint.setTextSize(HIGH_LOW_TEXT_HEIGHT);
      m_textPaint.setStyle(Paint.Style.FILL);

      float fullTextWidth;

      float minTextWidth = m_textPaint.measureText(m_minValueText, 0, m_minValueText.length());
      float maxTextWidth = m_textPaint.measureText(m_maxValueText, 0, m_maxValueText.length());
      fullTextWidth = minTextWidth + maxTextWidth;

      // shrink the text proportionally when both labels do not fit
      if (fullTextWidth + (2f * gapsAddition) + HIGH_LOW_MIN_TEXT_GAP > allWidth) {
        // For example, at density 1 with a width of 100, no gaps, and labels of 60 and 50: 110 +
        // 10 > 100, so ratio = (100 - 10) / 110 ≈ 0.82 and the text size drops to about 12.3. The
        // labels are then measured again at that size.
        float newTextSizeRatio = (allWidth - (2f * gapsAddition) - HIGH_LOW_MIN_TEXT_GAP) / fullTextWidth;
        m_textPaint.setTextSize(newTextSizeRatio * HIGH_LOW_TEXT_HEIGHT);
        minTextWidth = m_textPaint.measureText(m_minValueText, 0, m_minValueText.length());
        maxTextWidth = m_textPaint.measureText(m_maxValueText, 0, m_maxValueText.length());
      }

      // ascent() is negative, so negating it and adding descent gives the line height in pixels.
      float pixelHeight = -1f * m_textPaint.ascent() + m_textPaint.descent();
      // Places the text so that its bottom sits on the view's bottom edge, raised by BOTTOM_GAP
      // when gaps are shown.
      float leftTextY = getHeight() - pixelHeight - (hasGaps() ? BOTTOM_GAP : 0f);
      // Layout widths are the measured widths cut down to whole pixels.
      StaticLayout.Builder lowValueStaticLayout = getStaticLayoutBuilderForText(m_minValueText, (int) minTextWidth, m_textPaint);
      StaticLayout.Builder highValueStaticLayout = getStaticLayoutBuilderForText(m_maxValueText, (int) maxTextWidth, m_textPaint);
      // In RTL the high label goes on the left and the low label on the right.
      if (BaseUIUtil.isInRtl()) {
        //inverting
        canvas.translate(gapsAddition, leftTextY);
        highValueStaticLayout.build().draw(canvas);
        // Each translate is undone right after drawing, so the next label and super.onDraw start
        // from the original origin.
        canvas.translate(-1f * gapsAddition, -1f * leftTextY);

        // The right-hand label's x is the full width minus the gap minus its own width, so its
        // right edge lines up with the inset.
        canvas.translate(allWidth - gapsAddition - minTextWidth, leftTextY);
        lowValueStaticLayout.build().draw(canvas);
        canvas.translate(-1f * (allWidth - gapsAddition - minTextWidth), -1f * leftTextY);
      } else {
        canvas.translate(gapsAddition, leftTextY);
        lowValueStaticLayout.build().draw(canvas);
        canvas.translate(-1f * gapsAddition, -1f * leftTextY);

        canvas.translate(allWidth - gapsAddition - maxTextWidth, leftTextY);
        highValueStaticLayout.build().draw(canvas);
        canvas.translate(-1f * (allWidth - gapsAddition - maxTextWidth), -1f * leftTextY);
      }
    }

    super.onDraw(canvas);
  }


  @Override
  public boolean suppressTopBubble() {
    // The top bubble is hidden when the band is highlighted with an arrow, unless a bottom bubble
    // is shown and top bubble text exists.
    return highlightWithArrow() && (!showBottomBubble() || BaseUtils.isNull(topBubbleText()));
  }

  public void setBandRangeAndValues(double lowRangeValue, CharSequence minValueText, double highRangeValue, CharSequence maxValueText,
                                    double minValue, double maxValue, double leftYesterdayValue,
                                    CharSequence lastValueText, double rightYesterdayValue, CharSequence yesterdayValueText, boolean alternativeStyle,
                                    String highMarkerKind) {

    // The texts are stored before the parent overload is called, which receives no label texts.
    m_minValueText = minValueText;
    m_maxValueText = maxValueText;

    setBandRangeAndValues(lowRangeValue, highRangeValue, minValue, maxValue, leftYesterdayValue,
            lastValueText, rightYesterdayValue, yesterdayValueText, alternativeStyle, highMarkerKind);
  }

  @Override
  public boolean showBubbleOnLongClick() {
    return true;
  }

  public CharSequence m_minValueText;
  public CharSequence m_maxValueText;
  /**
   * One paint is reused for every draw and reconfigured each time.
   */
  public TextPaint m_textPaint = new TextPaint();

  /**
   * Pixel sizes are scaled by screen density once, when the class loads.
   */
  public static final float HIGH_LOW_TEXT_HEIGHT = BaseUIUtil.density() * 15f;
  public static final float HIGH_LOW_MIN_TEXT_GAP = BaseUIUtil.density() * 10f;
}
