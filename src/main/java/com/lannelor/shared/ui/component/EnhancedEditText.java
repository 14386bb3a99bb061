package com.lannelor.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * EditText that reports the Back key before the input method consumes it.
 */
public class EnhancedEditText extends AppCompatEditText {

    private Runnable m_onBackPressedCallback;

    public EnhancedEditText(Context context) {
        super(context);
    }

    public EnhancedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EnhancedEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Runs on both key-down and key-up, so the callback fires twice per press.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (m_onBackPressedCallback != null)
                m_onBackPressedCallback.run();
        }

        // Forwards the event through dispatchKeyEvent instead of super.onKeyPreIme, so normal key
        // handling follows.
        return super.dispatchKeyEvent(event);
    }

    public void onBackPressedCallback(Runnable onBackPressedCallback) {
        m_onBackPressedCallback = onBackPressedCallback;
    }
}
