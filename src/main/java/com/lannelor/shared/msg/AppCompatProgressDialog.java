/*
 * Progress dialog that inflates a layout holding a ProgressBar and shows the message above it. Its
 * negative button cancels the dialog, which runs the given OnCancelListener. After construction,
 * setProgress moves the bar.
 */
package com.lannelor.shared.msg;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ProgressBar;

import com.lannelor.shared.R;
import com.lannelor.shared.app.AppCompatBaseDialog;
import com.lannelor.shared.i18n.L;

public class AppCompatProgressDialog extends AppCompatBaseDialog {

	public AppCompatProgressDialog(Context context, String message, boolean cancellable, boolean explicitCancelOnly, int cancelTextID, OnCancelListener listener) {
		super(context);
		setView(m_containerView);
		setMessage(message);
		setCancelable( cancellable );
		// With explicitCancelOnly true, a touch outside the dialog does not cancel it.
		setCanceledOnTouchOutside( !explicitCancelOnly );
		setOnCancelListener( listener );
		setButton( BUTTON_NEGATIVE, L.getString( cancelTextID ), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		} );
	}

	public final View initView() {
		View containerView = getLayoutInflater().inflate( rootLayoutId(), null );
		m_progressBar = (ProgressBar) containerView.findViewById( R.id.progressBar );
		return containerView;
	}

    public int rootLayoutId() {
        return R.layout.progress_dialog;
    }

	public void setProgress( int progress ) {
		m_progressBar.setProgress( progress );
	}

	/**
	 * Field initializers run before the constructor body, so this view already exists when setView
	 * uses it. A subclass overriding rootLayoutId cannot rely on its own fields in that override,
	 * because they are not yet set at this point.
	 */
	public final View m_containerView = initView();
	public ProgressBar m_progressBar;
}
