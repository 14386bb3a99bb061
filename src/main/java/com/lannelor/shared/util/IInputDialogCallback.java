package com.lannelor.shared.util;

import android.app.Dialog;
import android.widget.EditText;

public interface IInputDialogCallback {
    /**
     * Returns if dialog should be closed by this callback.
     * If returned false - callback may show some error message.
     */
    boolean onOK(String newValue);

    /**
     * Holds the dialog and its input field so callers can reach both.
     */
    class Wrapper {
        public final Dialog m_dialog;
        public final EditText m_textField;

        public Wrapper(Dialog dialog, EditText textField) {
            this.m_dialog = dialog;
            this.m_textField = textField;
        }

        public Dialog dialog() {
            return m_dialog;
        }

        public EditText textField() {
            return m_textField;
        }
    }
}
