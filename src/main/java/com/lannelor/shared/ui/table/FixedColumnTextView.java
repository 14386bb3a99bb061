/*
 * Sizes a table-cell TextView to a percentage of a reference width, fits its text into what
 * remains after room for a start-side tick dot or diamond, and paints that mark. onMeasure picks
 * the reference width in this order: a fixed layout width, then the measurable parent's last width
 * spec, then the display width. updateWidth turns that width into m_width and m_desiredTextWidth.
 * recalcTextSize subtracts decoration space and calls BaseUIUtil.adjustText. setText runs pips
 * formatting first, then sizing, then privacy formatting, so sizing measures the unmasked text.
 * When the stat object exists, measure, text, draw, layout and invalidate calls are wrapped in its
 * counters.
 */
package com.lannelor.shared.ui.table;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.ui.component.PrivacyModeTextView;
import com.lannelor.shared.ui.component.UiTextStatDataNano;
import com.lannelor.shared.util.BaseUIUtil;

import contract.Tick;

import utils.ArString;
import utils.StringUtils;

public class FixedColumnTextView extends PrivacyModeTextView implements ICashPriceTextView, MktDataColumnDrawable.IRealWidthTextView {
    /**
     * Pips count passed to BaseUIUtil.createPipsPricePreCalculated on every setText.
     */
    protected int m_pips;
    private Tick m_tick = Tick.NONE;
    private boolean m_frozenDecoration;
    private int m_tickDecorationOffset;
    private int m_diamondDecorationOffset;
    
    /**
     * Resolved from the theme the first time a decorating tick arrives, and read only in onDraw.
     */
    private Integer m_upTickColor;
    private Integer m_downTickColor;
    
    /**
     * Width available to the text after the 6% margin and padding. It stays 0 while the percentage
     * is unset.
     */
    private int m_desiredTextWidth;
    private float m_textSize;
    /**
     * Painted width of the whole text, including any newlines, measured after adjustText. It is 0
     * until the first fit.
     */
    private float m_realTextWidth;
    
    /**
     * When positive, onMeasure uses this instead of the parent or display width.
     */
    private int m_fixedLayoutWidth;
    private int m_width = 0;
    
    private IMeasurableLayout m_parent;
    /**
     * Parent spec seen at the last recompute, so the width is only derived again when the parent's
     * spec changes.
     */
    private int m_lastParentMeasureSpec;

    /**
     * Percentage of the reference width. A value of 0 or Integer.MAX_VALUE counts as unset, and
     * then all width overrides are skipped.
     */
    private int m_wPercentage;
    private int m_extraWidth;
    
    protected final UiTextStatDataNano m_stat = UiTextStatDataNano.get(Color.MAGENTA);
    /**
     * Field initializers run only after the superclass constructor returns. Any override it calls
     * sees false here and skips stats.
     */
    protected final boolean m_countStat = m_stat != null;
    
    public FixedColumnTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public FixedColumnTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixedColumnTextView(Context context) {
        super(context);
    }

    @Override
    public void pips(int value) {
    	// Re-applies the current text through setText so the new pips count is used. Nothing
    	// happens when the value is unchanged.
    	if (m_pips != value) {
    		m_pips = value;
    		setText(getText().toString());
    	}
    }
    
	/**
	 * m_tick can still be null inside overrides run from the superclass constructor, before its
	 * initializer assigns Tick.NONE.
	 */
	private Tick tick() {
        return m_tick == null ? Tick.NONE : m_tick;
    }
    
    public void frozenDecoration(boolean value) {
        // Recalculates with the incoming flag before storing it, since recalcTextSize takes the
        // flag as an argument. Only a real change triggers the work.
        recalcTextSizeIfNeeded(value != m_frozenDecoration, value, tick());
        m_frozenDecoration = value;
    }

    public void tick(Tick tick) {
        if (tick == null) {
            tick = Tick.NONE;
        }
        // Fits the text for the new tick before it is stored. Changing between decorating and
        // non-decorating ticks alters the width available to the text.
        recalcTextSizeIfNeeded(tick != m_tick, m_frozenDecoration, tick);
        m_tick = tick;
        // Colors are fetched once and kept. Because onDraw only reads them for a decorating tick,
        // they are set before any use.
        if (m_tick.decorate()) {
            if (m_upTickColor == null) {
                m_upTickColor = BaseUIUtil.getColorFromTheme(getContext(), R.attr.positive);
            }
            if (m_downTickColor == null) {
                m_downTickColor = BaseUIUtil.getColorFromTheme(getContext(), R.attr.negative);
            }
        }
    }

    private void recalcTextSizeIfNeeded(boolean recalc, boolean frozenDecoration, Tick tick) {
        if (recalc) {
            recalcTextSize(getText(), frozenDecoration, tick);
            invalidate();
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	if (m_countStat) m_stat.m_measureStat.enter();
        if (m_fixedLayoutWidth > 0) {
            updateWidth(m_fixedLayoutWidth);
        } else {
            // Follows the parent only when its spec changed since the last pass; otherwise m_width
            // is kept.
            if (m_parent != null && m_lastParentMeasureSpec != m_parent.lastWidthMeasureSpec()) {
                updateWidth(View.MeasureSpec.getSize(m_parent.lastWidthMeasureSpec()));
                m_lastParentMeasureSpec = m_parent.lastWidthMeasureSpec();
            } else if (isNull(m_width)) {
                // Used only when no width is known yet: 500 px in the layout editor, otherwise the
                // full display width.
                updateWidth(isInEditMode() ? 500 : BaseUIUtil.getDisplayDimension(getContext()).widthPixels);
            }
        }

        // Fitting is skipped while the width is unset, because m_desiredTextWidth would be 0.
        if (!isNull(m_width)) {
            recalcTextSize(getText(), m_frozenDecoration, tick());
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Keeps the height computed by super and forces the width. For example, with a 1080 px
        // parent and 20%, the width is 216.
        if (!isNull(m_width)) {
            setMeasuredDimension(m_width, getMeasuredHeight());
        }
        if (m_countStat) m_stat.m_measureStat.exit();
    }

    /**
     * Returns the line with the widest painted width; on a tie the earlier line wins. For
     * "1.5\n123.25" the result is "123.25". Text without a newline is returned unchanged.
     */
    public String getLongestTextIfWrappedWithNewLine(String str) {
        if (str.indexOf("\n") == -1) { // it is not Multi-Line text
            return str;
        }

        ArString split = StringUtils.stringSplit(str, "\n");
        int idx = 0;
        Paint paint = getPaint();
        for (int i = 1; i < split.size(); i++) {
            if (paint.measureText(split.getString(i)) > paint.measureText(split.getString(idx))) {
                idx = i;
            }
        }
        return split.getString(idx);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
    	if (m_countStat) m_stat.m_textStat.enter();
        // Sizing uses the pips-formatted text, before the privacy-mode transform is applied for
        // display.
        text = BaseUIUtil.createPipsPricePreCalculated(text, m_pips);
        recalcTextSize(text, m_frozenDecoration, tick());
        super.setText(getPrivacyModeFormattedText(text), type);
        if (m_countStat) m_stat.m_textStat.exit();
    }

    private void recalcTextSize(CharSequence text, boolean frozenDecoration, Tick tick) {
        // Nothing is fitted in the layout editor or for null text.
        if (!isInEditMode() && text != null) {
            final String originalText = text.toString();
            int width = m_desiredTextWidth;
            // A frozen diamond takes precedence over a tick. Either one reserves its symbol size
            // plus the decoration offset on both sides.
            if (frozenDecoration) {
                getPaint().setTextSize(PriceRenderer.DIAMOND_SYMBOL_WIDTH);
                width -= (PriceRenderer.DIAMOND_SYMBOL_WIDTH + m_tickDecorationOffset * 2);
            } else if (tick.decorate()) {
                width -= (PriceRenderer.DOT_SYMBOL_RADIUS * 2 + m_tickDecorationOffset * 2);
            }
            // Restores the configured size before fitting when one was set; with 0 the paint keeps
            // its current size.
            if (getPaint() != null && m_textSize != 0) {
                getPaint().setTextSize(m_textSize);
            }
            // Multi-line text is fitted by its widest line, limited by the view's max lines.
            BaseUIUtil.adjustText(this, getLongestTextIfWrappedWithNewLine(originalText), width, getMaxLines());
            m_realTextWidth = getPaint().measureText(originalText);
        }
    }

    private void updateWidth(int width) {
        // An unset percentage clears both widths, so onMeasure leaves the measured width to super.
        if (isNull(m_wPercentage)) {
            m_width = 0;
            m_desiredTextWidth = 0;
        } else {
            // Example: width 1080, 20%, extra 10 gives m_width 226. The margin is (int) 13.56 =
            // 13, and with 8 px padding per side the text width is 226 - 13 - 16 = 197.
            m_width = (width * m_wPercentage) / 100 + m_extraWidth;
            m_desiredTextWidth = m_width - (int) (m_width * 0.06) - getPaddingLeft() - getPaddingRight();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
    	if (m_countStat) m_stat.m_drawStat.enter();
        super.onDraw(canvas);
        // Drawn after super so the mark lies over the text. A frozen diamond replaces any tick
        // dot.
        if (m_frozenDecoration) {
            PriceRenderer.renderDiamondOnStartSide(this, canvas, PriceRenderer.DIAMOND_SYMBOL_WIDTH, m_diamondDecorationOffset);
        } else if (tick().decorate()) {
            PriceRenderer.renderTickOnStartSide(this, canvas, PriceRenderer.DOT_SYMBOL_RADIUS, tick().up() ? m_upTickColor : m_downTickColor, m_tickDecorationOffset);
        }
        if (m_countStat) m_stat.m_drawStat.exit();
    }
    
    @Override
    public void dispatchDraw(Canvas canvas) {
	    super.dispatchDraw(canvas);
	    // The stats overlay is painted after the normal drawing so it stays on top.
	    if (m_countStat) m_stat.paintStat(canvas, this, false);
    }
    
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
    	if (m_countStat) m_stat.m_layoutStat.enter();
        super.onLayout(changed, left, top, right, bottom);
        if (m_countStat) m_stat.m_layoutStat.exit();
    }
    
	@Override
    public void invalidate() {
		if (m_countStat) m_stat.m_invalidateStat.enter();
	    super.invalidate();
	    if (m_countStat) m_stat.m_invalidateStat.exit();
    }

    /**
     * Treats 0 and Integer.MAX_VALUE as "no value" for widths and percentages.
     */
    private static boolean isNull(int size) {
        return size == 0 || size == Integer.MAX_VALUE;
    }

    public void diamondDecorationOffset(int offset) {
        m_diamondDecorationOffset = offset;
    }

    public void textSize(float size) {
        m_textSize = size;
    }

    public void extraWidth(int value) {
        m_extraWidth = value;
    }

    public void fieldWidthPercentage(int value) {
        m_wPercentage = value;
    }

    public void fixedLayoutWidth(int value) {
        m_fixedLayoutWidth = value;
    }

    public boolean frozenDecoration() {
        return m_frozenDecoration;
    }

    @Override
    public float textWidth() {
        return realTextWidth();
    }

    @Override
    public TextView getTextViewForBg() {
        return this;
    }

    public void mesurableParent(IMeasurableLayout parent) {
        m_parent = parent;
    }

    public float realTextWidth() {
        return m_realTextWidth;
    }

    public float textSize() {
        return m_textSize;
    }

    public void tickDecorationOffset(int offset) {
        m_tickDecorationOffset = offset;
    }
    
}
