/*
 * Builds a row of ToggleButtons, one per supplied value, and keeps their checked states in step so
 * the button whose tag equals the chosen value is checked and the rest are not. The constructor
 * picks a caption strategy from the type of the first value. It then inflates one button per
 * value, tags each button with its value, and spreads the buttons across one or more containers in
 * equal-sized runs. Every button shares one click listener, which updates the checked states
 * through setChecked and then hands the tag to the Callback. Chart-type values get icon-only
 * buttons whose image switches with the checked state.
 */
package com.lannelor.shared.ui.component;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import chart.ChartType;

import com.lannelor.shared.R;
import com.lannelor.shared.chart.ChartSettingsDialog;
import com.lannelor.shared.i18n.L;

import java.util.LinkedList;
import java.util.List;

public class ToggleButtonGroupAdapter {


    /**
     * Treats each value as a string resource id and looks its text up through L. The cast sends
     * the call to the Integer overload, so a value of any other type throws ClassCastException.
     */
    public static final CaptionCreator INTEGER_CAPTION = new CaptionCreator() {
        @Override
        public String getCapiton(final Object aValue) {
            return getCapiton((Integer) aValue);
        }

        public String getCapiton(final Integer resId) {
            return L.getString(resId);
        }
    };

    /**
     * Uses the value itself as the caption.
     */
    public static final CaptionCreator STRING_CAPTION = new CaptionCreator() {
        @Override
        public String getCapiton(final Object aValue) {
            return getCapiton((String) aValue);
        }

        public String getCapiton(final String aValue) {
            return aValue;
        }
    };

    /**
     * Takes the caption from the chart type. In practice the line, bar and candle types are drawn
     * as icons by createToggleButton, so this text is only set for other chart types.
     */
    public static final CaptionCreator CHART_TYPE_CAPTION = new CaptionCreator() {
        @Override
        public String getCapiton(final Object aValue) {
            return getCapiton((ChartType) aValue);
        }

        public String getCapiton(final ChartType type) {
            return type.caption();
        }
    };

    public static final CaptionCreator BAR_SIZE_CAPTION = new CaptionCreator() {
        @Override
        public String getCapiton(final Object aValue) {
            return getCapiton((ChartSettingsDialog.BarSize) aValue);
        }

        public String getCapiton(final ChartSettingsDialog.BarSize bar) {
            return bar.caption();
        }
    };

    public static final CaptionCreator CHART_PERIOD_CAPTION = new CaptionCreator() {
        @Override
        public String getCapiton(final Object aValue) {
            return getCapiton((ChartSettingsDialog.ChartPeriod) aValue);
        }

        public String getCapiton(final ChartSettingsDialog.ChartPeriod period) {
            return period.caption();
        }
    };

    /**
     * Fallback when the first value matches none of the known types. It uses toString, so a null
     * value throws.
     */
    public static final CaptionCreator OBJECT_CAPTION = new CaptionCreator() {
        @Override
        public String getCapiton(final Object aValue) {
            return aValue.toString();
        }
    };


    public final int m_fontSize;

    public final boolean m_darkTheme;

    /**
     * Gives every button match-parent width, wrap-content height and weight 1, so the buttons
     * inside one horizontal LinearLayout share its width equally.
     */
    public final LinearLayout.LayoutParams BUTTON_PARAMS = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);

    /**
     * Holds the values in constructor order. setChecked walks this list to find every button.
     */
    public final List m_tags = new LinkedList();

    /**
     * These are the containers that receive the buttons. setChecked searches each of them for
     * every tag.
     */
    public final ViewGroup[] m_content;

    public final Callback m_callback;

    /**
     * Set once in the constructor. It also decides whether createToggleButton builds icon buttons,
     * by comparing identity with CHART_TYPE_CAPTION.
     */
    public CaptionCreator m_defaultCaptionCreator = OBJECT_CAPTION;

    /**
     * Updates the checked states before calling back, so the callback already sees the new
     * selection in the group.
     */
    public final View.OnClickListener m_onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            final Object tag = v.getTag();
            setChecked(tag);
            m_callback.onToggle(tag);
        }

    };

    /**
     * Wraps the single container in a one-element array so both constructors share one layout
     * path.
     */
    public ToggleButtonGroupAdapter(final Callback aCallBack, final int aFontSize, final ViewGroup aContent, final boolean darkTheme, final Object... aCaptionResIds) {
        this(aCallBack, aFontSize, new ViewGroup[]{aContent}, darkTheme, aCaptionResIds);
    }

    public ToggleButtonGroupAdapter(final Callback aCallBack, final int aFontSize, final ViewGroup[] aContent, final boolean darkTheme, final Object... aCaptionResIds) {
        m_callback = aCallBack;
        m_content = aContent;
        m_fontSize = aFontSize;
        m_darkTheme = darkTheme;

        // Only the first value is inspected, so every value must have the same type or the chosen
        // creator's cast fails later. An empty array keeps OBJECT_CAPTION.
        if (aCaptionResIds != null && aCaptionResIds.length > 0) {
            if (aCaptionResIds[0] instanceof Integer) {
                m_defaultCaptionCreator = INTEGER_CAPTION;
            } else if (aCaptionResIds[0] instanceof String) {
                m_defaultCaptionCreator = STRING_CAPTION;
            } else if (aCaptionResIds[0] instanceof ChartType) {
                m_defaultCaptionCreator = CHART_TYPE_CAPTION;
            } else if (aCaptionResIds[0] instanceof ChartSettingsDialog.BarSize) {
                m_defaultCaptionCreator = BAR_SIZE_CAPTION;
            } else if (aCaptionResIds[0] instanceof ChartSettingsDialog.ChartPeriod) {
                m_defaultCaptionCreator = CHART_PERIOD_CAPTION;
            }
        }

        final LayoutInflater inflater = LayoutInflater.from(aCallBack.context());
        // dim is the number of buttons per container, rounded up. For example, 5 values in 2
        // containers gives dim 3: indices 0 to 2 go to the first container and 3 to 4 to the
        // second. With 4 values in 3 containers, dim is 2, so the third container stays empty.
        final int dim = (int) Math.ceil(aCaptionResIds.length / (double) aContent.length);
        int currentContent = 0;
        for (int i = 0; i < aCaptionResIds.length; i++) {
            // Moves to the next container once this one holds dim buttons. One step per value is
            // enough because dim is at least 1 whenever there are values.
            if (i >= (currentContent + 1) * dim) {
                currentContent++;
            }
            final ToggleButton button = createToggleButton(inflater, aCaptionResIds[i]);
            m_tags.add(aCaptionResIds[i]);
            aContent[currentContent].addView(button, BUTTON_PARAMS);
        }
    }

    /**
     * findViewWithTag matches by equals, so values need a working equals method. aStateObject must
     * be non-null because equals is called on it. Passing a value that is not in the group
     * unchecks every button.
     */
    public void setChecked(final Object aStateObject) {
        for (Object tag : m_tags) {
            for (ViewGroup viewGroup : m_content) {
                final ToggleButton button = (ToggleButton) viewGroup.findViewWithTag(tag);
                if (button != null) {
                    button.setChecked(aStateObject.equals(tag));
                }
            }
        }
    }

    /**
     * Inflates the toggle_button layout with no parent, so the layout params come from
     * BUTTON_PARAMS when the button is added to a container. The tag set at the end is what both
     * setChecked and the click listener rely on.
     */
    public final ToggleButton createToggleButton(final LayoutInflater anInflator, final Object aTag) {
        final ToggleButton button = (ToggleButton) anInflator.inflate(R.layout.toggle_button, null);

        // Chart types are matched by key string. The dark theme picks the white image for the
        // checked state and the light theme the black one; the unchecked state always uses the
        // gray image.
        if (m_defaultCaptionCreator == CHART_TYPE_CAPTION) {
            final String tag = ((ChartType) aTag).key();
            StateListDrawable backgroundDrawable = null;
            if (tag.equals(ChartType.LINE.key())) {
                backgroundDrawable = createToggleButtonBackground(m_darkTheme ? R.drawable.line_chart_white : R.drawable.line_chart_black, R.drawable.line_chart_gray);
            } else if (tag.equals(ChartType.BAR.key())) {
                backgroundDrawable = createToggleButtonBackground(m_darkTheme ? R.drawable.bar_chart_white : R.drawable.bar_chart_black, R.drawable.bar_chart_gray);
            } else if (tag.equals(ChartType.CANDLE.key())) {
                backgroundDrawable = createToggleButtonBackground(m_darkTheme ? R.drawable.candle_chart_white : R.drawable.candle_chart_black, R.drawable.candle_chart_gray);
            }
            // When an icon exists, the background, text and padding are cleared so only the top
            // compound drawable shows. A chart type with no icon gets no caption set here.
            if (backgroundDrawable != null) {
                button.setBackgroundDrawable(null);
                button.setTextSize(0);
                button.setTextOn("");
                button.setTextOff("");
                button.setPadding(0, 0, 0, 0);
                button.setCompoundDrawablesWithIntrinsicBounds(null, backgroundDrawable, null, null);
            }
        } else {
            // A size of zero or less keeps the text size from the inflated layout.
            if (m_fontSize > 0) {
                button.setTextSize(m_fontSize);
            }
            // On and off text are the same, so the label does not change when the button is
            // toggled.
            button.setTextOn(m_defaultCaptionCreator.getCapiton(aTag));
            button.setTextOff(m_defaultCaptionCreator.getCapiton(aTag));
        }
        button.setTag(aTag);
        button.setOnClickListener(m_onClickListener);
        return button;
    }

    /**
     * StateListDrawable uses the first state that matches. The checked entry must therefore come
     * before the empty catch-all entry; in the reverse order the off image would always show.
     */
    public final StateListDrawable createToggleButtonBackground(int onStateDrawable, int offStateDrawable) {
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_checked}, L.getDrawable(onStateDrawable));
        stateListDrawable.addState(new int[]{}, L.getDrawable(offStateDrawable));
        return stateListDrawable;
    }


    /**
     * Turns a button's value into its label text.
     */
    public interface CaptionCreator {

        String getCapiton(final Object aKey);

    }

    /**
     * onToggle receives the clicked button's tag. context() supplies the Context the constructor
     * uses to get its LayoutInflater.
     */
    public interface Callback<T> {

        void onToggle(final T aStateObject);

        Context context();

    }

}
