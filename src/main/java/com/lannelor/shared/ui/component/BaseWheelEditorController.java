package com.lannelor.shared.ui.component;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.util.BaseUIUtil;

/**
 * This class is responsible for creating a wheel view controlling unit.
 * Its layout consists of a text input field and two buttons (for increasing and decreasing).
 * Controlled wheels are placed side by side below the aforementioned components.
 * 
 * The idea is that the user can both type a value in the text field or choose from a list in the
 * wheels.
 * 
 * Layout passed to the constructor must contain views for the following IDs:
 * - {@link R.id#edit_wheel} - for wheel text field
 * - {@link R.id#button_minus} - for minus button
 * - {@link R.id#button_plus} - for plus button
 * - {@link R.id#layout_wheel_holder} - container for wheels
 * 
 * Once this unit is ready, it can be initialized with {@link #init(Options, IWheelAdapter...)}.
 * Real implementations have to override:
 * - {@link #setupTextField(EditText)}
 * - {@link #onTextCommit(CharSequence)}
 * - {@link #createWheelView()}
 * - {@link #getValue()}
 * - {@link #onPlus()}
 * - {@link #onMinus()}
 * - {@link #onPickerChange()}
 */
public abstract class BaseWheelEditorController
{

    /** Container holding all smaller views. */
    public final ViewGroup m_container;
    /** Text editor. */
    public EditText m_editText;
    /** Container holding all wheels. */
    public ViewGroup m_wheelHolder;
    /** Controlling listener for step buttons. */
    public View.OnClickListener m_stepListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The typed text is committed before stepping, so plus and minus start from what the
            // user typed.
            commitText();
            if (v.getId() == R.id.button_plus)
            {
                onPlus();
            }
            else if (v.getId() == R.id.button_minus)
            {
                onMinus();
            }
        }
    };
    /**
     * Reusable shared string buffer.
     */
    public final StringBuffer m_editBuffer = new StringBuffer();
    /** Observing listener for wheel changes. */
    public final OnWheelChangedListener m_wheelListener = new OnWheelChangedListener(){

        @Override
        public void onChanged(WheelView wheel, int oldValue, int newValue)
        {
            onPickerChange();
        }
    };

    /**
     * Constructor.
     * @param container Container holding all elements.
     */
    public BaseWheelEditorController(ViewGroup container)
    {
        // m_editText may be null when the layout has no edit_wheel; every use guards for that
        // except commitText.
        m_container = container;
        m_editText = (EditText) container.findViewById(R.id.edit_wheel);
        m_wheelHolder = (ViewGroup) container.findViewById(R.id.layout_wheel_holder);
        if (m_editText != null)
        {
            m_editText.setOnKeyListener(new View.OnKeyListener()
            {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent e)
                {
                    // Only ACTION_DOWN is handled, so one Enter press commits once, not twice.
                    if ((v.getId() == R.id.edit_wheel) && (e.getAction() == KeyEvent.ACTION_DOWN)
                            && (keyCode == KeyEvent.KEYCODE_ENTER))
                    {
                        BaseUIUtil.hideVK(m_container.getContext(), m_editText.getWindowToken());
                        commitText();
                        return true;
                    }
                    return false;
                }
            });
            // Soft keyboards send IME_ACTION_DONE instead of an Enter key event; both paths hide
            // the keyboard and commit.
            m_editText.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                {
                    if (actionId == EditorInfo.IME_ACTION_DONE)
                    {
                        BaseUIUtil.hideVK(m_container.getContext(), m_editText.getWindowToken());
                        commitText();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Finds and returns the view on the container.
     * 
     * @param id View id.
     * 
     * @return the view.
     */
    public View findViewById(final int id)
    {
        return m_container.findViewById(id);
    }

    /**
     * Creates and initializes wheels.
     * 
     * @param options Wheel view options.
     * @param adapters Array of wheel adapters.
     */
    public void init(Options options, IWheelAdapter... adapters)
    {
        // Must be called after construction. m_wheelHolder must exist, and each call drops the
        // previous wheels before adding one wheel per adapter, in order.
        if (m_editText != null)
        {
            setupTextField(m_editText);
        }
        setupButton(options.minusStep(), R.id.button_minus);
        setupButton(options.plusStep(), R.id.button_plus);
        m_wheelHolder.removeAllViews();
        for (IWheelAdapter wheelAdapter : adapters)
        {
            WheelView wheel = createWheelView();
            wheel.setAdapter(wheelAdapter);
            wheel.setVisibleItems(options.visibleItems());
            // The shared listener means any wheel change calls onPickerChange with no hint of
            // which wheel moved.
            wheel.addChangingListener(m_wheelListener);
            m_wheelHolder.addView(wheel);
        }
    }

    /**
     * Called when the editor is initially set.
     *
     * @param editText The text editor view.
     */
    public abstract void setupTextField(EditText editText);

    /**
     * Updates the text.
     * 
     * @param s Text to update.
     */
    public void updateText(CharSequence s)
    {
        if (m_editText != null)
        {
            m_editText.setText(s);
        }
    }

    /**
     * Called when the text in the field is submitted either explicitly or by a done event.
     * 
     * @param text The new text value.
     */
    public abstract void onTextCommit(CharSequence text);

    /**
     * Setups the button with specified title and id.
     */
    public final void setupButton(String title, final int buttonId)
    {
        // A missing button id is skipped, so layouts may leave out either step button.
        Button button = (Button) m_container.findViewById(buttonId);
        if (button != null)
        {
            button.setText(title);
            button.setOnClickListener(m_stepListener);
        }
    }

    /**
     * Creates a new wheel view.
     * 
     * @return New wheel view.
     */
    public abstract WheelView createWheelView();

    /**
     * Invalidate this unit's controlled wheels.
     */
    public void invalidateWheelHolder()
    {
        for (int i = 0; i < m_wheelHolder.getChildCount(); i++)
        {
            // Assumes every child of the holder is a WheelView, which holds while only init adds
            // views.
            WheelView wheel = (WheelView) m_wheelHolder.getChildAt(i);
            wheel.centerAndPopulate(); // populate values and recenter the viewport
        }
    }

    /**
     * Centers and re-populate the wheels in the wheel holder.
     */
    public void centerWheelAndPopulate()
    {
        for (int i = 0; i < m_wheelHolder.getChildCount(); i++)
        {
            WheelView wheel = (WheelView) m_wheelHolder.getChildAt(i);
            wheel.centerAndPopulate();
        }
    }

    /**
     * Retrieves text from the text editor and calls {@link #onTextCommit(CharSequence)}.
     */
    public void commitText()
    {
        // Throws if the layout had no edit_wheel, as m_editText is then null.
        onTextCommit(m_editText.getText());
    }

    /**
     * Sets the visibility of the wheels.
     * 
     * @param visible Whether to show the wheels.
     */
    public void setWheelContainerVisibility(boolean visible)
    {
        BaseUIUtil.visibleOrGone(wheelHolder(), visible);
    }

    /**
     * Returns the underlying container view holding everything together.
     * 
     * @return The containing view.
     */
    public ViewGroup container()
    {
        return m_container;
    }

    /**
     * Retrieves the value selected by the wheels.
     * 
     * @return The currently selected value.
     */
    public abstract Object getValue();

    /**
     * The plus button was pushed.
     */
    public abstract void onPlus();

    /**
     * The minus button was pushed.
     */
    public abstract void onMinus();

    /**
     * One of the wheels changed its value.
     */
    public abstract void onPickerChange();

    /**
     * Returns a shared string buffer.
     * 
     * @return String buffer.
     */
    public StringBuffer editBuffer()
    {
        return m_editBuffer;
    }

    /**
     * Returns the container for wheels.
     * 
     * @return Wheel holder.
     */
    public ViewGroup wheelHolder()
    {
        return m_wheelHolder;
    }

    /**
     * Describes options for wheels.
     */
    public static class Options
    {

        /** Plus button title. */
        public final String m_plusStep;
        /** Minus button title. */
        public final String m_minusStep;
        /** Number of visible items. */
        public final int m_visibleItems;

        /**
         * Creates a new instance with specified options.
         */
        public Options(String minusStep, String plusStep, int visibleItems)
        {
            m_minusStep = minusStep;
            m_plusStep = plusStep;
            m_visibleItems = visibleItems;
        }

        /**
         * Returns the minus step.
         * 
         * @return Minus step.
         */
        public String minusStep()
        {
            return m_minusStep;
        }

        /**
         * Returns the plus step.
         * 
         * @return Plus step.
         */
        public String plusStep()
        {
            return m_plusStep;
        }

        /**
         * Returns the number of visible items.
         * 
         * @return Visible items.
         */
        public int visibleItems()
        {
            return m_visibleItems;
        }

    }

}
