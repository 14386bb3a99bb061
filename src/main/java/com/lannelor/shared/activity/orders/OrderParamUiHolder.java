/*
 * Holds the views of one order-parameter row: container, editor, value label, drop-down control,
 * row label and a hidden focus target, each looked up by id in the container, with
 * Integer.MAX_VALUE meaning no view. init() must run after construction to create the
 * InlineControl that dismissDialog and inlineControl() rely on. The holder switches the editor and
 * value label between label and edit modes, styles the row label and container for invalid values,
 * and sends row label taps to an activity dialog. InlineControlController gives the inline control
 * the holder's context, container and drop-down view, and RowLabelWrapper wraps the row label
 * TextView.
 */
package com.lannelor.shared.activity.orders;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.util.BaseUIUtil;

import control.AllowedFeatures;

import java.util.List;

/**
 * UI holder for order parameter item class.
 *
 */
public class OrderParamUiHolder {

    public final View m_container;

    public final View m_editor;

    public final TextView m_label;

    public final RowLabelWrapper m_rowLabel;

    public final View m_dropDownControl;

    public final View m_hiddenFocusRequester;

    public final Activity m_ctx;

    public InlineControl m_inlineControl;
    
    public final AOrderParamItem m_orderParamItem;
    
    public OrderParamUiHolder(AOrderParamItem orderParamItem, OrderParamUiResParams uiResParams) {
        m_orderParamItem = orderParamItem;
        m_ctx = uiResParams.activity();
        m_container = uiResParams.container();
        // Integer.MAX_VALUE marks an absent editor; an editor that is found gets an accessibility
        // description from R.string.EDIT.
        m_editor = Integer.MAX_VALUE != uiResParams.editorId() ? uiResParams.container().findViewById(uiResParams.editorId()) : null; 
        if (m_editor != null) {
            BaseUIUtil.accessabilityDescription(m_editor, R.string.EDIT, "EDIT");
        }
        m_label = Integer.MAX_VALUE != uiResParams.labelId() ? (TextView) uiResParams.container().findViewById(uiResParams.labelId()) :
                null;
        m_dropDownControl = Integer.MAX_VALUE != uiResParams.dropDownResId() ? uiResParams.container().findViewById(uiResParams.dropDownResId()) : null;

        // The row label is found by the fixed id R.id.RowLabel, not from the parameters; rows
        // without it leave m_rowLabel null and skip every row-label step.
        TextView rowLabel = (TextView) uiResParams.container().findViewById(R.id.RowLabel); 
        m_rowLabel = (rowLabel != null) ? createRowLabelWrapper(rowLabel) : null;
        if (m_rowLabel != null) {
            m_rowLabel.init(v -> {
                // Taps are ignored while the item is in edit mode; otherwise the item's preset
                // message is passed to the activity dialog under the ERROR_MESSAGE key.
                if (!orderParam().inEditMode()) {
                    Bundle args = new Bundle();
                    args.putString("ERROR_MESSAGE", orderParamItem.unsupportedPresetMessage());
                    // error dialog showing the preset message
                    m_ctx.showDialog(124, args);
                }
            });
        }
        
        
        int hiddenFocusRequesterId = m_orderParamItem.hiddenFocusRequesterId();
        // findDeepView is used, so the hidden focus target may sit at any depth inside the
        // container.
        m_hiddenFocusRequester = (hiddenFocusRequesterId != Integer.MAX_VALUE) ? BaseUIUtil.findDeepView(container(),
                hiddenFocusRequesterId) : null;
        
    }
    
    public int containerGap() {
         return m_orderParamItem.containerGap();
    }
    
    public RowLabelWrapper createRowLabelWrapper(TextView label) {
        return new RowLabelWrapper(label);
    }
    /**
     * Initializes the UI elements in this holder.
     */
    public void init() {
        // m_inlineControl stays null until this runs; createInlineControl is overridable, so
        // subclasses supply their own control here.
        m_inlineControl = createInlineControl();
        updatePaddingIfNeeded();

    }

    public InlineControl createInlineControl() {
        InlineControlController inlineControlController = new InlineControlController(this);
        // The default inline control ignores drop-down and spinner clicks.
        return new InlineControl(inlineControlController) {
            
            @Override
            public void showDropDownDialog(Activity ctx, View container) { }
            
            @Override
            public void onSpinnerClick(int spinerInButtonResId) { }
            
        };
    }
    
    public void updatePaddingIfNeeded() {
        if (m_orderParamItem.useOePadding()) {
            // Only the start padding is replaced, by containerGap(), and the end padding is set to
            // 0; top and bottom padding are kept.
            m_container.setPaddingRelative(containerGap(), m_container.getPaddingTop(), 0, m_container.getPaddingBottom());
        }
    }
    
    public void setContainerVisible(boolean visible) {
        BaseUIUtil.visibleOrGone(m_container, visible);
    }
    
    public void processLabel(boolean isLabel, boolean isSimplified) {
        if (m_editor != null) {
            // The editor stays visible in label mode when there is no label view, for example
            // isLabel true with m_label null, so the row always shows one of the two.
            BaseUIUtil.visibleOrGone(m_editor, !isLabel || m_label == null);
        }
        if (m_label != null) {
            BaseUIUtil.visibleOrGone(m_label, isLabel);
        }
        // Row-label padding changes only in simplified mode.
        if (m_rowLabel != null && isSimplified) {
            m_rowLabel.processLabel();
        }
    }

    public void setEnabled(boolean enabled) {
        if (m_editor != null) {
            m_editor.setEnabled(enabled);
        }
    }
    
    public void requestFocusToHiddenView() {
        if (m_hiddenFocusRequester != null) {
            m_hiddenFocusRequester.requestFocus();
        }
    }

    public void applyRowLabelInvalidDecoration(boolean invalid) {
        // Both the container and the row label must exist; otherwise neither the label style nor
        // the background changes.
        if (m_container != null && m_rowLabel != null) {
            boolean highlightLabel = m_orderParamItem.shouldHighlightLabel(invalid);
            m_rowLabel.applyInvalidDecoration(highlightLabel);
            setContainerBackground(invalid, m_container);
        }
    }
    
    public boolean shouldHighlightLabel() {
        return m_orderParamItem.shouldHighlightLabel();
    }

    public void setContainerBackground(boolean invalid, View container) {
        int colorId = invalid ? R.color.transparent_black : R.color.order_entry_invalid_row_background;
        container.setBackgroundColor(L.getColor(colorId));
    }

    public void setLabelValueStr(String displayStr) {
        if (m_label != null) {
            m_label.setText(displayStr);
        }
    }
    
    public void handleDialogDismiss() {
    }
    
    public void initEditor(Activity orderEntryAct, List<?> data) {
    }
    
    public void dismissDialog() {
        // Requires init() to have run, since m_inlineControl is null before that.
        m_inlineControl.dismissDialog();
    }

    public static class InlineControlController implements InlineControl.IInlineControlController {
        public final OrderParamUiHolder m_holder;

        public InlineControlController(OrderParamUiHolder holder) {
            m_holder = holder;
        }

        @Override
        public boolean isVisible() {
            return false;
        }

        @Override
        public Activity context() {
            return m_holder.m_ctx;
        }

        @Override
        public View dropDownButton() {
            return m_holder.m_dropDownControl;
        }

        @Override
        public View container() {
            return m_holder.container();
        }

        @Override
        public Rect buttonExtendRect() {
            return null;
        }

        @Override
        public void onDialogDisplaying(Dialog dialog) {
            // ignored by default
        }

        @Override
        public void onDialogDismissed() {
            m_holder.handleDialogDismiss();
        }

        @Override
        public void openedDropdown() {
            // ignored by default
        }
    }
    
    public class RowLabelWrapper {
        public final TextView m_rowLabel;
        
        public RowLabelWrapper(TextView rowLabel) {
            m_rowLabel = rowLabel;
        }
        
        public void setText(CharSequence text) {
            m_rowLabel.setText(text);
        }
        
        public void setText(int resId) {
            m_rowLabel.setText(resId);
        }
        
        public CharSequence getText() {
            return m_rowLabel.getText();
        }
        
        public void setOnClickListenerIfPossible(View.OnClickListener listener) {
            // The listener is set only when the item does not highlight its label; a null listener
            // also makes the label non-clickable.
            if (!m_orderParamItem.shouldHighlightLabel()) {
                m_rowLabel.setOnClickListener(listener); 
                m_rowLabel.setClickable(listener != null);
            }
        }
        
        public void setSelected(boolean selected) {
            m_rowLabel.setSelected(selected);
        }
        
        
        public void init(View.OnClickListener listener) {
            // Sets the listener without the highlight check or clickable update that
            // setOnClickListenerIfPossible applies.
            m_rowLabel.setOnClickListener(listener);
        }
        
        public void processLabel() {
            // In simplified mode the top and bottom padding both become
            // simplifiedViewVerticalGap(), for example 8 gives 8 above and 8 below; otherwise both
            // are 0. Left and right padding are kept.
            int simplifiedVerticalGap = m_orderParamItem.simplifiedMode() ? m_orderParamItem.simplifiedViewVerticalGap() : 0;
            m_rowLabel.setPadding(m_rowLabel.getPaddingLeft(), simplifiedVerticalGap, m_rowLabel.getPaddingRight(),
                    simplifiedVerticalGap);
        }
        
        
        public void applyInvalidDecoration(boolean invalidDecorationPos) {
            Typeface tf = m_rowLabel.getTypeface();
            
            int style = invalidDecorationPos ? Typeface.BOLD_ITALIC : Typeface.NORMAL;
            
            // TextView.setTypeface with NORMAL style applies the typeface as given, so a
            // bold-italic typeface would stay bold-italic; a NORMAL typeface is derived first to
            // really drop the style.
            if (tf != null && tf.getStyle() == Typeface.BOLD_ITALIC && style == Typeface.NORMAL) {
                tf = Typeface.create(tf, style);
            }
            m_rowLabel.setTypeface(tf, style);
            
            // Red is used only when the decoration is on and the AllowedFeatures UI flag checked
            // here is false; otherwise the theme's secondary text colour applies.
            setTextColor(m_rowLabel, invalidDecorationPos && !AllowedFeatures.useHsbcUi());
        }

        public void setTextColor(TextView rowLabel, boolean invalidDecorationPos) {
            rowLabel.setTextColor(BaseUIUtil.getColorFromTheme(rowLabel.getContext(), (invalidDecorationPos ? R.attr.common_red_100
                    : R.attr.secondary_text)));
        }
    }
    
    public View container() {
        return m_container;
    }

    public View editor() {
        return m_editor;
    }

    public TextView label() {
        return m_label;
    }

    public View dropDownControl() {
        return m_dropDownControl;
    }
    
    public InlineControl inlineControl() {
        return m_inlineControl;
    }
    
    public RowLabelWrapper rowLabel() {
        return m_rowLabel;
    }

    public AOrderParamItem orderParam() {
        return m_orderParamItem;
    }

    public void destroy() {
    }

    public View hiddenFocusRequester() {
        return m_hiddenFocusRequester;
    }
}
