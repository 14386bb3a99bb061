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
        // Runs only on key-up, so the callback fires once per press.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (m_onBackPressedCallback != null)
                m_onBackPressedCallback.run();
        }

        // Leaves the event to the default pre-IME handling, so the input method still receives it
        // before normal key handling follows.
        return super.onKeyPreIme(keyCode, event);
    }

    public void onBackPressedCallback(Runnable onBackPressedCallback) {
        m_onBackPressedCallback = onBackPressedCallback;
    }
}
