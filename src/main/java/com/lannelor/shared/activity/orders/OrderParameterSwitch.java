/*
 * Binds a boolean order parameter to a SwitchCompat inside a clickable holder row, building its
 * OrderParamUiResParams with an empty data list. User input arrives two ways, a direct press on
 * the switch or a tap on the row that flips it; both store the new value and, unless listening is
 * paused, notify the callback. Programmatic changes go through guardedUpdate, which pauses
 * notifications around setValue. Values convert to and from strings through the YES and NO
 * constants, and processLabel enables both views only when the item is enabled and not a label.
 */
package com.lannelor.shared.activity.orders;

import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import com.connection.util.BaseUtils;

import java.util.ArrayList;

public abstract class OrderParameterSwitch extends AOrderParamItem<Boolean, Boolean>
{
    public final SwitchCompat m_switch;
    public final View m_holder;
    public boolean m_listenUpdates = true;

    public OrderParameterSwitch(IBaseEditProvider core, int viewId, int holderId, int editorId, int labelId, OrderChangeCallback callback) {
        // Finds the container view by viewId, then delegates to the container-based constructor.
        this(core, core.findViewById(viewId), holderId, editorId, labelId, callback);
    }

    public OrderParameterSwitch(IBaseEditProvider core, View container, int holderId, int editorId, int labelId, OrderChangeCallback callback) {
        super(new OrderParamUiResParams().activity(core.getActivity()).data(new ArrayList()).container(container).
                editorId(editorId).labelId(labelId).callback(callback));

        m_switch = (SwitchCompat)this.container().findViewById(editorId);
        m_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // isPressed filters out changes made by setChecked in code, such as setEditorValue
                // or the row tap, so only a real touch on the switch reaches this branch.
                if (button.isPressed()) {
                    setValue(checked);

                    if (m_listenUpdates) {
                        callback().onValueChanged(OrderParameterSwitch.this, checked);
                    }
                }
            }
        });

        m_holder = this.container().findViewById(holderId);
        m_holder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the row flips the switch; no press is registered on the switch, so the
                // value update and the callback are done here for this path.
                boolean checked = !m_switch.isChecked();
                m_switch.setChecked(checked);
                setValue(checked);

                if (m_listenUpdates) {
                    callback().onValueChanged(OrderParameterSwitch.this, checked);
                }
            }
        });
    }

    public void guardedUpdate(Object val)
    {
        stopUpdatesListening();
        if (val instanceof Boolean) {
            this.setValue((Boolean)val);
        } else {
            // Non-Boolean input is converted through its string form, for example the YES constant
            // gives true; null becomes false.
            Boolean checked = (val != null ? getObject(val.toString()) : false);
            this.setValue(checked);
        }
        // Listening is always switched back on here, even if it had been paused before
        // guardedUpdate was called.
        startUpdatesListening();
    }

    @Override
    public void setEditorValue(Boolean val)
    {
        m_switch.setChecked(val);
    }

    @Override
    public String getString(Boolean val)
    {
        String res = OrderEntryDataHolder.NO;
        if (BaseUtils.equals(Boolean.TRUE, val)) {
            res = OrderEntryDataHolder.YES;
        }
        return res;
    }

    @Override
    public Boolean getObject(String entity)
    {
        Boolean ret = false;
        if (BaseUtils.equals(entity, OrderEntryDataHolder.YES)) {
            ret = Boolean.TRUE;
        }
        else if (BaseUtils.equals(entity, OrderEntryDataHolder.NO)) {
            ret = Boolean.FALSE;
        }
        else {
            // Anything other than YES or NO falls back to parseBoolean: "TRUE" gives true, while
            // null or "1" gives false.
            ret = Boolean.parseBoolean(entity);
        }
        return ret;
    }

    @Override
    public Boolean getValue()
    {
        return m_switch.isChecked();
    }

    @Override
    public void processLabel() {
        boolean enable = (!isLabel() && isEnabled());
        m_switch.setEnabled(enable);
        m_holder.setEnabled(enable);
    }

    public void startUpdatesListening()
    {
        m_listenUpdates = true;
    }

    public void stopUpdatesListening()
    {
        m_listenUpdates = false;
    }

}
