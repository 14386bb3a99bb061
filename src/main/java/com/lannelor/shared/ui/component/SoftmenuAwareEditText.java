/*
 * Reports to an optional listener when the soft keyboard is likely shown or hidden, judging from
 * touches, focus loss and the back key. A touch release counts as shown only when no hardware
 * keyboard is available, and losing focus or releasing back counts as hidden. The adapter class
 * gives an empty onSoftMenuHidden, so implementers only need onSoftMenuShown.
 */
package com.lannelor.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.lannelor.shared.util.BaseUIUtil;

public class SoftmenuAwareEditText extends ScaledWatermarkEditText {
    private ISoftmenuOnEditTextListener m_softmenuListener;

    public SoftmenuAwareEditText(Context context) {
        super(context);
        init();
    }

    public SoftmenuAwareEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SoftmenuAwareEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Called from every constructor so the touch and focus hooks are installed however the view is
     * inflated.
     */
    private void init() {
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!BaseUIUtil.isHardwareKeyBoardAvailable(getContext()) && (m_softmenuListener != null) && (event.getAction() == MotionEvent.ACTION_UP)) {
                    m_softmenuListener.onSoftMenuShown();
                }
                // Returning false lets normal touch handling, such as focus and cursor placement,
                // go on.
                return false;
            }
        });
        setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && (m_softmenuListener != null))
                    m_softmenuListener.onSoftMenuHidden();
            }
        });
    }

    /**
     * The event is still passed to super, so the back key keeps its normal handling.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // A hidden event is sent when the back key is released, before the IME
        // consumes the event.
        if (((event.getKeyCode() == KeyEvent.KEYCODE_BACK)) && (event.getAction() == KeyEvent.ACTION_UP)) {
            if (m_softmenuListener != null)
                m_softmenuListener.onSoftMenuHidden();
        }
        return super.onKeyPreIme(keyCode, event);
    }

    /**
     * A null listener turns off every report.
     */
    public void softmenuListener(ISoftmenuOnEditTextListener softmenuOnEditTextListener) {
        m_softmenuListener = softmenuOnEditTextListener;
    }

    public interface ISoftmenuOnEditTextListener {
        void onSoftMenuShown();

        void onSoftMenuHidden();
    }

    public static abstract class ISoftmenuOnEditTextAdapter implements ISoftmenuOnEditTextListener {
        public void onSoftMenuHidden() {
        }
    }


}
