/*
 * Full-screen hint overlay: a transparent, undimmed window showing a title, message, optional
 * image, an OK button and a close icon. The buttons' tasks run on the owner activity's UI thread.
 * The constructor sets up the window, then applies each value through the public setters, which
 * can also be called later to change the content. A null task for either button falls back to
 * cancelling the dialog, and setAnimation plays an animation on the image when the dialog is
 * shown.
 */
package com.lannelor.shared.msg;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.app.BaseDialog;

public class HintDialog extends BaseDialog
{
    /**
     * Default action for both buttons when no task is given.
     */
    public final Runnable m_cancelDialog = new Runnable()
    {
        @Override
        public void run() { cancel(); }
    };

    public final ImageView m_hintImage;

    public HintDialog(Context context, String title, String message, String okText, Drawable hintImage,
            Runnable okTask, Runnable cancelTask)
    {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The content view must be set before any findViewById below. m_hintImage is looked up
        // before setHintImage runs, because that setter reads the field.
        setContentView(rootLayoutId());
        Window window = getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Removing the dim and using a transparent background keeps whatever is behind the hint
        // visible around the layout's own content.
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        m_hintImage = findViewById(R.id.hint_image);
        setTitle(title);
        setMessage(message);
        setOkText(okText);
        setOkTask(okTask);
        setCancelTask(cancelTask);
        setHintImage(hintImage);
    }

    /**
     * Each text setter looks up its view on every call and does nothing if the layout lacks it, so
     * a layout from an overridden rootLayoutId may leave these views out.
     */
    public void setTitle(String title)
    {
        final TextView titleView = (TextView) findViewById(R.id.hint_title);
        if (titleView == null)
        {
            return;
        }
        titleView.setText(title);
    }

    public void setMessage(String message)
    {
        final TextView messageView = (TextView) findViewById(R.id.hint_text);
        if (messageView == null)
        {
            return;
        }
        messageView.setText(message);
    }

    public void setOkText(String okText)
    {
        final Button okButton = (Button)findViewById(R.id.ok_button);
        if (okButton == null)
        {
            return;
        }
        okButton.setText(okText);
    }

    public void setHintImage(Drawable hintImage)
    {
        // A null drawable keeps whatever image the layout already shows.
        if (hintImage != null && m_hintImage != null) m_hintImage.setImageDrawable(hintImage);
    }

    public void setOkTask(Runnable task)
    {
        final Button okButton = (Button)findViewById(R.id.ok_button);
        if (okButton == null)
        {
            return;
        }
        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // runOnUiThread runs the task at once when called on the UI thread, as a click
                // handler is, so the task finishes before onClick returns.
                getOwnerActivity().runOnUiThread(task != null ? task : m_cancelDialog);
            }
        });
    }

    public void setCancelTask(Runnable task)
    {
         findViewById(R.id.hint_close_icon).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getOwnerActivity().runOnUiThread(task != null ? task : m_cancelDialog);
            }
        });
    }

    public void setAnimation(Animation animation)
    {
        final HintDialog dialog = this;
        // Replaces any show listener set earlier. The animation starts only when the dialog is
        // next shown, not if it is already showing.
        this.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialogInterface)
            {
                dialog.hintImage().startAnimation(animation);
            }
        });
    }

    public ImageView hintImage()
    {
        return m_hintImage;
    }
    public int rootLayoutId()
    {
        return R.layout.hint_dialog;
    }

}
