/*
 * Static helpers that prepare and draw price decorations on table text views: a pip count for
 * cash-price views, a frozen-data diamond, and a tick-direction marker. The prepare methods set
 * state only on text views of the supporting types and ignore any other TextView. The render
 * methods draw onto a canvas at the view's start edge, mirrored for right-to-left layouts.
 */
package com.lannelor.shared.ui.table;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.text.TextPaint;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import contract.Tick;

/**
 * 
 * PriceRenderer is responsible for rendering "cents" sign and price decorations
 *
 */
public abstract class PriceRenderer {
	
	/**
	 * Sizes are read from resources once, when the class is initialised.
	 */
	public static final int DIAMOND_SYMBOL_WIDTH = L.getDimensionPixels(R.dimen.diamond_decoration_width);
	public static final int DOT_SYMBOL_RADIUS = L.getDimensionPixels(R.dimen.dot_circle_decoration_radius);
	public static final int DECORATION_GAP = L.getDimensionPixels(R.dimen.price_decoration_gap);
	

	/** prepares cash price sign */
	public static void prepare(ICashPriceSupport support, TextView textView, String text) {
		// Only views implementing ICashPriceTextView receive the pip count; other views are left
		// unchanged.
		if (textView instanceof ICashPriceTextView) {
			int pips = pips(support, text);
			((ICashPriceTextView)textView).pips(pips);
		}
	}
	
	
	/** returns cash price sign */
	public static int pips(ICashPriceSupport support, String text) {
		// A null support means there is no rendering hint, so the result is no pips.
		return support!=null? pips(text, support.getPriceRenderingHint()) : 0;
	}
	
	public static int pips(CharSequence text, int marketRuleId) {
		int pips = 0;
		if(BaseUtils.isNotNull(text) && !BaseUtils.isNull(marketRuleId)){
			// Counts the characters after the decimal point beyond the first marketRuleId digits:
			// for "1.23456" with marketRuleId 4, index is 1 and pips is 7 - 1 - 4 = 2. No point, a
			// leading point, or fewer decimals than marketRuleId all give 0.
			int index = text.toString().indexOf('.');
			if(index > 0){
				pips = text.length() - index - marketRuleId;
			}
			if(pips < 0){
				pips = 0;
			}
		}
		return pips;
	}
	

	public static void prepareFrozenDecorationIfNeeded(TextView textView, int mktDataAvailability) {
		prepareFrozenDecorationIfNeeded(textView, mktDataAvailability, DECORATION_GAP);
	}

	public static void prepareFrozenDecorationIfNeeded(TextView textView, int mktDataAvailability, int gap) {
		if (textView instanceof FixedColumnTextView) {
			FixedColumnTextView ctv = (FixedColumnTextView)textView;
			CharSequence text = textView.getText();

			ctv.diamondDecorationOffset(gap);
			// The diamond offset is set every time, but the frozen flag is on only when
			// availability equals 6 and BaseUIUtil judges the text to need it; null text is
			// checked as an empty string.
			ctv.frozenDecoration(mktDataAvailability == 6 && BaseUIUtil.frozenDecorationNeeded(text != null? text.toString() : ""));
		}
	}

	public static void prepareTickDecorationIfNeeded(TextView textView, int tickDir) {
		prepareTickDecorationIfNeeded(textView, tickDir, DECORATION_GAP);
	}

	public static void prepareTickDecorationIfNeeded(TextView textView, int tickDir, int gap) {
		if (textView instanceof FixedColumnTextView) {
			FixedColumnTextView ctv = (FixedColumnTextView)textView;

			ctv.tickDecorationOffset(gap);
			// The row's direction value is mapped to a tick through Tick.tickByDirection.
			ctv.tick(Tick.tickByDirection(tickDir));
		}
	}

	/**
	 * The centre sits radius past the padding, so the circle's near edge touches the start edge
	 * plus randomPad, vertically centred.
	 */
	public static void renderTickOnStartSide(TextView tView, Canvas c, int radius, int color, int randomPad) {
		TextPaint paint = tView.getPaint();
		int oldColor = paint.getColor();
		paint.setColor(color);

		Rect textBound = new Rect();
		tView.getDrawingRect(textBound);

		if(BaseUIUtil.isInRtl()) {
			c.drawCircle(textBound.right-randomPad-radius, textBound.centerY(), radius, paint);
		} else {
			c.drawCircle(textBound.left+randomPad+radius, textBound.centerY(), radius, paint);
		}

		// Restores the shared paint colour so the view's text is not drawn in the tick colour
		// afterwards.
		paint.setColor(oldColor);
	}


	public static void renderDiamondOnStartSide(TextView tView, Canvas c, int width, int randomPad) {
		// to draw a diamond we are going to calculate and connect 4 vertices, starting at the start side
		TextPaint paint = tView.getPaint();

		Rect textBound = new Rect();
		tView.getDrawingRect(textBound);

		Path path = new Path();

		if(BaseUIUtil.isInRtl()) {
			// Vertices run start point, top, far point, bottom, and width/2 uses integer division;
			// in LTR with width 10, randomPad 2, left 0 and centerY 20 the points are (2,20),
			// (7,15), (12,20), (7,25).
			path.moveTo(textBound.right-randomPad, textBound.centerY());
			path.lineTo(textBound.right-randomPad-(width/2), textBound.centerY()-(width/2));
			path.lineTo(textBound.right-randomPad-width, textBound.centerY());
			path.lineTo(textBound.right-randomPad-(width/2), textBound.centerY()+(width/2));
		} else {
			path.moveTo(textBound.left+randomPad, textBound.centerY());
			path.lineTo(textBound.left+randomPad+(width/2), textBound.centerY()-(width/2));
			path.lineTo(textBound.left+randomPad+width, textBound.centerY());
			path.lineTo(textBound.left+randomPad+(width/2), textBound.centerY()+(width/2));
		}

		path.close();
		// Uses the view's paint unchanged, so the diamond takes the current text colour.
		c.drawPath(path, paint);
	}


}
