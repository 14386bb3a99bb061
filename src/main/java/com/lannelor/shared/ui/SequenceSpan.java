package com.lannelor.shared.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;

public class SequenceSpan extends LeadingMarginSpan.Standard
{
  /**
   * Shown until setNumber is called.
   */
  public String m_number = "0";

  public void setNumber(int number)
  {
    // E.g. 3 is drawn as "3.".
    m_number = Integer.toString(number) + ".";
  }

  @SuppressWarnings("DeprecatedIsStillUsed") public SequenceSpan(final int every)
  {
    super(every);
  }

  @Override
  public void drawLeadingMargin(final Canvas c, final Paint p, final int x, final int dir, final int top, final int baseline,
    final int bottom, final CharSequence text, final int start, final int end, final boolean first, final Layout layout)
  {
    // Draw the number only for the first line.
    if (((Spanned) text).getSpanStart(this) != start)
    {
      return;
    }

    Paint.Align alignmentOld=null;

    // Keep track of a left alignment of the paint object,
    // and set the paint alignment to the correct value for number
    // display.
    if (dir < 0)
    {
      alignmentOld = p.getTextAlign();
      if (Paint.Align.LEFT != alignmentOld)
      {
        alignmentOld = null;
      }
      p.setTextAlign(Paint.Align.RIGHT);
    }
    // Draw the number, right or left aligned as appropriate.
    c.drawText(m_number, x, baseline, p);

    // Restore the alignment value to what it was.
    if (alignmentOld != null)
    {
      p.setTextAlign(alignmentOld);
    }
  }
}
