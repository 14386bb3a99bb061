/*
 * Drives an order-entry field that shows the selected value in a label and lets the user change it
 * through a single-choice dialog built from an adapter. The controller supplies the adapter,
 * label, display strings and row widths. The spinner keeps the selected item, refreshes the label
 * each time it changes, and calls onSpinnerSelected only when a click picks a different item. The
 * dialog is sized from the widest row and placed to the left of the drop-down button again after
 * each layout change. DropDownAdapter renders rows with the controller's display strings,
 * highlights the selected row, and maps rows to DropDownRowType view types.
 */
package com.lannelor.shared.activity.orders;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.CompositeTouchDelegate;
import com.lannelor.shared.util.FAQUtils;
import com.connection.util.BaseUtils;

import java.util.List;

public abstract class ButtonBaseSpinner<T> extends InlineControl {

  public interface IButtonBaseSpinnerController<T> extends IInlineControlController {
    T createInvalid(String disp);

    String getDisplayString(T item);

    float getRowWidth(TextPaint tp, T item);

    ArrayAdapter<T> adapter();

    ViewGroup outerContentView();

    TextView spinnerLabel();

    Rect labelExtendRect();

    String getOrderPresetName();

    void openPresetEditor();

    void openDecisionMakerEditor();

    void openIBotActivity();

    void switchOrderTypeDropDownMode(BaseOrderEntryDataHolder.OrderTypeDropDownMode dropDownMode);

    boolean changed();
  }

  /**
   * Source of the adapter, views and strings; the spinner keeps no adapter of its own.
   */
  public final IButtonBaseSpinnerController<T> m_controller;

  /**
   * Sized to the label text, and used only to measure row widths in calcWindowWidthText.
   */
  public final TextPaint m_textPaint = new TextPaint();

  /**
   * Can hold a placeholder from createInvalid when setSelection receives an out-of-range position.
   */
  public T m_selectedItem;

  public ButtonBaseSpinner(IButtonBaseSpinnerController<T> controller) {
    super(controller);
    m_controller = controller;
    m_textPaint.setTextSize(L.getDimension(R.dimen.order_entry_label_value_text_size));
  }

  public TextPaint textPaint() {
    return m_textPaint;
  }

  public ArrayAdapter<T> adapter() {
    return m_controller.adapter();
  }

  public void spinnerInit() {
    TextView spinnerLabel = m_controller.spinnerLabel();
    // Click handling and the label are set up only when the controller provides a label view.
    if (spinnerLabel != null) {
      registerForClick(spinnerLabel);
      updateLabel();
    }
  }

  public void configureDialogBuilder(AlertDialog.Builder builder) {
    ArrayAdapter<T> adapter = adapter();
    // The checked row is the adapter position of the selected item. ArrayAdapter.getPosition
    // returns -1 for an item not in the list, such as a placeholder, so no row is checked then.
    builder.setSingleChoiceItems(adapter, adapter.getPosition(m_selectedItem), m_spinnerListener);
  }

  @Override
  public void onSpinnerClick(int selectedItemIndex) {
    T prvVal = getSelectedItem();
    T newVal = adapter().getItem(selectedItemIndex);
    // The selection changes before the callback runs. The callback fires only when
    // BaseUtils.equals finds the old and new items different. After that, the label font reflects
    // controller.changed().
    setSelectedItem(newVal);
    if (!BaseUtils.equals(prvVal, newVal))
      onSpinnerSelected(prvVal, newVal);
    BaseUIUtil.applyFontIfChanged(m_controller.spinnerLabel(), m_controller.changed());
  }

  public void setSelection(int position) {
    ArrayAdapter<T> adpt = adapter();
    // Example: with 3 items, position 0 to 2 selects that item, while 3 or -1 selects
    // createInvalid(" ").
    m_selectedItem = position >= 0 && position < adpt.getCount() ? adpt.getItem(position) : m_controller.createInvalid(" ");
    updateLabel();
  }

  public abstract void onSpinnerSelected(T prvVal, T newVal);

  public int getSelectedItemPosition() {
    return adapter().getPosition(m_selectedItem);
  }

  public void setSelectedItem(T object) {
    m_selectedItem = object;
    updateLabel();
  }

  public void updateLabel() {
    TextView labelView = m_controller.spinnerLabel();
    if (labelView != null)
      labelView.setText(m_controller.getDisplayString(m_selectedItem));
  }

  @Override
  public void applyVisibility(boolean inProgress) {
    View labelView = m_controller.spinnerLabel();
    if (labelView != null) {
      // While in progress the label is hidden and its click listener removed; when progress ends
      // it is shown and registered again.
      labelView.setVisibility(inProgress ? View.GONE : View.VISIBLE);
      if (inProgress)
        labelView.setOnClickListener(null);
      else registerForClick(labelView);
    }

    super.applyVisibility(inProgress);
  }

  /**
   * Width is 1.2 times the widest row plus four left gaps, with DROP_DOWN_ITEM_MIN_WIDTH as the
   * floor. Example: a widest row of 100px and a gap of 10px give 120 + 40 = 160.
   */
  public int calcWindowWidthText() {
    ArrayAdapter<T> adapter = adapter();
    float maxLen = 0;
    int nRows = adapter.getCount();
    for (int i = 0; i < nRows; i++) {
      // A DropDownAdapter measures its own rows, and non-normal rows count as zero. Any other
      // adapter is measured by the controller.
      float valInPx = adapter instanceof DropDownAdapter ? ((DropDownAdapter) adapter).getRowWidth(m_textPaint, i) : m_controller.getRowWidth(m_textPaint, adapter.getItem(i));
      maxLen = Math.max(maxLen, valInPx);
    }
    int f = (int) ((1.2 * maxLen) + (4 * L.getDimensionPixels(R.dimen.order_entry_drop_down_item_left_gap)));
    return Math.max(f, OrderParamItemDropDown.DROP_DOWN_ITEM_MIN_WIDTH);
  }

  @Override
  public CompositeTouchDelegate configureCompositeDelegateIfNeeded() {
    CompositeTouchDelegate result = super.configureCompositeDelegateIfNeeded();
    // The label's extended touch area is added only when the parent built a delegate and the
    // controller provides both a label and a rect.
    if (result != null) {
      TextView labelView = m_controller.spinnerLabel();
      if (labelView != null) {
        Rect labelDelegate = m_controller.labelExtendRect();
        if (labelDelegate != null)
          result.addDelegate(labelView, labelDelegate);
      }
    }
    return result;
  }

  @Override
  public void showDropDownDialog(Activity activity, View dropDownBtn) {
    AlertDialog.Builder builder = BaseUIUtil.createDialogBuilder(dropDownBtn.getContext());
    builder.setCancelable(true);
    configureDialogBuilder(builder);
    AlertDialog dialog = builder.create();
    dialog.setCanceledOnTouchOutside(true);
    dialog.show();
    ListView listView = dialog.getListView();
    // Strips the list's padding, fading edges and divider so rows sit flush in the dialog.
    listView.setPadding(0, 0, 0, 0);
    listView.setFadingEdgeLength(0);
    listView.setDivider(null);
    View.OnTouchListener outSideTouchListener = new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // view only list: any touch dismisses the dialog
        dismissDialog();
        // Returning false leaves the touch unconsumed after the dismissal.
        return false;
      }
    };

    View listParent = (View) listView.getParent();
    ColorDrawable cd = new ColorDrawable(L.getColor(android.R.color.transparent));
    // A transparent background on the list parent removes the default dialog frame.
    listParent.setBackgroundDrawable(cd);
    final Window window = dialog.getWindow();

    View topDecor = window.getDecorView();
    topDecor.setOnTouchListener(outSideTouchListener);
    // Repositions after each layout change because the dialog's size is only final after it has
    // been laid out.
    topDecor.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
        BaseUIUtil.positionDialogLeftOfAnchor(window, dropDownButton(), calcWindowWidthText(),
            m_controller.outerContentView(), OrderParamItemDropDown.DIALOG_X_GAP));

    BaseUIUtil.positionDialogLeftOfAnchor(window, dropDownButton(), calcWindowWidthText(),
        m_controller.outerContentView(), OrderParamItemDropDown.DIALOG_X_GAP);
    // Recorded so that dismissDialog and changeOrderTypeDropDownMode can reach the open dialog.
    setDisplayingDialog(dialog);
  }

  public IButtonBaseSpinnerController<T> controller()
  {
    return m_controller;
  }

  public T getSelectedItem() {
    return m_selectedItem;
  }

  public static class DropDownAdapter<T> extends ArrayAdapter<T> {
    public final ButtonBaseSpinner<T> m_spinnerEditor;

    public DropDownAdapter(Context context, int resource, List<T> objects, ButtonBaseSpinner<T> spinnerEditor) {
      this(context, resource, 0, objects, spinnerEditor);
    }

    public DropDownAdapter(Context context, int resource, int textViewResourceId, List<T> objects, ButtonBaseSpinner<T> spinnerEditor) {
      super(context, resource, textViewResourceId, objects);
      m_spinnerEditor = spinnerEditor;
      m_layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      T item = getItem(position);
      String disp = m_spinnerEditor.m_controller.getDisplayString(item);
      // super.getView inflates or reuses the row. Its text is replaced with the controller's
      // display string only when the row is a TextView.
      View out = super.getView(position, convertView, parent);
      if (out instanceof TextView) {
        TextView txtV = (TextView) out;
        txtV.setText(disp);
      }
      paintSelection(position, out, true);
      return out;
    }

    public final LayoutInflater m_layoutInflater;

    /**
     * The selected row turns semi-transparent gray. Other rows are reset to transparent only when
     * full is true, so a partial repaint leaves their backgrounds unchanged.
     */
    public void paintSelection(int position, View out, boolean full) {
      if (position == m_spinnerEditor.getSelectedItemPosition())
        out.setBackgroundColor(L.getColor(R.color.semi_transparent_gray));

      else if (full)
        out.setBackgroundColor(L.getColor(android.R.color.transparent));
    }

    @Override
    public int getItemViewType(int position) {
      // The view type comes from the row's display string, so special rows never reuse a normal
      // row's view. getViewTypeCount covers every DropDownRowType value.
      DropDownRowType rowType = DropDownRowType.getByDisplayName(m_spinnerEditor.m_controller.getDisplayString(getItem(position)));
      return rowType.id();
    }

    @Override
    public int getViewTypeCount() {
      return DropDownRowType.values().length;
    }

    public String displayString(int position) {
      // Non-normal rows return an empty string, so they add no width to the dialog.
      return getItemViewType(position) == DropDownRowType.NORMAL.id() ? m_spinnerEditor.m_controller.getDisplayString(getItem(position)) : "";
    }

    public float getRowWidth(TextPaint tp, int position) {
      String disp = displayString(position);
      return tp.measureText(disp);
    }

    public LayoutInflater layoutInflater() {
      return m_layoutInflater;
    }

    public ButtonBaseSpinner<T> spinnerEditor() {
      return m_spinnerEditor;
    }
  }

  public void openIBotActivity() {
    m_controller.openIBotActivity();
  }

  public void openPresetEditor() {
    m_controller.openPresetEditor();
  }

  public String getOrderPresetName() {
    return m_controller.getOrderPresetName();
  }

  public void openDecisionMakerEditor() {
    m_controller.openDecisionMakerEditor();
  }

  public void changeOrderTypeDropDownMode(BaseOrderEntryDataHolder.OrderTypeDropDownMode dropDownMode) {
    // After the mode changes, an open dialog is placed again because its widest row may be
    // different.
    m_controller.switchOrderTypeDropDownMode(dropDownMode);
    Dialog displayingDialog = displayingDialog();
    if (displayingDialog != null)
      BaseUIUtil.positionDialogLeftOfAnchor(displayingDialog.getWindow(), dropDownButton(), calcWindowWidthText(),
          m_controller.outerContentView(), OrderParamItemDropDown.DIALOG_X_GAP);
  }

  public void openIbalgoLearnMore() {
    FAQUtils.openFaq("mobile_order_types", R.string.ORDER_TYPES);
  }
}
