/*
 * Drives an order-entry parameter whose value is picked from a list, shown as a drop-down spinner
 * or, when the choice is fixed, as a plain label. The UI holder built in createOrderParamUiHolder
 * creates an InlineDropDownController and an OrderParamButtonSpinner. The controller feeds the
 * spinner this item's adapter, labels and display strings, and the spinner reports picks back
 * through onSelected to the change callback. m_data holds the full range, while m_adapter holds a
 * filtered copy plus an optional trailing bot entry; setData rebuilds the adapter and then
 * restores or resets the selection. Hooks such as openPresetEditor only log unless a subclass
 * overrides them.
 */
package com.lannelor.shared.activity.orders;

import android.app.Activity;
import android.graphics.Rect;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import orders.OrderPresets;
import orders.OrderRulesResponse;

import utils.ArrayUtils;
import utils.ICriteria;
import utils.S;

abstract public class OrderParamItemDropDown<T> extends AOrderParamItem<T, T>
{
    /**
     * Optional extra label beside the spinner; it is null when the constructor gets
     * Integer.MAX_VALUE as its resource id, so every use checks for null.
     */
    public final TextView m_spinnerLabel;
    /**
     * When non-null, setData adds only the items it accepts to the adapter, and setData never
     * skips a rebuild while a filter is set.
     */
    public ICriteria<T> m_filter;
    /**
     * Full, unfiltered range; the adapter works on its own copy, so clearing or adding adapter
     * rows leaves this list untouched.
     */
    public List<T> m_data;
    /**
     * Single extra entry appended after the regular rows; it is kept out of m_data, so contains
     * ignores it, but isValidValue, which checks the adapter, accepts it.
     */
    public T m_bot;
    /**
     * Item the editor was last set to; setData passes its old value to onResetSelectedValue when
     * the selection falls back to the first row.
     */
    public T m_lastSelectedItem;
    public ButtonBaseSpinner<T> m_spinnerEditor;
    public ArrayAdapter<T> m_adapter;
    public static final int DROP_DOWN_ITEM_MIN_WIDTH = L.getDimensionPixels(R.dimen.wheel_for_drop_item_min_width);
    public static final int DIALOG_X_GAP = L.getDimensionPixels(R.dimen.dialog_drop_dwn_right_margin);
    /**
     * Touch-area extensions handed to the spinner through the controller; the label area reaches
     * 60 px to the left, against 20 px for the button.
     */
    public static final Rect BUTTON_EXTEND_RECT = new Rect(-20, -20, 20, 20);//left, top, right, bottom
    public static final Rect LABEL_EXTEND_RECT = new Rect(-60, -20, 20, 20);//left, top, right, bottom

    @Override
    public OrderParamUiHolder createOrderParamUiHolder(OrderParamUiResParams params)
    {
        OrderParamUiHolder holder = new OrderParamUiHolder(this, params)
        {
            @Override
            public InlineControl createInlineControl()
            {
                // The constructor calls m_spinnerEditor.spinnerInit() right after super returns,
                // so this method is expected to have run during super construction.
                InlineDropDownController orderParamListener = createController(this);
                m_spinnerEditor = createButtonSpinner(orderParamListener);
                return m_spinnerEditor;
            }
        };

        return holder;
    }

    /**
     * Factory hook so subclasses can supply a different spinner; the default binds an
     * OrderParamButtonSpinner to the given controller.
     */
    public ButtonBaseSpinner<T> createButtonSpinner(InlineDropDownController controller)
    {
        return new OrderParamButtonSpinner(controller);
    }

    public InlineDropDownController createController(OrderParamUiHolder holder)
    {
        return new InlineDropDownController(holder);
    }

    public OrderParamItemDropDown(IActivityAndContentViewProvider acvProvider, List<T> data, final View containerView,
                                  final int editorResId, final int labelResId, final int spinnerLabelResId, OrderChangeCallback callback)
    {
        super(new OrderParamUiResParams().activity(acvProvider.getActivity()).data(data).container(containerView).
                editorId(editorResId).labelId(labelResId).callback(callback).provider(acvProvider));

        // This final field is set only here, after super, so it is still null while the super
        // constructor runs; applyEditorAndLabelVisibility checks for that.
        m_spinnerLabel = spinnerLabelResId != Integer.MAX_VALUE ? (TextView) (containerView.findViewById(spinnerLabelResId)) : null;
        // m_spinnerEditor has no field initializer, so a value stored during super construction is
        // not reset before this line.
        m_spinnerEditor.spinnerInit();
    }

    @Override
    public void initEditor(Activity activity, List<T> data)
    {
        super.initEditor(activity, data);
        m_data = data;
        // The adapter gets a copy, so later clear and add calls in setData never modify m_data.
        final List<T> range = new ArrayList<>(data);
        m_adapter = createDropDownAdapter(activity, range, m_spinnerEditor);

        // Selects the current value if there is one, otherwise the first row.
        final T currentValue = getValue();
        if (currentValue != null)
        {
            m_spinnerEditor.setSelectedItem(currentValue);
        }
        else
        {
            m_spinnerEditor.setSelection(0);
        }
    }

    public ButtonBaseSpinner.DropDownAdapter<T> createDropDownAdapter(Activity activity, List<T> range, ButtonBaseSpinner<T> spinner)
    {
        return new ButtonBaseSpinner.DropDownAdapter<>(activity, R.layout.order_entry_spinner_item_new, range, spinner);
    }

    /**
     * Moves focus to a hidden view before the dialog opens and again on each pick, then notifies
     * the outer item, refreshes its label and reapplies invalid decoration.
     */
    public class OrderParamButtonSpinner extends ButtonBaseSpinner<T>
    {
        public OrderParamButtonSpinner(InlineDropDownController controller)
        {
            super(controller);
        }

        @Override
        public void showDropDownDialog(Activity activity, View spinner)
        {
            requestFocusToHiddenView();
            super.showDropDownDialog(activity, spinner);
        }

        @Override
        public void onSpinnerSelected(T prev, T selection)
        {
            requestFocusToHiddenView();
            OrderParamItemDropDown.this.onSelected(prev, selection);
            updateLabel();
            applyRowLabelInvalidDecoration();
        }
    }

    public void onSelected(T prevSelection, T selection)
    {
        final OrderChangeCallback callback = callback();
        // Callbacks of the OrderChangeWithPrevValueCallback subtype also receive the previous
        // selection; others only receive the new one.
        if (callback instanceof OrderChangeWithPrevValueCallback)
        {
            ((OrderChangeWithPrevValueCallback) callback).onValueChanged(this, selection, prevSelection);
        }
        else
        {
            callback.onValueChanged(this, selection);
        }
        // In label mode, or when a valid pick is the only option, its text replaces the spinner;
        // for example, with one row X picked, the label shows getString(X) and the editor is
        // hidden.
        if (isLabel() || (isSingleValueControl() && isValidValue(selection)))
        {
            label().setText(getString(selection));
            applyEditorAndLabelVisibility(true);
        }
    }

    /**
     * Bridge between the spinner and this item: each method reads the outer item's state or
     * forwards to its methods.
     */
    public class InlineDropDownController extends OrderParamUiHolder.InlineControlController implements ButtonBaseSpinner.IButtonBaseSpinnerController<T>
    {
        @Override
        public View dropDownButton()
        {
            return editor();
        }

        @Override
        public ViewGroup outerContentView()
        {
            return acvProvider().contentView();
        }

        @Override
        public ArrayAdapter<T> adapter()
        {
            return m_adapter;
        }

        @Override
        public boolean changed()
        {
            return OrderParamItemDropDown.this.changed();
        }

        @Override
        public TextView spinnerLabel()
        {
            return m_spinnerLabel;
        }

        @Override
        public Activity context()
        {
            return acvProvider().getActivity();
        }

        @Override
        public Rect buttonExtendRect()
        {
            return BUTTON_EXTEND_RECT;
        }

        @Override
        public Rect labelExtendRect()
        {
            return LABEL_EXTEND_RECT;
        }

        @Override
        public String getDisplayString(T obj)
        {
            return OrderParamItemDropDown.this.getString(obj);
        }

        @Override
        public T createInvalid(String text)
        {
            return OrderParamItemDropDown.this.createInvalid(text);
        }

        @Override
        public void openIBotActivity()
        {
            OrderParamItemDropDown.this.openIBotActivity();
        }

        @Override
        public void openPresetEditor()
        {
            OrderParamItemDropDown.this.openPresetEditor();
        }

        @Override
        public String getOrderPresetName()
        {
            return OrderParamItemDropDown.this.getOrderPresetName();
        }

        @Override
        public void openDecisionMakerEditor()
        {
            OrderParamItemDropDown.this.openDecisionMakerEditor();
        }

        @Override
        public void switchOrderTypeDropDownMode(BaseOrderEntryDataHolder.OrderTypeDropDownMode newMode)
        {
            OrderParamItemDropDown.this.changeOrderTypeDropDownMode(newMode);
        }

        @Override
        public float getRowWidth(TextPaint textPaint, T item)
        {
            // Width is just the display string measured with the given paint; nothing else is
            // added to it here.
            return textPaint.measureText(getDisplayString(item));
        }

        public InlineDropDownController(OrderParamUiHolder holder)
        {
            super(holder);
        }
    }

    abstract public T createInvalid(String text);

    /**
     * Counts adapter rows, bot entry included, so an empty adapter also counts as single-valued: 0
     * or 1 rows give true, 2 give false.
     */
    public boolean isSingleValueControl()
    {
        final int count = m_adapter.getCount();
        return count <= 1;
    }

    public void changeOrderTypeDropDownMode(BaseOrderEntryDataHolder.OrderTypeDropDownMode newMode)
    {
        printMethodIsNotSupported("changeOrderTypeDropDownMode");
    }

    public final void printMethodIsNotSupported(String methodName)
    {
        // Logs "<method> isn't supported by <runtime class>", so the default hooks below return
        // without throwing.
        S.log(String.format("%s isn't supported by %s", methodName, getClass().getName()));
    }

    public List<T> data()
    {
        return m_data;
    }

    /**
     * Null by default; setData passes it to ArrayUtils.equals when comparing the new list with the
     * current one.
     */
    public Comparator<T> rangeComparator()
    {
        return null;
    }

    public void applyData(List<T> data)
    {
        // A null argument leaves m_data as it was.
        if (data != null)
        {
            m_data = data;
        }
    }

    public ICriteria<T> filter()
    {
        return m_filter;
    }

    public void filter(ICriteria<T> filter)
    {
        m_filter = filter;
    }

    public ArrayAdapter<T> adapter()
    {
        return m_adapter;
    }

    public ButtonBaseSpinner<T> spinnerEditor()
    {
        return m_spinnerEditor;
    }

    public void setData(final List<T> data)
    {
        // Skips all work only when no filter is set and the new list equals the current one; with
        // a filter set the adapter is always rebuilt.
        if (filter() == null && ArrayUtils.equals(data, data(), rangeComparator()))
        {
            return;
        }

        // The anonymous Runnable is run at once, on the calling thread.
        new Runnable()
        {
            @Override
            public void run()
            {
                applyData(data);

                // Remembered before the clear so the same item can be reselected after the
                // rebuild.
                final T prevSelectedItem = m_spinnerEditor.getSelectedItem();
                // Batches the adds below into the single notifyDataSetChanged at the end; in
                // ArrayAdapter that call also turns automatic notification back on.
                m_adapter.setNotifyOnChange(false);
                m_adapter.clear();
                // With no range, only the bot entry, if any, is shown, and the selection-reset
                // step is skipped.
                if (m_data == null || m_data.isEmpty())
                {
                    addBotSection();
                    applyRowLabelInvalidDecoration();
                    m_adapter.notifyDataSetChanged();
                    return;
                }
                boolean itemFound = false;
                for (final T obj : m_data)
                {
                    if (m_filter != null && !m_filter.accept(obj))
                    {
                        continue;
                    }

                    m_adapter.add(obj);

                    // Only the first item equal to the old selection updates the label, so
                    // duplicates in the range do not relabel twice.
                    if (!itemFound)
                    {
                        if (BaseUtils.equals(prevSelectedItem, obj))
                        {
                            setLabelValue(obj);
                            itemFound = true;
                        }
                    }
                }
                // Example: range [A,B,C] with a filter rejecting B. If C was selected, the adapter
                // is [A,C] and C is reselected at position 1. If B was selected, A at position 0
                // is chosen and onResetSelectedValue fires. If every item is filtered out,
                // m_lastSelectedItem becomes null.
                if (resetSelectedValueIfOutOfRange())
                {
                    if (itemFound && prevSelectedItem != null)
                    {
                        m_lastSelectedItem = prevSelectedItem;
                        setLabelValue(m_lastSelectedItem);
                        m_spinnerEditor.setSelection(m_adapter.getPosition(m_lastSelectedItem));
                    }
                    else if (m_adapter.getCount() > 0)
                    {
                        // The hook gets m_lastSelectedItem, which can differ from the spinner's
                        // previous selection.
                        final T prevItem = m_lastSelectedItem;
                        m_lastSelectedItem = m_adapter.getItem(0);
                        setLabelValue(m_lastSelectedItem);
                        m_spinnerEditor.setSelection(0);
                        onResetSelectedValue(prevItem, m_lastSelectedItem);
                    }
                    else
                    {
                        m_lastSelectedItem = null;
                    }
                }
                // Added after the reset, so the bot row always sits last and is never chosen as
                // the fallback first row.
                addBotSection();
                applyRowLabelInvalidDecoration();
                m_adapter.notifyDataSetChanged();
            }
        }.run();
    }

    public void onResetSelectedValue(final T prevItem, final T item)
    {
    }

    /**
     * Subclasses returning false keep an out-of-range selection both here in setData and in
     * setEditorValue.
     */
    public boolean resetSelectedValueIfOutOfRange()
    {
        return true;
    }

    public void createBotSection(T botData)
    {
        // Only the first bot value is kept; later calls do nothing until removeBotSection clears
        // it.
        if (m_bot == null)
        {
            m_bot = botData;
            addBotSection();
        }
    }

    public void removeBotSection()
    {
        // The adapter removal needs m_bot still set, so m_bot is cleared only afterwards.
        removeBotSectionFromAdapter();
        m_bot = null;
    }

    public final void removeBotSectionFromAdapter()
    {
        if (m_adapter != null)
        {
            m_adapter.remove(m_bot);
        }
    }

    public void addBotSection()
    {
        // The position check keeps a second copy out when this is called repeatedly, for example
        // from createBotSection and setData.
        if (m_bot != null && m_adapter.getPosition(m_bot) < 0)
        {
            m_adapter.add(m_bot);
        }
    }

    public boolean contains(T bot)
    {
        // Checks m_data, not the adapter, so filtered-out items count as contained and the bot
        // entry does not.
        return m_data.contains(bot);
    }

    @Override
    public void setValue(T value)
    {
        if (m_data == null) m_data = new ArrayList<>();
        // Example: range [A,B] and value C give setData([A,B,C]), so C is selectable before
        // super.setValue runs; a null value or one already in range leaves the data alone.
        if (injectValueIntoRange(value)) // The algorithm of set value:  (i) set the data  (ii) select the relevant item according to value
        {
            final List<T> range = new ArrayList<>(m_data);
            range.add(value);
            setData(range);
        }

        super.setValue(value);
        // Shows the label instead of the spinner in label mode, or when the value is the only
        // valid option.
        applyEditorAndLabelVisibility(isLabel() || (isValidValue(value) && isSingleValueControl()));

    }

    public boolean injectValueIntoRange(T value)
    {
        return value != null && !contains(value);
    }

    @Override
    public boolean isValidValue(T obj)
    {
        // Valid means present in the adapter, so items removed by the filter are invalid while the
        // bot entry is valid.
        return m_adapter.getPosition(obj) >= 0;
    }

    @Override
    public void setEditorValue(T value)
    {
        final int previousSelectedPosition = m_spinnerEditor.getSelectedItemPosition();
        m_lastSelectedItem = value;
        int pos = m_adapter.getPosition(value);
        // A null value is forced to position -1, whatever getPosition returned.
        if (value == null)
        {
            pos = -1;
        }
        // When the position is unchanged, or the value is out of range and resets are disabled,
        // the item is set directly and the label refreshed instead of moving the selection.
        if (pos == previousSelectedPosition || (pos == -1 && !resetSelectedValueIfOutOfRange()))
        {
            m_spinnerEditor.setSelectedItem(m_lastSelectedItem);
            m_spinnerEditor.updateLabel();
        }
        else
        {
            m_spinnerEditor.setSelection(pos);
        }

        applyRowLabelInvalidDecoration();
    }

    @Override
    public T getValue()
    {
        final T selected = m_spinnerEditor.getSelectedItem();
        final T current = currentValue();
        // In label mode with no selected row, falls back to currentValue(), so label-only items
        // still report a value.
        return isLabel() && selected == null ? current : selected;
    }

    @Override
    public void invalidate()
    {
        super.invalidate();
        m_adapter.notifyDataSetChanged();
        // Switches the spinner label's font according to the changed() state.
        BaseUIUtil.applyFontIfChanged(m_spinnerLabel, changed());
    }

    @Override
    public void processLabel()
    {
        super.processLabel();
        // Shows the label in label mode, when disabled, or when the value is the single valid
        // option.
        applyEditorAndLabelVisibility(isLabel() || (!isEnabled()) || (isValidValue(getValue()) && isSingleValueControl()));
    }

    @Override
    public void setEnabled(boolean bEnabled)
    {
        super.setEnabled(bEnabled);
        applyEditorAndLabelVisibility(isLabel() || (!isEnabled()) || !bEnabled || (isValidValue(getValue()) && isSingleValueControl()));
    }

    /**
     * True hides the editor and shows the label, and the spinner label follows the editor; the
     * null checks cover calls made before the spinner or the spinner label exist.
     */
    public void applyEditorAndLabelVisibility(final boolean isLabel)
    {
        editor().setVisibility(isLabel ? View.GONE : View.VISIBLE);
        label().setVisibility(isLabel ? View.VISIBLE : View.GONE);

        if (m_spinnerEditor != null)
        {
            m_spinnerEditor.applyVisibility(isLabel);
        }

        if (m_spinnerLabel != null)
        {
            BaseUIUtil.visibleOrGone(!isLabel, m_spinnerLabel);
        }
    }

    @Override
    public void setContainerVisible(boolean visible)
    {
        super.setContainerVisible(visible);
        // Configures the composite delegate only when the container becomes visible; hiding does
        // nothing extra.
        if (visible)
        {
            configureCompositeDelegateIfNeeded();
        }
    }

    @Override
    public void checkVisibility()
    {
        super.checkVisibility();
        configureCompositeDelegateIfNeeded();
    }

    public void configureCompositeDelegateIfNeeded()
    {
        m_spinnerEditor.configureCompositeDelegateIfNeeded();
    }

    public void resetSpinnerEditor()
    {
        // Same rule as initEditor: select the current value if any, else row 0.
        if (getValue() != null)
        {
            m_spinnerEditor.setSelectedItem(getValue());
        }
        else
        {
            m_spinnerEditor.setSelection(0);
        }
    }

    public void openIBotActivity()
    {
        printMethodIsNotSupported("openIBotActivity");
    }

    public void openPresetEditor()
    {
        printMethodIsNotSupported("openPresetEditor");
    }

    public String getOrderPresetName()
    {
        printMethodIsNotSupported("getOrderPresetName");
        // Returns an empty string, not null, after logging.
        return "";
    }

    public void openDecisionMakerEditor()
    {
        printMethodIsNotSupported("openDecisionMakerEditor");
    }

    @Override public String unsupportedPresetMessage()
    {
        // Each step is null-checked; the rules' preset error message is used when
        // BaseUtils.isNotNull accepts it, otherwise the inherited message.
        OrderRulesResponse orderRulesResponse = orderRules();
        OrderPresets orderPresets = orderRulesResponse != null ? orderRulesResponse.orderPresets() : null;
        String errorMessage = orderPresets != null ? orderPresets.errorMessage() : null;

        return BaseUtils.isNotNull(errorMessage) ? errorMessage : super.unsupportedPresetMessage();
    }
}
