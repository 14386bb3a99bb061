/*
 * Extends the string sub-adapter with a label text view and an optional info icon drawn at the
 * label's end. The first two constructors look up a parent view by id, set the label text from a
 * resource, and prepare the icon. addInfoIcon and removeInfoIcon then attach or clear that icon on
 * the label.
 */
package com.lannelor.shared.activity.contractdetails;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.component.PrivacyDisplayMode;
import com.lannelor.shared.util.BaseUIUtil;

public class LabelValueSubAdapter extends StringSubAdapter {

    public TextView m_labelField;
    public Drawable m_infoIcon;

    public LabelValueSubAdapter(View view, int parentId, int labelId, PrivacyDisplayMode pmd, String str) {
        super(view.findViewById(parentId), R.id.value, pmd, str);
        setLabel(R.id.label, labelId);
        initInfoIcon();
    }

    public LabelValueSubAdapter(View view, int parentId, int labelId, PrivacyDisplayMode pmd) {
        super(view.findViewById(parentId), R.id.value, pmd);
        setLabel(R.id.label, labelId);
        initInfoIcon();
    }

    /**
     * No label is set here, so m_labelField stays null and the icon methods do nothing until
     * setLabel is called.
     */
    public LabelValueSubAdapter(View view, int parentId, PrivacyDisplayMode pmd) {
        super(view, parentId, pmd);
        initInfoIcon();
    }

    /**
     * A fieldId of -1 skips the lookup entirely. A labelId of zero or less clears the text instead
     * of loading a resource.
     */
    public void setLabel(int fieldId, int labelId) {
        if (fieldId == -1) {
            return;
        }

        m_labelField = BaseUIUtil.findTextView(parent(), fieldId);
        if (m_labelField != null) {
            if (labelId > 0) {
                m_labelField.setText(labelId);
            } else {
                m_labelField.setText("");
            }
        }
    }

    public final void initInfoIcon() {
        // The icon is sized to a square of the cd_value_new dimension. If loading fails, null is
        // stored, and addInfoIcon then clears the end drawable.
        Drawable infoIcon = AppCompatResources.getDrawable(parent().getContext(), R.drawable.info_small);
        if (infoIcon != null) {
            int infoIconSize = L.getDimensionPixels(R.dimen.cd_value_new);
            infoIcon.setBounds(0, 0, infoIconSize, infoIconSize);
        }
        m_infoIcon = infoIcon;
    }

    public void addInfoIcon() {
        if (m_labelField != null) {
            m_labelField.setCompoundDrawablePadding(L.getDimensionPixels(R.dimen.standart_inset));
            // The relative form places the icon at the end side, which follows the layout
            // direction.
            m_labelField.setCompoundDrawablesRelative(null, null, m_infoIcon, null);
        }
    }

    public void removeInfoIcon() {
        if (m_labelField != null) {
            m_labelField.setCompoundDrawablesRelative(null, null, null, null);
        }
    }

}
