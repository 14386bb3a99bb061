/*
 * Shows an integer wheel as a drop-down dialog placed to the left of an anchor view, with the
 * number of visible items worked out from the display height. The constructor positions the window
 * and makes any touch on its decor view dismiss it. initController reads a WheelAdapterLogicHolder
 * from the intent, sets its visible item count from wheelHeight and itemHeight, and initializes
 * the controller. m_onClickCallback is handed to the controller so its save and hide actions run
 * saveResult and dismiss on this dialog.
 */
package com.lannelor.shared.activity.wheeleditor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.component.BaseWheelEditorController;
import com.lannelor.shared.ui.component.IntegerWheelController;
import com.lannelor.shared.ui.component.IntegerWheelControllerForDropDown;
import com.lannelor.shared.ui.component.WheelAdapterLogicHolder;
import com.lannelor.shared.util.BaseUIUtil;

public class IntegerWheelEditorDialogForDropDown extends IntegerWheelEditorDialog {
    public static final int DIALOG_X_GAP = L.getDimensionPixels(R.dimen.dialog_editor_right_margin);

    /**
     * Shared by all instances; its text size is set once in the static block to the drop-down item
     * text size.
     */
    public static TextPaint ITEM_TEXT_PAINT = new TextPaint();

    static {
        ITEM_TEXT_PAINT.setTextSize(L.getDimensionPixels(R.dimen.order_entry_drop_down_item_text_size));
    }

    public final WheelClickCallback m_onClickCallback = new WheelClickCallback() {
        @Override
        public void saveResult() {
            IntegerWheelEditorDialogForDropDown.this.saveResult();
        }

        @Override
        public void hideDropDown() {
            IntegerWheelEditorDialogForDropDown.this.dismiss();
        }
    };

    public IntegerWheelEditorDialogForDropDown(Activity owner, Intent args, OnClickListener listener, ViewGroup rootView,
            View anchorView) {

        super(owner, args, listener);
        initCallBack();

        Window window = getWindow();

        BaseUIUtil.positionDialogLeftOfAnchor(window, anchorView, WindowManager.LayoutParams.WRAP_CONTENT, rootView,
                DIALOG_X_GAP);


        window.getDecorView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // dismiss the dialog on any touch
                dismiss();
                // Returning true consumes the touch, so the decor view's own touch handling does
                // not run.
                return true;
            }
        });

    }

    @Override
    public ViewGroup createContent(Context context) {
        return (ViewGroup) LayoutInflater.from(context).inflate(R.layout.wheel_for_qty_drop_down_new, null);
    }

    @Override
    public void customizeContent(ViewGroup content) {
    }

    @Override
    public void commitText() {
    }

    @Override
    public void createController(ViewGroup rootView) {
        controller(new IntegerWheelControllerForDropDown(rootView));
    }

    /**
     * Returns the full display height in pixels, taken from the owner activity when set and
     * otherwise from the dialog context; subclasses subtract reserved rows from it.
     */
    public int wheelHeight(Intent args) {
        Activity owner = getOwnerActivity();
        Context dialogContext = owner != null ? owner : getContext();

        DisplayMetrics display = BaseUIUtil.getDisplayDimension(dialogContext);
        return display.heightPixels;
    }

    @Override
    public void initController(Intent args) {
        IntegerWheelController controller = (IntegerWheelControllerForDropDown) controller();
        if (controller == null) {
            return;
        }

        int availableHeight = wheelHeight(args);
        // With a 1920 px display and 66 px items, 1920 / 66 floors to 29 and availableItems
        // becomes 28.
        int itemHeight = itemHeight();

        // number of whole items that fit, minus one
        int availableItems = availableHeight / itemHeight - 1;

        // getParcelableExtra returns null when the extra is missing, so the intent must carry it
        // before visibleItems is called.
        WheelAdapterLogicHolder initInfo = args
                .getParcelableExtra("com.lannelor.activity.wheeleditor.init_info");
        initInfo.visibleItems(availableItems);

        controller.init(initInfo);

        // Attaches the callback to whichever controller exists now, covering a controller created
        // after the constructor's own call.
        initCallBack();
    }

    public final void initCallBack() {
        BaseWheelEditorController controller = controller();
        // m_onClickCallback is null while the superclass constructor runs, because field
        // initializers run after it returns, so this check covers calls made then.
        if (controller != null && m_onClickCallback != null) {
            ((IntegerWheelControllerForDropDown)controller).
                    onClickCallback(m_onClickCallback);
        }
    }


    public int itemHeight() {
        // Line height is 1.45 times the text size, truncated, plus the gap above and below; a 40
        // px text size with a 4 px gap gives 58 + 8 = 66 px.
        return (int) (L.getDimensionPixels(R.dimen.order_entry_drop_down_item_text_size) * 1.45) + L.getDimensionPixels(itemsTopBottomGapResId()) * 2;
    }

    public int itemsTopBottomGapResId() {
        return R.dimen.order_entry_drop_down_item_top_bottom_gap;
    }

    public static interface WheelClickCallback {
        public void saveResult();
        public void hideDropDown();
    }
}
