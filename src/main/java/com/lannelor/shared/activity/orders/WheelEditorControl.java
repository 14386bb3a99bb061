/*
 * Abstract inline control that edits one value through a text editor with minus and plus buttons,
 * and hands every view lookup and value operation to an IInlineWheelController. After
 * construction, initWheel must be called to attach the button touch listeners, the accessibility
 * click actions and the editor listeners. Each step or dropdown first pushes the editor's pending
 * text to the controller through applyValue, so it starts from what the user typed. Focus gain
 * loads the controller's current value into the editor; focus loss commits the text and may hide
 * the keyboard, governed by a one-shot flag.
 */
package com.lannelor.shared.activity.orders;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;

import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.lannelor.shared.ui.component.EnhancedEditText;
import com.lannelor.shared.util.BaseUIUtil;

public abstract class WheelEditorControl extends InlineControl implements PlusMinusButtonListener.IPlusMinusCallback {

  public final IInlineWheelController m_controller;

  /**
   * Each listener gets a direction flag, false here and true for plus, and this control as its
   * callback; dismissDialog destroys both.
   */
  public final PlusMinusButtonListener m_minusListener = new PlusMinusButtonListener(false, this);
  public final PlusMinusButtonListener m_plusListener  = new PlusMinusButtonListener(true, this);

  public final TextEditorListener m_editorCallBack = new TextEditorListener();

  public interface IInlineWheelController extends IInlineControlController {
    View minusButton();

    View plusButton();

    EditText inlineTextEditor();
    View     hiddenFocusRequester();

    void commitText(String text);

    void applyInvalidDecorationIfNeeded();
    void applyValue(String text);
    void setValueInEditor(String value);   // this is invoked when entering the control

    String currentValue();

    void applyIncrement(boolean goingUpOnItsCurrentValue);
  }

  public WheelEditorControl(IInlineWheelController controller) {
    super(controller);
    m_controller = controller;
  }

  public void initWheel() {
    final View minusButton = m_controller.minusButton();
    if (minusButton != null) {
      minusButton.setOnTouchListener(m_minusListener);
      // Replacing the click action lets accessibility services step the value once through
      // onUpDown, since the touch listener only reacts to touch events; returning true marks the
      // action handled.
      ViewCompat.replaceAccessibilityAction(minusButton, AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK, null, (host, arguments) -> {
        onUpDown(false);
        return true;
      });
    }

    final View plusButton = m_controller.plusButton();
    if (plusButton != null) {
      plusButton.setOnTouchListener(m_plusListener);
      ViewCompat.replaceAccessibilityAction(plusButton, AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK, null, (host, arguments) -> {
        onUpDown(true);
        return true;
      });
    }

    final EditText editor = m_controller.inlineTextEditor();
    if (editor != null) {
      editor.setSelectAllOnFocus(true);

      BaseUIUtil.configureTextEditor(editor, m_editorCallBack, editor.getId(), m_controller.hiddenFocusRequester());

      // Set after the shared configuration so this listener is the one in effect, because a view
      // holds a single focus change listener.
      editor.setOnFocusChangeListener(m_editorCallBack);

    }

  }

  @Override public void onSpinnerClick(int pos) {
    // do nothing in this context
  }

  @Override public void showDropDownDialog(final Activity parent, final View parentView) {

    final EditText editor = m_controller.inlineTextEditor();

    if (editor != null) {
      m_editorCallBack.applyChange(editor); //<- apply the pending editor change before showing the dialog
    }

    // Opens only when no dialog is already showing, so repeated taps don't stack dialogs.
    if (displayingDialog() == null) {
      showWheelDropDownDialog(parent, parentView);
    }

  }

  public abstract void showWheelDropDownDialog(final Activity parent, final View parentView);

  /**
   * Applying the typed text first makes the increment start from it: typing 12 and then pressing
   * plus steps from 12, not from the previous value.
   */
  @Override public void onUpDown(boolean up) {
    final EditText editor = m_controller.inlineTextEditor();
    m_editorCallBack.applyChange(editor);
    m_controller.applyIncrement(up);
  }

  public class TextEditorListener implements BaseUIUtil.TextEditorCommitCallBack, View.OnFocusChangeListener {

    public final Handler m_handler = new Handler();
    @Override public void commitText(EditText editor) {
      m_controller.commitText(editor.getText().toString());
    }

    public final void applyChange(EditText editText) {
      m_controller.applyValue(editText.getText().toString());
    }

    @Override public void onFocusChange(final View v, boolean gainFocus) {
      final EditText editor = (EditText) v;

      if (gainFocus) {
        String value = m_controller.currentValue();
        m_controller.setValueInEditor(value);
        editor.selectAll();
      } else {
        if (m_hideKeyboardOnFocusLoss) {
          m_handler.post(new Runnable() { // post so that other stuff can happen first
            @Override public void run() {
              final Activity context = m_controller.context();
              if (context != null) {
                final View view = context.getCurrentFocus();
                if (!(view instanceof EnhancedEditText)) { // keep the keyboard if focus moved to another editor
                  BaseUIUtil.hideVK(m_controller.container().getContext(), editor.getWindowToken());
                }
              }
            }
          });
        }
        m_hideKeyboardOnFocusLoss = true; // always reset to default
        // The commit comes before the invalid decoration so the decoration is judged against the
        // committed text.
        commitText(editor);
        m_controller.applyInvalidDecorationIfNeeded();
      }
    }
  }

  @Override public void dismissDialog() {
    super.dismissDialog();
    m_minusListener.syncedDestroy();
    m_plusListener.syncedDestroy();
  }

  /**
   * One-shot flag: doNotHideKeyboardOnNextFocusLoss clears it, and the next focus loss reads it
   * and sets it back to true.
   */
  public boolean m_hideKeyboardOnFocusLoss = true;
  public void doNotHideKeyboardOnNextFocusLoss() {
    m_hideKeyboardOnFocusLoss = false;
  }
}
