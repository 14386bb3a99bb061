/*
 * Adds a position readout and a shares/cash unit selector to a dropdown integer wheel. The
 * constructor looks up the position, unit sign, selector and new-label views and hides them.
 * Position values flow from updatePosition through QtyWheelView to PositionUpdaterHandler.update,
 * which posts a Runnable that shows or hides the position container. The last values are cached
 * here so a wheel created later by createInnerWheelView receives them. unitSelectorEnabled wires
 * the buttons to an IUnitSelectorListener, and a tap on the position container sends the
 * position's absolute numeric value to that listener's applyPosition.
 */
package com.lannelor.shared.ui.component;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.activity.orders.OrderUtils;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import utils.S;
import utils.StringUtils;

public class QuantityWheelControllerForDropdown extends IntegerWheelControllerForDropDown {
    /**
     * Callbacks for the unit buttons and for a tap on the position readout.
     */
    public static interface IUnitSelectorListener {
        void applyPosition(double pos);
        void onSharesSelected();
        void onCashSelected();
    }

    public final View m_positionContainer;
    public final View m_unitSelector;
    public final View m_newLabel;
    public final TextView m_unitSign;
    public String m_position, m_currency;
    /**
     * m_hidePosition is true only for a non-new order in cash mode, and the handler's task checks
     * it before showing the position.
     */
    public boolean m_hidePosition = false, m_showShares;
    public IUnitSelectorListener m_listener;
    public PositionUpdaterHandler m_positionUpdateHandler;
    public QtyWheelView m_wheelView;
    public TextView m_sharesBtn, m_cashBtn;

    /**
     * Caches the values so createInnerWheelView can replay them, and forwards them only if the
     * wheel already exists.
     */
    public void updatePosition(String position, boolean showShares) {
        m_position = position;
        m_showShares = showShares;
        if (m_wheelView != null)
            m_wheelView.positionUpdateHandlerUpdate(position, showShares);
    }

    /**
     * The position, unit sign, unit selector and new-label views start hidden; unitSelectorEnabled
     * or a position update makes them visible.
     */
    public QuantityWheelControllerForDropdown(ViewGroup container) {
        super(container);
        m_positionContainer = container.findViewById(R.id.position_holder);
        m_positionContainer.setVisibility(View.GONE);
        m_positionUpdateHandler = new PositionUpdaterHandler(m_positionContainer);
        m_unitSign = container.findViewById(R.id.unit_sign);
        m_unitSign.setVisibility(View.GONE);
        m_unitSelector = container.findViewById(R.id.unit_selector);
        m_unitSelector.setVisibility(View.GONE);
        m_newLabel = container.findViewById(R.id.new_label);
        m_newLabel.setVisibility(View.GONE);
        m_sharesBtn = container.findViewById(R.id.shares_btn);
        m_cashBtn = container.findViewById(R.id.cash_btn);
    }

    /**
     * An inner class, so it can reach the controller's m_positionUpdateHandler.
     */
    public final class QtyWheelView extends WheelViewForDropDown {
        public QtyWheelView(ViewGroup holder, View.OnClickListener listener, String title) {
            super(holder, listener, title);
        }

        public void positionUpdateHandlerUpdate(String position, boolean showShares) {
            if (m_positionUpdateHandler != null)
                m_positionUpdateHandler.update(position, showShares);
        }
    }

    @Override
    public WheelView createInnerWheelView(View.OnClickListener listener, String title) {
        m_wheelView = new QtyWheelView(container(), listener, title);
        // Replays the values cached by updatePosition, so a call made before the wheel existed
        // still takes effect.
        m_wheelView.positionUpdateHandlerUpdate(m_position, m_showShares);
        return m_wheelView;
    }

    /**
     * With order entry visible, a new order shows the selector with shares and currency buttons,
     * and an existing order shows the unit sign instead. With entry hidden, only the selector is
     * hidden and the unit sign keeps its state. The listener also goes to the handler so position
     * taps reach it.
     */
    public void unitSelectorEnabled(IUnitSelectorListener listener, String currency, boolean newOrder, boolean orderEntryVisible) {
        m_currency = currency;
        m_listener = listener;
        m_positionUpdateHandler.setListener(listener);
        if (orderEntryVisible) {
            if (newOrder) {
                m_unitSelector.setVisibility(View.VISIBLE);
                m_sharesBtn.setText(L.getString(R.string.SHARES));
                m_cashBtn.setText(currency);
                m_sharesBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Both click handlers capture newOrder, which is true on this branch.
                        unitSelectionToggled(false, newOrder);
                        m_listener.onSharesSelected();
                    }
                });
                m_cashBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        unitSelectionToggled(true, newOrder);
                        // "Cash" button is marked as "New", so the label is hidden once the user clicks the button.
                        SharedFactory.getClient().newIntroManager().markIntroAsDone("CASH_QTY");
                        m_newLabel.setVisibility(View.GONE);
                        m_listener.onCashSelected();
                    }
                });
                m_unitSign.setVisibility(View.GONE);
                // The new label stays visible only while the intro manager still allows
                // "CASH_QTY".
                BaseUIUtil.visibleOrGone(m_newLabel, SharedFactory.getClient().newIntroManager().canBeShown("CASH_QTY"));
            } else {
                m_unitSign.setVisibility(View.VISIBLE);
                m_unitSelector.setVisibility(View.GONE);
            }
        } else {
            m_unitSelector.setVisibility(View.GONE);
        }
    }

    /**
     * A new order toggles the buttons' selected states. An existing order rewrites the unit sign
     * and re-posts the position update so the new m_hidePosition takes effect, which hides the
     * position in cash mode.
     */
    public void unitSelectionToggled(boolean isCash, boolean newOrder) {
        m_hidePosition = !newOrder && isCash;
        if (newOrder) {
            m_sharesBtn.setSelected(!isCash);
            m_cashBtn.setSelected(isCash);
        } else {
            m_unitSign.setText(isCash ? L.getString(R.string.QUANTITY_IN, m_currency) :  L.getString(R.string.QUANTITY_IN_SHARES));
            m_positionUpdateHandler.update(m_position, m_showShares);
        }
    }

    /**
     * Built with Handler's no-argument constructor, so posted tasks run on the looper of the
     * thread that created the controller.
     */
    public class PositionUpdaterHandler extends Handler {
        public final TextView m_positionField;
        public IUnitSelectorListener m_listener;
        public final View m_positionContainer;
        public String m_position;
        public boolean m_showShares;

        /**
         * Clears the field initially; tap handling reads m_position at click time, not at
         * construction.
         */
        public PositionUpdaterHandler(final View container) {
            m_positionField = (TextView) container.findViewById(R.id.position);
            m_positionContainer = container;
            m_positionField.setText("");
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String position = m_position;
                    if (BaseUtils.isNotNull(position))
                        try {
                            // Formatting is stripped before parsing, and Math.abs makes a negative
                            // position such as -150 apply as 150. Parse failures are logged and
                            // otherwise ignored.
                            double posVal = Math.abs(Double.valueOf(StringUtils.removeNonNumericFormatting(position)));
                            m_listener.applyPosition(posVal);
                        } catch (Exception e) {
                            S.err(String.format("Unexpected position=%s format", position), e);
                        }
                }
            });
        }

        /**
         * One shared task reads the latest fields, and changes visibility only when it actually
         * differs.
         */
        public final Runnable m_task = new Runnable() {
            @Override
            public void run() {
                if ((!m_hidePosition) && OrderUtils.hasPosition(m_position)) {
                    m_positionField.setText(m_showShares ? L.getString(R.string.POS_IN_SHARES, m_position) : m_position);
                    if (m_positionContainer.getVisibility() != View.VISIBLE)
                        m_positionContainer.setVisibility(View.VISIBLE);
                } else {
                    if (m_positionContainer.getVisibility() != View.GONE)
                        m_positionContainer.setVisibility(View.GONE);
                }
            }
        };

        /**
         * Fields are stored before posting, so if several updates arrive before the task runs,
         * each run shows the last values.
         */
        public final void update(String position, boolean showShares) {
            m_position = position;
            m_showShares = showShares;
            post(m_task);
        }

        public final void setListener(IUnitSelectorListener listener) {
            m_listener = listener;
        }
    }
}
