/*
 * An abstract wheel dialog built around an IntegerWheelController, which reports the chosen value
 * as a Double through its OnClickListener. The subclass creates the controller and initializes it
 * from the Intent in initController. 200 ms after every show, a posted runnable re-centers and
 * repopulates the wheel.
 */
package com.lannelor.shared.activity.wheeleditor;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;

import com.lannelor.shared.ui.component.BaseWheelEditorController;
import com.lannelor.shared.ui.component.IntegerWheelController;

public abstract class IntegerWheelEditorDialog extends BaseWheelEditorDialog {

    public final OnClickListener m_clickListener;

    public final Handler m_handler = new Handler();

    /**
     * This has no initializer, so a controller assigned from createController during the base
     * constructor is not overwritten afterwards.
     */
    public IntegerWheelController m_controller;

    public final Runnable m_wheelCenterAdjuster = new Runnable() {
        @Override
        public void run() {
            if (m_controller != null) {
                m_controller.centerWheelAndPopulate();
            }
        }
    };

    public IntegerWheelEditorDialog(Context context, Intent intent, OnClickListener clickListener) {
        super(context, intent);
        // This is assigned after the base constructor, so it is still null while createController
        // runs.
        m_clickListener = clickListener;

        // This runs after the base constructor has created the controller and customized the
        // content.
        initController(intent);
    }

    public abstract void initController(Intent intent);

    public abstract void commitText();

    @Override
    public void saveResult() {
        commitText();
        if (m_controller != null) {
            // This is skipped when no controller was set. The controller's value is cast to Double
            // for the listener.
            m_clickListener.onClick(this, (Double) controller().getValue());
        }
    }

    @Override
    public void show() {
        super.show();
        m_handler.postDelayed(m_wheelCenterAdjuster, 200);
    }

    @Override
    public BaseWheelEditorController controller() {
        return m_controller;
    }

    public void controller(IntegerWheelController controller) {
        m_controller = controller;
    }

    public static interface OnClickListener {
        /**
         * This method will be invoked when a button in the dialog is clicked.
         *
         * @param dialog
         *            the dialog that received the click
         * @param value
         *            value to set
         */
        void onClick(DialogInterface dialog, Double value);
    }
}
