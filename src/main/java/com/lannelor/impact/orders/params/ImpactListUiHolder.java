/*
 * UI holder for list-choice rows. Clicks on the row or on its spinner open the provider's
 * parameter editor dialog for this editor type instead of an inline list. It copies editor text
 * into an optional drop-down label. When processLabel shows the row label, it hides the drop-down
 * label and removes the row click handling, and it restores both when the label is hidden.
 * Releasing Enter on the hidden focus requester advances to the next editor.
 */
package com.lannelor.impact.orders.params;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.lannelor.shared.activity.orders.InlineControl;
import com.lannelor.shared.activity.orders.OrderParamUiHolder;
import com.lannelor.shared.activity.orders.OrderParamUiResParams;
import com.lannelor.shared.activity.orders.oe2.Oe2EditorType;
import com.lannelor.shared.ui.component.PrivacyDisplayMode;
import com.lannelor.shared.ui.component.PrivacyModeTextView;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

public class ImpactListUiHolder extends ImpactOrderParamUiHolder {
    public final TextView m_dropDownLabel;

    public ImpactListUiHolder(Oe2EditorType editorType, ImpactBaseOrderParamItem item, OrderParamUiResParams resParams) {
        super(editorType, item, resParams);
        // The drop-down label is looked up only when resParams supplies an id; otherwise it stays
        // null and later label updates skip it.
        m_dropDownLabel =
                !BaseUtils.isNull(resParams.dropDownLabelId()) ? (TextView) container().findViewById(resParams.dropDownLabelId()) : null;
        // Privacy display is forced to NORMAL only when resParams disables privacy support and the
        // label is a PrivacyModeTextView.
        if (resParams.disablePrivacyModeSupport() && m_dropDownLabel instanceof PrivacyModeTextView) {
            ((PrivacyModeTextView) m_dropDownLabel).initPrivacyDisplayMode(PrivacyDisplayMode.NORMAL);
        }
    }

    @Override
    public void init() {
        super.init();
        // The container is registered for clicks at init; processLabel may later unregister it.
        inlineControl().registerForClick(container());
        View hiddenFocusRequester = hiddenFocusRequester();
        if (hiddenFocusRequester != null) {
            hiddenFocusRequester.setOnKeyListener((v, keyCode, event) -> {
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
                    orderActionProvider().requestNextEditor();
                    return true;
                }
                return false;
            });
        }
    }

    @Override
    public InlineControl createInlineControl() {
        OrderParamUiHolder.InlineControlController spinnerListener = new OrderParamUiHolder.InlineControlController(this);
        // Spinner clicks and drop-down requests both open the same dialog; the clicked position is
        // ignored.
        return new InlineControl(spinnerListener) {

            @Override
            public void onSpinnerClick(int position) {
                showImpactOrderParamEditUI();
            }

            @Override
            public void showDropDownDialog(Activity context, View anchor) {
                showImpactOrderParamEditUI();
            }
        };
    }

    public final void showImpactOrderParamEditUI() {
        orderActionProvider().showOrderParameterEditorDialogIfNotShown(editorType());
    }

    @Override
    public void updateEditor(String text) {
        super.updateEditor(text);
        if (m_dropDownLabel != null) {
            m_dropDownLabel.setText(text);
        }
    }

    @Override
    public void processLabel(boolean visible, boolean enabled) {
        super.processLabel(visible, enabled);
        if (m_dropDownLabel != null) {
            // The drop-down label takes the opposite visibility of the row label, so only one of
            // them shows.
            BaseUIUtil.visibleOrGone(m_dropDownLabel, !visible);
        }
        if (visible) {
            inlineControl().unRegisterForClick(container());
        } else {
            inlineControl().registerForClick(container());
        }
    }
}
