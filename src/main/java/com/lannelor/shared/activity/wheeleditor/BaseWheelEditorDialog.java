/*
 * Abstract base for wheel-editor dialogs. The constructor picks a dark or light no-dimming style,
 * has the subclass inflate the content, builds the controller on the R.id.wheel_editor view, and
 * then lets the subclass customize the content. saveChanges, reached through m_okButtonListener,
 * commits the controller's typed text before the subclass's saveResult reads it.
 */
package com.lannelor.shared.activity.wheeleditor;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.lannelor.shared.R;
import com.lannelor.shared.app.AppCompatBaseDialog;
import com.lannelor.shared.ui.component.BaseWheelEditorController;
import com.lannelor.shared.util.TwsThemeUtils;

public abstract class BaseWheelEditorDialog extends AppCompatBaseDialog {
    public final Intent m_intent;

    public final View.OnClickListener m_okButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            saveChanges();
        }
    };

    public BaseWheelEditorDialog(Context context, Intent intent) {
        super(context, TwsThemeUtils.isDarkTheme(context)? R.style.AppCompatIconDialogDarkNoneDimming : R.style.AppCompatIconDialogNoneDimming);
        setCanceledOnTouchOutside(true);

        // getContext() returns the dialog's themed context, so the subclass inflates its views
        // with the style chosen above.
        final Context dialogContext = getContext();
        m_intent = intent;
        final ViewGroup content = createContent(dialogContext);
        setView(content);

        {
            // This runs after setView because createController finds the wheel through
            // contentView(). It also runs inside the base constructor, so subclass fields with
            // initializers are not yet assigned here.
            createController();
            customizeContent(content);
        }

        final Window window = getWindow();
        final WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
    }

    public Intent wheelIntent() {
        return m_intent;
    }

    public void createController() {
        final View view = contentView().findViewById(R.id.wheel_editor);
        createController((ViewGroup) view);
    }

    public abstract BaseWheelEditorController controller();

    public abstract ViewGroup createContent(Context dialogContext);

    public abstract void customizeContent(ViewGroup content);

    public abstract void createController(ViewGroup view);


    public final void saveChanges() {
        // The text is committed first, so a value still being typed is included in what saveResult
        // reports.
        controller().commitText();
        saveResult();
    }

    public abstract void saveResult();

    @Override
    public void show() {
        super.show();
        if (isShowing()) {
            // The height is set only after super.show() and only if the dialog is actually
            // showing, when the content view has layout params.
            contentView().getLayoutParams().height = WindowManager.LayoutParams.WRAP_CONTENT;
        }
    }
}
