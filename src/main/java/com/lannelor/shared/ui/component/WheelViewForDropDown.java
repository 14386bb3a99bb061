/*
 * Shows drop-down choices as rows of a wheel and marks the row whose text equals the stored
 * selected string: drawCenterRect paints the center drawable behind that row and gives every row a
 * selected or unselected accessibility description. Each row added to the wheel sends its clicks
 * to the listener passed to the constructor. initResources takes the text size, the selection
 * drawable and the right padding from resources, and createTextView inflates each row from a
 * spinner item layout. The selected string comes from the constructor, can be replaced through
 * selectedItem(String), and is read each time drawCenterRect runs.
 */
package com.lannelor.shared.ui.component;

import amc.util.TwsColor;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;

public class WheelViewForDropDown extends WheelView {

    /**
     * Wheel text size
     */
    public static final int WHEEL_ITEM_TXT_SIZE = L.getDimensionPixels(R.dimen.order_entry_drop_down_item_text_size);

    /**
     * A listener of wheel items pressed events.
     */
    public final View.OnClickListener m_wheelItemCliclListener;

    /**
     * Compared by equals against each row's text in drawCenterRect, so a row counts as selected
     * only when its text equals this exact string.
     */
    public String m_selectedItem;

    //=========================================================================

    /**
     * Default class constructor.
     *
     * @param parent Parent view whose context is used.
     */
    public WheelViewForDropDown(ViewGroup parent, View.OnClickListener listener, String selectedItem) {
        super(parent.getContext());

        m_wheelItemCliclListener = listener;
        m_selectedItem = selectedItem;
    }

    /**
     * Initialize fields which depend on resources.
     *
     * @param res Resources.
     */
    @Override
    public void initResources(Resources res) {
        // Initialize resource dependent fields.
        super.initResources(res);

        textSize(WHEEL_ITEM_TXT_SIZE);

        wheelBackgroundRes(Integer.MAX_VALUE);

        // Goes through the public selectedItemDrawableRes() rather than the constant, so a
        // subclass can supply a different selection background by overriding that method.
        wheelItemSelectDrawableRes(selectedItemDrawableRes());

        paddingRight(L.getDimensionPixels(R.dimen.order_entry_drop_down_item_right_gap));
    }

    public int selectedItemDrawableRes() {
        return R.drawable.oe_drop_down_popup_selection_bg;
    }

    @Override
    public TextViewHolder createTextView(LayoutInflater inflater) {
        TextView textView = (TextView)inflater.inflate(R.layout.order_entry_spinner_item_new, null, false);
        return new TextViewHolder(textView);
    }

    @Override
    public TextPaint createValueTextPaint(int textSize) {
        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG |
                Paint.DITHER_FLAG);
        textPaint.setTextSize(textSize);
        textPaint.setColor(TwsColor.BLACK);

        return textPaint;
    }

    //=========================================================================

    /**
     * Calculates index for center textView.
     *
     * @return Int index for textView
     */
    @Override
    public int calculateCurrentItemShiftToBottom() {
        // With five text fields this returns 3, the second-to-last index.
        return textFieldsCount() - 2;
    }

    /**
     * Left empty, so this wheel draws no shadows.
     */
    @Override
    public void drawShadows(Canvas canvas) {}

    @Override
    public void drawCenterRect(Canvas canvas) {
        TextView selected = null;
        // Every row gets a content description on each draw, so spoken labels follow the current
        // selected string. If several rows match, all are described as selected and the last match
        // gets the highlight.
        for (TextView textView : textViews()) {
            if (textView.getText().equals(m_selectedItem)) {
                CharSequence contentDescription = textView.getText() + " " + L.getString(R.string.SELECTED);
                textView.setContentDescription(contentDescription);
                selected = textView;
            }
            else {
                CharSequence contentDescription = textView.getText() + " " + L.getString(R.string.UNSELECTED);
                textView.setContentDescription(contentDescription);
            }
        }

        if (selected != null) {
            int[] coordinatesOnScreen = new int[2];
            selected.getLocationOnScreen(coordinatesOnScreen);
            int top = selected.getTop();

            Drawable centerDrawable = centerDrawable();
            // The drawable spans the full width of this view, vertically from the row's getTop,
            // which is relative to the row's parent, down by the row's height.
            centerDrawable.setBounds(0, top, getWidth(), top + selected.getHeight());
            centerDrawable.draw(canvas);
        }
    }

    @Override
    public void addAndInitTextView(TextViewHolder textViewHolder) {
        super.addAndInitTextView(textViewHolder);
        // Set after the super call on the row's view, so a click reaches the shared listener with
        // that row as the clicked view.
        textViewHolder.component().setOnClickListener(m_wheelItemCliclListener);
    }

    public void selectedItem(String selectedItem) {
        m_selectedItem = selectedItem;
    }
}
