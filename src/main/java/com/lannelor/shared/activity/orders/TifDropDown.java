/*
 * Drives the time-in-force drop-down of an order form: update() resolves the TIF carried in order
 * data against the drop-down's range or the order rules, and it also keeps two tri-state flags,
 * outside regular trading hours and use of the price-management algo. The flags are shown as icons
 * beside the label and as switch rows inside the list. The switch rows are placeholder TimeInForce
 * entries that are added to or removed from the adapter according to overridable hooks, which
 * return false or null in this class. Selecting a TIF re-checks those rows, and updateLabel
 * repaints the label, the icons and the PAX info link. Toggling a switch goes through
 * TifButtonSpinner, which marks the change as user-made, stores the flag and notifies the order
 * callback.
 */
package com.lannelor.shared.activity.orders;

import android.app.Activity;
import android.content.res.Resources;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.lannelor.shared.R;
import com.lannelor.shared.activity.base.StatefullSubscription;
import com.lannelor.shared.app.ILoginSubscription;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.FAQUtils;
import com.lannelor.shared.util.LinksUtils;
import com.connection.util.BaseUtils;

import java.util.ArrayList;
import java.util.List;

import orders.AbstractOrderData;
import orders.OrderRulesResponse;
import orders.TimeInForce;
import orders.TimeInForceToken;

import utils.S;

public abstract class TifDropDown extends OrderParamItemDropDown<TimeInForce> {

    /**
     * A placeholder, not an orderable TIF: updateExtraControlVisibility adds it to the adapter or
     * removes it to show or hide the outside-RTH switch row. Whether getPosition finds it in the
     * adapter is how the code tells whether the row is shown now.
     */
    public TimeInForce OUTSIDE_RTH_FAKE_TIF = new TimeInForce(TimeInForceToken.ORTH.key(), 98);
    public TimeInForce USE_ALGO_FAKE_TIF = new TimeInForce(TimeInForceToken.USE_ALGO.key(), 99);

    public View m_orthOnIcon;
    public View m_useAlgoOnIcon;
    public View m_tifInfoLink;

    /**
     * Tri-state: null means the data gave no value. The getters read null as false, but the label
     * icons stay hidden while a flag is null.
     */
    public Boolean m_outsideRTH;
    public Boolean m_usePriceManagementAlgo;

    /**
     * Used only in the error text logged when update cannot recognise a status record's TIF.
     */
    public final String m_debugInfo;

    public TifDropDown(IActivityAndContentViewProvider viewProvider, ArrayList<TimeInForce> values,
                       View container, int spinnerId, int labelTextId, int rowLabelTextId,
                       OrderChangeCallback callback, String debugInfo) {
        super(viewProvider, values, container, spinnerId, labelTextId, rowLabelTextId, callback);
        m_debugInfo = debugInfo;
    }

    /**
     * Uses the standard TIF spinner, value label and row label view ids.
     */
    public TifDropDown(IActivityAndContentViewProvider viewProvider, ArrayList<TimeInForce> values,
                       View container, OrderChangeCallback callback, String debugInfo) {
        this(viewProvider, values, container, R.id.SpinnerTIF, R.id.TextViewTIFValue, R.id.SpinnerTifLabel, callback, debugInfo);
    }

    @Override
    public void init() {
        // Any of these may be null if the layout lacks the view; the icon and link code checks for
        // null before using them.
        m_orthOnIcon = container().findViewById(R.id.OrthOn);
        m_useAlgoOnIcon = container().findViewById(R.id.UseAlgoOn);
        m_tifInfoLink = container().findViewById(R.id.tif_info_link);
    }

    public boolean getOutsideRTH() {
        return S.safeUnbox(m_outsideRTH, false);
    }

    public boolean getUsePriceManagementAlgo() {
        return S.safeUnbox(m_usePriceManagementAlgo, false);
    }

    /**
     * Visibility hooks: returning false keeps the switch row out of the adapter and keeps the
     * matching label icon hidden.
     */
    public boolean getORTHVisibility() {
        return false;
    }

    public boolean getUseAlgoVisibility() {
        return false;
    }

    /**
     * Label-only hooks: when true, the matching switch row shows its state but is disabled.
     */
    public boolean isOutsideRTHLabel() {
        return false;
    }

    public boolean isUsePriceManagementAlgoLabel() {
        return false;
    }

    /**
     * Called from update with the resolved TIF and the result of checkTransmitted(); it does
     * nothing here.
     */
    public void setOrderTypeFilter(TimeInForce selectedValue, boolean selectedByUser) {

    }

    /**
     * Raw flag source for updateOutsideRTH, which takes a Boolean or a String. Returning null here
     * resets the flag to null on each update.
     */
    public Object getOutsideRTHFromData(AbstractOrderData data) {
        return null;
    }

    public Object getUsePriceManagementAlgoFromData(AbstractOrderData data) {
        return null;
    }

    /**
     * When true, update keeps a TIF that neither list recognises and then calls setData(null).
     */
    public boolean checkTransmitted() {
        return false;
    }

    public TifDropDownAdapter tifAdapter() {
        return (TifDropDownAdapter) adapter();
    }

    /**
     * Both setters repaint the label at once, so the icon follows the new flag without waiting for
     * another update.
     */
    public void setOutsideRTH(Boolean value) {
        m_outsideRTH = value;
        spinnerEditor().updateLabel();
    }

    public void setUsePriceManagementAlgo(Boolean value) {
        m_usePriceManagementAlgo = value;
        spinnerEditor().updateLabel();
    }

    @Override
    public int hiddenFocusRequesterId() {
        return R.id.hidden_focus_requester;
    }

    @Override
    public void update(Object data) {
        // Both flags are refreshed before the TIF is resolved, and each setter repaints the label.
        AbstractOrderData abstractData = (AbstractOrderData)data;

        updateOutsideRTH(abstractData);
        updateUsePriceManagementAlgo(abstractData);

        Object obj = getTif(abstractData);

        // A null TIF becomes "". A single-space item skips both lookups and leaves tifInRange
        // null.
        String item = obj != null ? obj.toString() : "";
        List<TimeInForce> tifs = data();
        TimeInForce tifInRange = null;
        if (!BaseUtils.equals(" ", item)) {
            // Looks first in the current range. If the match is invalid, it looks again in the
            // order-rules list, so a TIF missing from data() but present in orderRules().tifs()
            // still resolves.
            tifInRange = (TimeInForce) OrderUtils.findTif(tifs, item).paramValue();
            if (TimeInForce.isInvalid(tifInRange)) {
                OrderRulesResponse or = orderRules();
                tifInRange = (TimeInForce) OrderUtils.findTif(or != null ? or.tifs() : null, item).paramValue();
            }
        }

        boolean isTransmitted = checkTransmitted();

        // For a transmitted order, an unrecognised non-null item is still shown. For example, an
        // item "XYZ" found in neither list becomes new TimeInForce("XYZ", -1, true).
        if (((tifInRange == null || TimeInForce.isInvalid(tifInRange)) && isTransmitted) && BaseUtils.isNotNull(item)) {
            tifInRange = new TimeInForce(item, -1, true);
        }

        // A null result becomes the invalid placeholder, so the drop-down is never left without a
        // value.
        setValue(tifInRange != null ? tifInRange : TimeInForce.createInvalidTIF());

        // A result that is non-null but invalid still reaches the filter hook. Only a null result
        // can reach the logging branch, and it is logged only for status records that have a
        // non-empty range and a non-null item.
        if (tifInRange != null) {
            setOrderTypeFilter(tifInRange, isTransmitted);
        } else if ((data instanceof AbstractOrderData.StatusRecordOrderData) && tifs != null && tifs.size() > 0  && BaseUtils.isNotNull(item)) {
            String message = String.format("Failed to update '%s' Time-In-Force item since '%s' wasn't recognized. Available range:%s", m_debugInfo, item, tifs);
            S.err(message);
        }

        if (isTransmitted) {
            setData(null);
        }
    }

    @Override
    public boolean injectValueIntoRange(TimeInForce tif) {
        // Also rejects null and INVALID-token values, so the placeholder from createInvalid never
        // joins the range.
        return super.injectValueIntoRange(tif) && tif != null && !BaseUtils.equals(tif.token(), TimeInForceToken.INVALID);
    }

    /**
     * A Boolean is used as is. A String goes through Boolean.parseBoolean: "TRUE" becomes true,
     * while "yes" or "1" become false. Any other type, or null, clears the flag to null.
     */
    public final void updateOutsideRTH(AbstractOrderData data) {
        Object value = getOutsideRTHFromData(data);
        if (value instanceof Boolean) {
            setOutsideRTH((Boolean) value);
        } else if (value instanceof String) {
            setOutsideRTH(Boolean.parseBoolean((String) value));
        } else {
            setOutsideRTH(null);
        }
    }

    /**
     * Same conversion as updateOutsideRTH, applied to the algo flag.
     */
    public final void updateUsePriceManagementAlgo(AbstractOrderData data) {
        Object value = getUsePriceManagementAlgoFromData(data);
        if (value instanceof Boolean) {
            setUsePriceManagementAlgo((Boolean) value);
        } else if (value instanceof String) {
            setUsePriceManagementAlgo(Boolean.parseBoolean((String) value));
        } else {
            setUsePriceManagementAlgo(null);
        }
    }

    @Override
    public TimeInForce getObject(String displayName) {
        List<TimeInForce> all = data();
        for (TimeInForce tif : all) {
            if (S.equalsIgnoreCase(tif.token().displayName(), displayName)) {
                return tif;
            }
        }

        return null;
    }

    @Override
    public String getString(TimeInForce data) {
        return data != null ? data.token().displayName() : "";
    }

    /**
     * Overridable source of the raw TIF value, which update turns into a string with toString().
     */
    public Object getTif(AbstractOrderData data) {
        return data.getTIF();
    }

    @Override
    public TimeInForce createInvalid(String name) {
        return TimeInForce.createInvalidTIF();
    }

    @Override
    public void checkVisibility() {
        // Either call may add or remove a switch row and re-run processLabel.
        updateORTHControlVisibility();
        updateUseAlgoControlVisibility();
    }

    @Override
    public TifInlineDropDownController createController(OrderParamUiHolder holder) {
        return new TifInlineDropDownController(holder);
    }

    @Override
    public ButtonBaseSpinner.DropDownAdapter createDropDownAdapter(Activity context, List<TimeInForce> data, ButtonBaseSpinner<TimeInForce> button) {
        return new TifDropDownAdapter(context, R.layout.order_entry_spinner_item_new, data, button);
    }

    @Override
    public ButtonBaseSpinner createButtonSpinner(InlineDropDownController controller) {
        return new TifButtonSpinner(controller);
    }

    public final void updateORTHControlVisibility() {
        // The placeholder's position in the adapter shows whether its switch row is already
        // listed.
        boolean isAroundRTHAvailable = tifAdapter().getPosition(OUTSIDE_RTH_FAKE_TIF) > -1;
        boolean isVisible = getORTHVisibility();
        updateExtraControlVisibility(OUTSIDE_RTH_FAKE_TIF, isVisible, isAroundRTHAvailable);
    }

    public final void updateUseAlgoControlVisibility(){
        boolean isAroundRTHAvailable = tifAdapter().getPosition(USE_ALGO_FAKE_TIF) > -1;
        boolean isVisible = getUseAlgoVisibility();
        updateExtraControlVisibility(USE_ALGO_FAKE_TIF, isVisible, isAroundRTHAvailable);
    }

    /**
     * Changes the adapter only when the wanted state differs from the current one. A row that
     * should show but is absent is added, then the list is re-sorted with TIME_IN_FORCE_COMPARATOR
     * so it lands in comparator order. A row that should hide but is present is removed. Either
     * change re-runs processLabel. The label is refreshed even when nothing changed, so repeated
     * calls are harmless.
     */
    public final void updateExtraControlVisibility(TimeInForce tif, boolean isVisible, boolean isTifAvailable){
        if (isVisible && !isTifAvailable) {
            tifAdapter().add(tif);
            tifAdapter().sort(TimeInForce.TIME_IN_FORCE_COMPARATOR);
            processLabel();
        } else if (!isVisible && isTifAvailable) {
            tifAdapter().remove(tif);
            processLabel();
        }
        spinnerEditor().updateLabel();
    }

    /**
     * Controller that the adapter's switch rows read; it forwards the flag and label-mode queries
     * to the enclosing drop-down.
     */
    public class TifInlineDropDownController extends InlineDropDownController {
        public TifInlineDropDownController(OrderParamUiHolder holder) {
            super(holder);
        }

        public boolean outsideRTH() {
            return getOutsideRTH();
        }

        public boolean isOutsideRTHLabel() {
            return TifDropDown.this.isOutsideRTHLabel();
        }

        public boolean usePriceManagementAlgo() {
            return getUsePriceManagementAlgo();
        }

        public boolean isUsePriceManagementAlgoLabel() {
            return TifDropDown.this.isUsePriceManagementAlgoLabel();
        }
    }

    public class TifButtonSpinner extends OrderParamButtonSpinner {
        public TifButtonSpinner(InlineDropDownController controller) {
            super(controller);
        }

        /**
         * Marks the change as user-made, stores the flag, then reports the current TIF value to
         * the order callback, because the flag has no value of its own in that call. The label is
         * refreshed last.
         */
        public void onOrthCheckedChanged(boolean checked) {
            changedByUser(true);
            setOutsideRTH(checked);
            callback().onValueChanged(TifDropDown.this, TifDropDown.this.getValue());
            updateLabel();
        }

        public void onUseAlgoCheckedChanged(boolean checked) {
            changedByUser(true);
            setUsePriceManagementAlgo(checked);
            callback().onValueChanged(TifDropDown.this, TifDropDown.this.getValue());
            updateLabel();
        }

        @Override
        public void spinnerInit() {
            super.spinnerInit();
            // The icon click handlers are hooked only after the base spinner init has run.
            registerIconsForClick(true);
        }

        public final void registerIconsForClick(boolean enable) {
            // All three views must exist. If any one is missing, nothing is registered or cleared.
            if (m_orthOnIcon == null || m_useAlgoOnIcon == null || m_tifInfoLink == null) {
                return;
            }
            if (enable) {
                registerForClick(m_orthOnIcon);
                registerForClick(m_useAlgoOnIcon);
                registerTifInfoClickListener(TifDropDown.this.getValue());

            } else {
                m_orthOnIcon.setOnClickListener(null);
                m_useAlgoOnIcon.setOnClickListener(null);
                m_tifInfoLink.setOnClickListener(null);
            }
        }

        @Override
        public void applyVisibility(boolean isVisible) {
            super.applyVisibility(isVisible);
            // Inverted on purpose: applyVisibility(false) registers the icon click handlers, and
            // applyVisibility(true) removes them.
            registerIconsForClick(!isVisible);
        }

        @Override
        public void updateLabel() {
            // Without a spinner label, nothing is refreshed, including the outer label, the icons
            // and the info link.
            TextView label = controller().spinnerLabel();
            if (label != null) {
                TimeInForce selectedItem = getSelectedItem();
                String text = controller().getDisplayString(selectedItem);
                label.setText(text);
                // The same text goes to the controller's label and to the drop-down's own label.
                TifDropDown.this.label().setText(text);
                applyOutsideRTHToLabelIfNeeded();
                applyUseAlgoToLabelIfNeeded();
                applyTifInfoLinkToLabelIfNeeded();
                TifDropDown.this.applyRowLabelInvalidDecoration();
            }
        }

        @Override
        public void setSelectedItem(TimeInForce tif) {
            // A new selection can change what the visibility hooks return, so both switch rows are
            // re-checked after each selection.
            super.setSelectedItem(tif);
            updateORTHControlVisibility();
            updateUseAlgoControlVisibility();
        }

        public final void applyOutsideRTHToLabelIfNeeded() {
            if (m_orthOnIcon != null) {
                // The icon can show only if the value is valid, the hook allows it and the flag is
                // known; it is then visible exactly when the flag is true. In every other case it
                // is gone.
                if (hasValidValue() && getORTHVisibility() && m_outsideRTH != null) {
                    BaseUIUtil.visibleOrGone(m_orthOnIcon, getOutsideRTH());
                } else {
                    m_orthOnIcon.setVisibility(View.GONE);
                }
            }
        }

        public final void applyUseAlgoToLabelIfNeeded() {
            if (m_useAlgoOnIcon != null) {
                if (hasValidValue() && getUseAlgoVisibility() && m_usePriceManagementAlgo != null) {
                    BaseUIUtil.visibleOrGone(m_useAlgoOnIcon, getUsePriceManagementAlgo());
                } else {
                    m_useAlgoOnIcon.setVisibility(View.GONE);
                }
            }
        }

        public final void applyTifInfoLinkToLabelIfNeeded() {
            if (m_tifInfoLink == null) {
                return;
            }
            TimeInForce tif = TifDropDown.this.getValue();
            // Only the PAX TIF shows the info link and wires it to the FAQ opener. Hiding the link
            // does not clear its listener here.
            if (tif != null && TimeInForceToken.PAX.equals(tif.token())) {
                m_tifInfoLink.setVisibility(View.VISIBLE);
                FAQUtils.setupViewForFAQ(m_tifInfoLink, FAQUtils.s_showFAQBuildCriteria,
                        v -> openPaxTifHelpUrl());
            } else {
                m_tifInfoLink.setVisibility(View.GONE);
            }
        }
    }

    public static void openPaxTifHelpUrl() {
        String key = "crypto_buy_limit_info";
        FAQUtils.openFaq(key, 0);
    }

    /**
     * The non-PAX branch dereferences m_tifInfoLink, so it must not be null; registerIconsForClick
     * checks this before calling.
     */
    public final void registerTifInfoClickListener(TimeInForce timeInForce) {
        if (timeInForce != null && TimeInForceToken.PAX.equals(timeInForce.token())) {
            FAQUtils.setupViewForFAQ(m_tifInfoLink, FAQUtils.s_showFAQBuildCriteria,
                    v -> openPaxTifHelpUrl());
        } else {
            m_tifInfoLink.setOnClickListener(null);
        }
    }

    /**
     * Renders three kinds of row: the outside-RTH switch, the algo switch, and plain TIF entries,
     * each plain entry with an optional PAX info link.
     */
    public static class TifDropDownAdapter extends ButtonBaseSpinner.DropDownAdapter {

        public TifDropDownAdapter(Activity context, int resource, List<TimeInForce> data, ButtonBaseSpinner button) {
            super(context, resource, data, button);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Both switch row types inflate the same checkbox layout and differ only in icon,
            // title, info link and bound flag.
            int rowType = getItemViewType(position);
            if (rowType == DropDownRowType.TIF_ORTH.id()) {
                if (convertView == null) {
                    convertView = layoutInflater().inflate(R.layout.order_entry_tif_checkbox_spinner_item, null);
                }

                ImageView checkboxIcon = convertView.findViewById(R.id.checkbox_row_icon);
                checkboxIcon.setImageDrawable(L.getDrawable(R.drawable.outside_rth));
                View infoLink = convertView.findViewById(R.id.info_link);
                infoLink.setVisibility(View.GONE);
                TextView title = convertView.findViewById(R.id.checkbox_title);
                title.setText(R.string.OUTSIDE_RTH);
                // The listener is set after setChecked, so the initial state does not count as a
                // user change. A recycled view has its old listener cleared first, so it does not
                // fire with the new state.
                SwitchCompat checkBox = convertView.findViewById(R.id.SpinnerCheckBox);
                // The casts assume that the adapter's editor is a TifButtonSpinner and that its
                // controller is a TifInlineDropDownController; anything else throws
                // ClassCastException.
                final TifButtonSpinner spinnerEditor = (TifButtonSpinner) spinnerEditor();
                TifInlineDropDownController controller = (TifInlineDropDownController)spinnerEditor.controller();
                checkBox.setOnCheckedChangeListener(null);
                checkBox.setChecked(controller.outsideRTH());

                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton checkBoxView, boolean isChecked) {
                        spinnerEditor.onOrthCheckedChanged(isChecked);
                    }
                });
                // In label-only mode the switch shows the flag but cannot be toggled.
                checkBox.setEnabled(!controller.isOutsideRTHLabel());
                convertView.setOnTouchListener(s_touchEventSupressor);

            } else if (rowType == DropDownRowType.TIF_USE_ALGO.id()) {
                if (convertView == null) {
                    convertView = layoutInflater().inflate(R.layout.order_entry_tif_checkbox_spinner_item, null);
                }
                ImageView checkboxIcon = convertView.findViewById(R.id.checkbox_row_icon);
                checkboxIcon.setImageDrawable(L.getDrawable(R.drawable.price_mgmt_algo_18));
                View infoLink = convertView.findViewById(R.id.info_link);
                // Only the algo row shows an info link; the outside-RTH row hides it.
                infoLink.setVisibility(View.VISIBLE);
                infoLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openPriceMgmtAlgoHelpUrl();
                    }
                });
                TextView title = convertView.findViewById(R.id.checkbox_title);
                title.setText(R.string.USE_PRICE_MANAGEMENT_ALGO);

                // Same detach, set and reattach order as the outside-RTH row, for the same reason.
                SwitchCompat checkBox = convertView.findViewById(R.id.SpinnerCheckBox);
                final TifButtonSpinner spinnerEditor = (TifButtonSpinner) spinnerEditor();
                TifInlineDropDownController controller = (TifInlineDropDownController)spinnerEditor.controller();
                checkBox.setOnCheckedChangeListener(null);
                checkBox.setChecked(controller.usePriceManagementAlgo());

                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton checkBoxView, boolean isChecked) {
                        spinnerEditor.onUseAlgoCheckedChanged(isChecked);
                    }
                });
                checkBox.setEnabled(!controller.isUsePriceManagementAlgoLabel());
                convertView.setOnTouchListener(s_touchEventSupressor);

            } else {
                TimeInForce item = (TimeInForce) getItem(position);
                // The text comes from the controller, so list rows match the text shown on the
                // button label.
                String text = spinnerEditor().controller().getDisplayString(item);

                if (convertView == null) {
                    convertView = layoutInflater().inflate(R.layout.order_entry_tif_spinner_item, null);
                }

                TextView label = convertView.findViewById(R.id.spinner_tif_display_name);
                label.setText(text);

                boolean isPaxTif = item != null && TimeInForceToken.PAX.equals(item.token());
                View infoLink = convertView.findViewById(R.id.spinner_tif_info_link);

                // The link is reset on every bind, because a recycled row may still hold a PAX
                // row's visible link and listener.
                if (isPaxTif) {
                    infoLink.setVisibility(View.VISIBLE);
                    FAQUtils.setupViewForFAQ(infoLink, FAQUtils.s_showFAQBuildCriteria,
                            v -> openPaxTifHelpUrl());
                } else {
                    infoLink.setVisibility(View.GONE);
                    infoLink.setOnClickListener(null);
                }

                paintSelection(position, convertView, true);
            }
            return convertView;
        }

        public final void openPriceMgmtAlgoHelpUrl() {
            // Opens a URL only when the login subscription is a StatefullSubscription; otherwise
            // the tap does nothing. The link comes back through the callback and is cast to
            // String.
            ILoginSubscription ls = SharedFactory.getClient().loginSubscription();
            if (ls instanceof StatefullSubscription) {
                ((StatefullSubscription)ls).requestLink("price_mgmt_info", LinksUtils.priceMgmtInfoFallbackURL(), new LinksUtils.LinkResponseCallback() {
                    @Override
                    public void done(Object link) {
                        ((StatefullSubscription)ls).openUrl((String) link, true, null);
                    }
                });
            }
        }

        // Consumes touches on checkbox rows so they do not act as item selection
        public final static View.OnTouchListener s_touchEventSupressor= new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        };

        @Override
        public float getRowWidth(TextPaint p, int pos) {
            int rowType = getItemViewType(pos);
            // Switch rows get a fixed width of 200 dp in pixels, rounded half up: density 2.0
            // gives (int)(400.5) = 400, and density 2.625 gives (int)(525.5) = 525.
            if (rowType == DropDownRowType.TIF_ORTH.id() || rowType == DropDownRowType.TIF_USE_ALGO.id()) {
                Resources r = getContext().getResources();
                return (int) (200 * r.getDisplayMetrics().density + 0.5f);
            } else {
                return super.getRowWidth(p, pos);
            }
        }
    }
}
