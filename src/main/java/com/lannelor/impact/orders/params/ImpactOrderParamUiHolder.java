/*
 * Binds an order parameter item to the views in its row: an editor, a label, optional plus/minus
 * stepper buttons, and valid or invalid container backgrounds. Stepper touches and accessibility
 * clicks go through PlusMinusButtonListener, which calls back onUpDown to apply an increment and
 * notify the action provider. Typed text reaches the parameter through ManagedTextWatcher only
 * while it is listening. Programmatic writes go through setEditorValueSilently, which turns
 * listening off around the write so the new text is not reapplied as user input. The action
 * provider is set after construction and must be present before focus, stepper or processLabel
 * code runs, because those paths dereference it.
 */
package com.lannelor.impact.orders.params;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.orders.OrderParamUiHolder;
import com.lannelor.shared.activity.orders.OrderParamUiResParams;
import com.lannelor.shared.activity.orders.PlusMinusButtonListener;
import com.lannelor.shared.activity.orders.oe2.IOe2OrderEditActionProvider;
import com.lannelor.shared.activity.orders.oe2.Oe2EditorType;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.TextWatcherAdapter;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

public class ImpactOrderParamUiHolder extends OrderParamUiHolder implements PlusMinusButtonListener.IPlusMinusCallback {

   public final Oe2EditorType m_editorType;
   public IOe2OrderEditActionProvider m_orderActionProvider;
   public final View m_minusButton;
   public final View m_plusButton;
   public final PlusMinusButtonListener m_plusListener;
   public final PlusMinusButtonListener m_minusListener;
   public final ManagedTextWatcher m_editorListener;
   public final Drawable m_validBgDrawable;
   public final Drawable m_invalidBgDrawable;
   public final View m_plusMinusContainer;
   public final View m_editorContainer;

   @Override
   public ImpactBaseOrderParamItem orderParam() {
      return (ImpactBaseOrderParamItem) super.orderParam();
   }

   public ImpactOrderParamUiHolder(Oe2EditorType editorType, ImpactBaseOrderParamItem orderParam, OrderParamUiResParams res) {
      super(orderParam, res);
      m_editorType = editorType;
      View container = container();
      // Buttons are looked up only when the resource params supply an id, and each listener exists
      // only if its button was found, so a row without steppers has null buttons and null
      // listeners.
      m_minusButton = !BaseUtils.isNull(res.minusBtnResId()) ? container.findViewById(res.minusBtnResId()) : null;
      m_plusButton = !BaseUtils.isNull(res.plusBtnResId()) ? container.findViewById(res.plusBtnResId()) : null;
      m_plusListener = m_plusButton != null ? new PlusMinusButtonListener(true, this) : null;
      m_minusListener = m_minusButton != null ? new PlusMinusButtonListener(false, this) : null;
      // The watcher exists only when there is an editor view, and it starts in the non-listening
      // state.
      m_editorListener = editor() != null ? new ManagedTextWatcher(orderParam) : null;
      // The two backgrounds are created once and swapped by setContainerBackground according to
      // the row's validity.
      m_validBgDrawable = AppCompatResources.getDrawable(res.activity(), R.drawable.impact_order_edit_row_background);
      m_invalidBgDrawable = new ColorDrawable(L.getColor(R.color.order_entry_invalid_row_background));
      m_plusMinusContainer = container.findViewById(R.id.impact_plus_minus_container);
      m_editorContainer = container.findViewById(R.id.impact_editor_component_container);

      // When the hidden focus requester gains focus, it hands focus on through forwardFocus, which
      // does nothing here unless overridden.
      View requester = hiddenFocusRequester();
      if (requester != null) {
         requester.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
               forwardFocus();
            }
         });
      }
   }

   public void stopEditorListening() {
      if (m_editorListener != null) {
         m_editorListener.stopListen();
      }
   }

   public void continueEditorListening() {
      if (m_editorListener != null) {
         m_editorListener.continueListen();
      }
   }

   public void forwardFocus() {
      // no default implementation
   }

   @Override
   public RowLabelWrapper createRowLabelWrapper(TextView label) {
      return new ImpactRowLabelWrapper(label);
   }

   @SuppressLint("ClickableViewAccessibility")
   @Override
   public void init() {
      super.init();

      if (m_plusButton != null) {
         // Presses arrive as touch events. The accessibility click action is replaced so that
         // assistive-technology clicks, which produce no touches, still run the same listener's
         // onClick.
         m_plusButton.setOnTouchListener(m_plusListener);

         ViewCompat.replaceAccessibilityAction(m_plusButton,
                  AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK,
                  null,
                  (view, arguments) -> {
                     m_plusListener.onClick();
                     return true;
                  });
      }
      if (m_minusButton != null) {
         m_minusButton.setOnTouchListener(m_minusListener);

         ViewCompat.replaceAccessibilityAction(m_minusButton,
                  AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK,
                  null,
                  (view, arguments) -> {
                     m_minusListener.onClick();
                     return true;
                  });
      }

      if (editor() instanceof EditText) {
         EditText editText = (EditText) editor();
         // The soft keyboard is suppressed because gaining focus opens the provider's parameter
         // editor dialog. The editor is first reset silently to the committed value so selectAll
         // covers the whole text, and losing focus restores that committed value over any partial
         // text.
         editText.setShowSoftInputOnFocus(false);
         editText.setSelectAllOnFocus(true);
         editText.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
               setEditorValueSilently(orderParam().getValue());
               editText.selectAll();
               orderActionProvider().showOrderParameterEditorDialogIfNotShown(editorType());
            } else {
               setEditorValueSilently(orderParam().getValue());
            }
         });
         // The watcher stays attached for the editor's lifetime; whether typed text is applied
         // depends only on its listen flag.
         editText.addTextChangedListener(editorListener());
      }
   }

   /**
    * Listening is always switched on afterwards, even if it was off before the call. Until the
    * first call, typed text is ignored, because the watcher starts non-listening.
    */
   public void setEditorValueSilently(Object value) {
      stopEditorListening();
      orderParam().setEditorValue(value);
      continueEditorListening();
   }

   @Override
   public void processLabel(boolean isRegular, boolean isEnabled) {
      super.processLabel(isRegular, isEnabled);

      if (m_plusButton != null) {
         BaseUIUtil.visibleOrGone(m_plusButton, !isRegular);
      }

      if (m_minusButton != null) {
         BaseUIUtil.visibleOrGone(m_minusButton, !isRegular);
      }

      View dropDownControl = dropDownControl();
      if (dropDownControl != null) {
         BaseUIUtil.visibleOrGone(dropDownControl, !isRegular);
      }

      if (m_plusMinusContainer != null) {
         BaseUIUtil.visibleOrGone(m_plusMinusContainer, !isRegular && !forceHideStepperControls());
      }

      if (m_editorContainer != null) {
         BaseUIUtil.visibleOrGone(m_editorContainer, !isRegular);
      }

      TextView label = label();
      if (label != null) {
         label.setEnabled(orderActionProvider().isOrderStatusMode() || !isRegular);
      }
   }

   /**
    * Overridable hook; returning true keeps the plus-minus container hidden even outside regular
    * mode.
    */
   public boolean forceHideStepperControls() {
      return false;
   }

   public void setSelected(boolean selected) {
      container().setSelected(selected);
      rowLabel().setSelected(selected);
   }

   @Override
   public void setContainerBackground(boolean valid, View container) {
      container.setBackground(valid ? m_validBgDrawable : m_invalidBgDrawable);
   }

   public IOe2OrderEditActionProvider orderActionProvider() {
      return m_orderActionProvider;
   }

   public void orderActionProvider(IOe2OrderEditActionProvider orderActionProvider) {
      m_orderActionProvider = orderActionProvider;
   }

   @Override
   public void onUpDown(boolean isUp) {
      // The increment is applied to the parameter first, so the provider is notified with this
      // row's editor type only after the value has changed.
      orderParam().applyIncrement(isUp);
      orderActionProvider().valueChangeByField(editorType());
   }

   @Override
   public void destroy() {
      // Only listeners that were created are destroyed, matching the rows that have stepper
      // buttons.
      if (m_minusListener != null) {
         m_minusListener.syncedDestroy();
      }
      if (m_plusListener != null) {
         m_plusListener.syncedDestroy();
      }
   }

   public Oe2EditorType editorType() {
      return m_editorType;
   }

   public void updateEditor(String value) {
      // The editor is cast to EditText, so this throws for any other non-null editor view type.
      // The label receives the same text.
      EditText editor = (EditText) editor();
      if (editor != null) {
         editor.setText(value);
      }

      TextView label = label();
      if (label != null) {
         label.setText(value);
      }
   }

   public ManagedTextWatcher editorListener() {
      return m_editorListener;
   }

   public void changeCashQuantityMode(final boolean isCashQuantityMode) {
      // The buttons and the editor container are used without null checks, so this must only be
      // called on rows that have all three.
      m_minusButton.setContentDescription(L.getString(isCashQuantityMode ? R.string.DECREMENT_AMOUNT : R.string.DECREMENT_QUANTITY));
      m_plusButton.setContentDescription(L.getString(isCashQuantityMode ? R.string.INCREMENT_AMOUNT : R.string.INCREMENT_QUANTITY));
      // In cash mode, the quantity-mode string is passed as the first argument and the cash-mode
      // string as the second; outside cash mode the two are swapped.
      m_editorContainer.announceForAccessibility(L.getString(
               R.string.ACCESSIBILITY_QUANTITY_CASH_MODE_CHANGED,
               L.getString(isCashQuantityMode ? R.string.ACCESSIBILITY_QUANTITY_MODE : R.string.ACCESSIBILITY_CASH_MODE),
               L.getString(!isCashQuantityMode ? R.string.ACCESSIBILITY_QUANTITY_MODE : R.string.ACCESSIBILITY_CASH_MODE)
      ));
   }


   /**
    * Converts each text change with getObject and passes the result to applyUserInputValueOnly,
    * but only while m_listen is true. The owning holder toggles that flag around programmatic
    * writes.
    */
   public static class ManagedTextWatcher extends TextWatcherAdapter {

      public boolean m_listen;
      public ImpactBaseOrderParamItem m_orderParamItem;

      public ManagedTextWatcher(ImpactBaseOrderParamItem orderParamItem) {
         m_listen = false;
         m_orderParamItem = orderParamItem;
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
         if (m_listen) {
            Object newVal = m_orderParamItem.getObject(s.toString());
            m_orderParamItem.applyUserInputValueOnly(newVal);
         }
      }

      public void continueListen() {
         m_listen = true;
      }

      public void stopListen() {
         m_listen = false;
      }

   }

   /**
    * Colors the label with the impact_negative_100 color when highlighted, and otherwise with the
    * oe2_param_label_color state list, which can vary with view state.
    */
   public class ImpactRowLabelWrapper extends RowLabelWrapper {

      public final ColorStateList m_highLightColor;
      public final ColorStateList m_defaultColor;

      public ImpactRowLabelWrapper(TextView label) {
         super(label);
         m_highLightColor = ColorStateList.valueOf(ContextCompat.getColor(label.getContext(), R.color.impact_negative_100));
         m_defaultColor = AppCompatResources.getColorStateList(label.getContext(), R.color.oe2_param_label_color);
      }

      @Override
      public void setTextColor(TextView label, boolean isHighlight) {
         label.setTextColor(isHighlight ? m_highLightColor : m_defaultColor);
      }
   }
}
