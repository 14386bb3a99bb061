/*
 * Represents one selectable option in a ChainSettingsSection, holding its id, value and custom
 * flag through TranslatedValue. init inflates a radio-button row or a checkbox row; custom rows
 * wire an EditText whose committed or focused text goes to the parent section, while plain rows
 * report clicks. updateLayout mirrors the selection flag into the button, fills the text field and
 * toggles the invalid indicator. Validity is delegated to an optional IValidator, and a row
 * without one is always valid.
 */
package com.lannelor.activity.combo.chainsettings;

import android.app.Activity;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lannelor.handydsa.R;
import com.lannelor.shared.persistent.ChainSettingsRowData;
import com.lannelor.shared.persistent.TranslatedValue;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

public class ChainSettingsRow extends TranslatedValue
{
    public interface IValidator {
        public boolean isValid(String value);
    }

    public ChainSettingsSection m_parentSection;

    public boolean m_isCheckbox;
    public CheckBox m_checkBox;
    public RadioButton m_radioButton;
    public View m_hiddenFocusRequester;
    public TextView m_valueTV;
    public EditText m_editor;
    public View m_invalidIndicator;
    /**
     * Read by updateLayout to check the button; only setSelected changes it.
     */
    public boolean m_isSelected;
    public ViewGroup m_contentView;
    public int m_inputType;
    /**
     * When null, isValidValue accepts any value, including null.
     */
    public IValidator m_validator;

    public boolean isValid() {
        return isValidValue(value());
    }

    public boolean isValidValue(String value) {
        return m_validator == null || m_validator.isValid(value);
    }

    public ChainSettingsRow(String id)
    {
        // The id doubles as the shown label, for example "1.5".
        this(id, id);
    }

    public ChainSettingsRow(ChainSettingsRowData rowData)
    {
        this(rowData.id(), rowData.translatedValue());
    }

    public ChainSettingsRow(String id, String label)
    {
        this(id, label, false, InputType.TYPE_CLASS_TEXT, null, false);
    }

    /**
     * The string becomes the id and the boolean becomes the value "true" or "false";
     * updateTextField shows the id for checkbox rows.
     */
    public ChainSettingsRow(String id, boolean checkBoxLabel)
    {
        this(id, String.valueOf(checkBoxLabel), false, InputType.TYPE_CLASS_TEXT, null, true);
    }

    public ChainSettingsRow(String id, String value, boolean isCustomValue, int inputType, IValidator validator, boolean isCheckbox)
    {
        super(id, value, isCustomValue);
        m_inputType = inputType;
        m_validator = validator;
        m_isCheckbox = isCheckbox;
    }

    public View init(final Activity activity, ChainSettingsSection parentSection)
    {
        m_parentSection = parentSection;

        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflated without a parent; the caller attaches the returned view.
        ViewGroup view = (ViewGroup) inflater.inflate(layoutResId(), null, false);

        contentView(view);
        // For custom rows this finds the same view as m_editor, so the value is shown in the
        // editor itself.
        m_valueTV = m_contentView.findViewById(isCustomValue() ? R.id.valueEditor : R.id.value);
        hiddenFocusRequester(view.findViewById(R.id.hidden_focus_requester));
        if (m_isCheckbox) {
            m_checkBox = view.findViewById(R.id.expiry_checkbox);
        } else {
            m_radioButton = view.findViewById(R.id.radioButton);
            m_invalidIndicator = m_contentView.findViewById(R.id.invalid_indicator);
        }

        if (isCustomValue())
        {
            m_editor = view.findViewById(R.id.valueEditor);
            m_editor.setInputType(m_inputType);

            BaseUIUtil.configureTextEditor(m_editor, new BaseUIUtil.TextEditorCommitCallBack()
            {
                @Override
                public void commitText(EditText editText)
                {
                    m_parentSection.onItemSelected(ChainSettingsRow.this, editText.getText().toString());
                    m_parentSection.updateUI();
                }
            }, R.id.valueEditor, view.findViewById(R.id.hidden_focus_requester));

            m_editor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    EditText editText = (EditText) view;
                    String t = editText.getText().toString();

                    if (hasFocus) {
                        // On focus, non-empty valid text selects this row at once; empty or
                        // invalid text tells the section this row is not selected.
                        if (BaseUtils.isNotNull(t) && isValidValue(t))
                            m_parentSection.onItemSelected(ChainSettingsRow.this, t);
                        else
                            m_parentSection.setSelected(ChainSettingsRow.this, false);
                        // Posted so it runs after the focus change completes; it replaces the
                        // first character with itself, leaving the text unchanged, and then
                        // selects all text. Empty text is skipped.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                Editable editable = editText.getText();
                                int length = editable.length();
                                if (length > 0) {
                                    editable.replace(0, 1, editable.subSequence(0, 1), 0, 1);
                                    editText.selectAll();
                                }
                            }
                        });
                    } else {
                        // On focus loss the typed text becomes the row's value even when invalid;
                        // saveDataToStorage and saveAndExit rely on this by clearing focus first.
                        value(t);

                        BaseUIUtil.hideVK(activity, editText.getWindowToken());
                    }
                }
            });

            BaseUIUtil.increaseClickableArea(m_editor, m_radioButton);
        }
        else
        {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Taking focus here makes any focused custom editor lose focus and store its
                    // text before this row is selected.
                    hiddenFocusRequester().requestFocus();
                    if(m_isCheckbox) {
                        // A checkbox toggles locally and reports "true" or "false" as its value,
                        // without calling updateUI.
                        boolean checked = !m_checkBox.isChecked();
                        m_checkBox.setChecked(checked);
                        m_parentSection.onItemSelected(ChainSettingsRow.this, String.valueOf(checked));
                    } else {
                        m_parentSection.onItemSelected(ChainSettingsRow.this, value());
                        m_parentSection.updateUI();
                    }
                }
            });
        }

        updateLayout();

        return view;
    }

    public void updateLayout()
    {
        boolean isSelected = isSelected();
        if(m_isCheckbox) {
            m_checkBox.setChecked(isSelected);
        } else {
            m_radioButton.setChecked(isSelected);
        }
        updateTextField();

        // A row with no value yet is not marked invalid.
        boolean isValidValue = BaseUtils.isNull(value()) || isValid();
        applyDecoration(isValidValue);
    }

    public final void updateTextField() {
        if(isCustomValue()) {
            // A null value leaves the editor's current text unchanged.
            if(value() != null) {
                m_valueTV.setText(value());
            }
        } else {
            if(m_isCheckbox) {
                if(value() != null) {
                    // The checkbox row's id holds the translated label, so it is shown as the
                    // text.
                    m_valueTV.setText(id());
                }
            }
            else {
                m_valueTV.setText(label());
            }
        }
        m_valueTV.setVisibility(View.VISIBLE);
    }

    public final void applyDecoration(boolean isValid)
    {
        if (!isValid)
        {
            BaseUIUtil.visibleOrGone(m_invalidIndicator, true);
        }
        else
            BaseUIUtil.visibleOrGone(m_invalidIndicator, false);
    }

    public ViewGroup contentView() { return m_contentView; }
    public void contentView(ViewGroup contentView) { m_contentView = contentView; }
    public EditText editor() { return m_editor; }
    public View hiddenFocusRequester() { return m_hiddenFocusRequester; }
    public void hiddenFocusRequester(View hiddenFocusRequester) { m_hiddenFocusRequester = hiddenFocusRequester; }
    public boolean isCheckbox() {return m_isCheckbox;}
    public boolean isSelected() { return m_isSelected; }
    public int layoutResId() { return m_isCheckbox ? R.layout.chain_settings_checkbox_row : R.layout.chain_settings_row; }
    public void setSelected(boolean bSelected) { m_isSelected = bSelected; }
}
