/*
 * Drives the order-entry drop-down for choosing a decision maker, taking its choices and lookups
 * from the shared DecisionMakersDataManager instance. Rows convert both ways by name: getObject
 * looks an entry up by name, and getString shows its display name. Unknown text becomes the
 * manager's NULL entry. update copies the order's choice onto the control, and checkVisibility
 * hides the container when S.isNull holds for the manager's list. The adapter draws the
 * decision-maker row as a separated item whose tap opens the decision-maker editor instead of
 * selecting a value.
 */
package com.lannelor.shared.activity.orders;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;

import java.util.ArrayList;
import java.util.List;

import orders.AbstractOrderData;
import orders.DecisionMakersDataManager;
import orders.DecisionMakersDataManager.DecisionMaker;

import utils.S;

public abstract class OrderParamDecisionMakers extends OrderParamItemDropDown<DecisionMaker> {

    /**
     * Constant entry built from an empty string and the localized CHANGE_DEFAULT text.
     */
    public static final DecisionMaker FAKE_CHANGE_DEFAULT_DM = new DecisionMaker("", L.getString(R.string.CHANGE_DEFAULT));

    public OrderParamDecisionMakers(IActivityAndContentViewProvider provider, View containerView, AOrderParamItem.OrderChangeCallback callback) {
        // Starts with an empty item list; the three ids bind this control to its spinner, value
        // text and label views inside containerView.
        super(provider, new ArrayList<DecisionMaker>(), containerView, R.id.SpinnerDecisionMakers, R.id.TextViewDecisionMakersValue, R.id.SpinnerDecisionMakersLabel, callback);
    }

    @Override
    public DecisionMaker createInvalid(String rowText) {
        // Any row text maps to the NULL sentinel rather than Java null, so callers always get a
        // non-null entry.
        return DecisionMakersDataManager.NULL;
    }

    @Override
    public String getString(DecisionMaker val) {
        // Null-safe: a null entry yields null text.
        return val != null ? val.displayName() : null;
    }

    @Override
    public DecisionMaker getObject(String strValue) {
        return DecisionMakersDataManager.INSTANCE.getByName(strValue);
    }

    @Override
    public void update(Object dataObject) {
        // The data object must be an AbstractOrderData, or the cast throws.
        AbstractOrderData orderData = (AbstractOrderData) dataObject;
        Object value = orderData.getDecisionMaker();
        // A String from the order names a decision maker and is looked up by name; any other
        // value, including null, falls back to the manager's default.
        if (value instanceof String) {
            setValue(getObject((String) value));
        } else {
            List list = DecisionMakersDataManager.INSTANCE.decisionMakers();
            DecisionMaker defdm = DecisionMakersDataManager.INSTANCE.defaultDecisionMaker();
            // With no decision makers loaded the current value is left untouched. Otherwise the
            // default is chosen, or NULL when DecisionMaker.isNull reports the default as empty.
            if (!list.isEmpty()) {
                if (DecisionMaker.isNull(defdm)) {
                    setValue(DecisionMakersDataManager.NULL);
                }
                else {
                    setValue(defdm);
                }
            }
        }
    }

    @Override
    public void checkVisibility() {
        super.checkVisibility();
        setContainerVisible(!S.isNull(DecisionMakersDataManager.INSTANCE.decisionMakers()));
    }

    @Override
    public ButtonBaseSpinner.DropDownAdapter createDropDownAdapter(Activity activity, List list, ButtonBaseSpinner spinner) {
        int id = R.layout.order_entry_spinner_item_new;
        return new DecisionMakersDropDownAdapter(activity, id, list, spinner);
    }

    public static class DecisionMakersDropDownAdapter extends ButtonBaseSpinner.DropDownAdapter {
        public DecisionMakersDropDownAdapter(Context context, int itemResourceId, List list, ButtonBaseSpinner spinner) {
            super(context, itemResourceId, list, spinner);
        }

        @Override
        public View getView(int idx, View convertView, ViewGroup parent) {
            // Only the decision-maker row gets the separator layout and its own tap handling;
            // every other row uses the base adapter's view.
            if (getItemViewType(idx) == DropDownRowType.DECISION_MAKER.id()) {
                if (convertView == null) {
                    convertView = layoutInflater().inflate(R.layout.order_entry_spinner_item_with_separator, null);
                }
                TextView textView = (TextView) convertView.findViewById(R.id.text1);
                textView.setText(displayString(idx));
                // The listener is set on each bind, replacing any left on a reused view, and a tap
                // opens the editor instead of choosing the row.
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        spinnerEditor().openDecisionMakerEditor();
                    }
                });
                return convertView;
            }
            else {
                return super.getView(idx, convertView, parent);
            }
        }

        @Override
        public String displayString(int idx) {
            if (getItemViewType(idx) == DropDownRowType.DECISION_MAKER.id()) {
                // The decision-maker row shows its fixed caption, not the text of the list item at
                // that position.
                return DropDownRowType.DECISION_MAKER.displayString();
            }

            return super.displayString(idx);
        }
    }
}
