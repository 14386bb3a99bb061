/*
 * Underlines its text while being pressed and opens the stored URL in the browser when the touch
 * is released. The view registers itself as its own touch listener.
 */
package com.lannelor.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.connection.util.BaseUtils;

public class UnderlineOnPressTextView extends AppCompatTextView implements View.OnTouchListener {

    private String m_url;

    public UnderlineOnPressTextView(Context context) {
        super(context);
        init();
    }

    public UnderlineOnPressTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UnderlineOnPressTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOnTouchListener(this);
    }

    /**
     * Returning true for down and up means the view's own onTouchEvent is skipped for those
     * events, so ordinary click listeners never fire. Claiming the down event is what makes the
     * later up event arrive here. Cancel and all other actions return false.
     */
    @Override
    public boolean onTouch(final View view, final MotionEvent motionEvent) {
        boolean retValue = false;
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setUnderline(true);
                retValue = true;
                break;
            case MotionEvent.ACTION_UP:
                setUnderline(false);
                // An unset URL only clears the underline.
                if (BaseUtils.isNotNull(m_url)) {
                    BrowserNavigationHelper.openURL(view.getContext(), m_url);
                }
                retValue = true;
                break;
            case MotionEvent.ACTION_CANCEL:
                setUnderline(false);
                break;
        }

        return retValue;
    }

    private void setUnderline(final boolean aEnabled) {
        getPaint().setUnderlineText(aEnabled);
        // Changing the paint does not schedule a redraw by itself.
        invalidate();
    }

    public void setUrl(String aUrl) {
        m_url = aUrl;
    }
}
