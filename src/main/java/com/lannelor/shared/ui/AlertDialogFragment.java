package com.lannelor.shared.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.lannelor.shared.R;
import com.lannelor.shared.activity.launcher.BaseDialogFragment;
import com.lannelor.shared.util.TwsThemeUtils;

public class AlertDialogFragment extends BaseDialogFragment
		implements DialogInterface.OnClickListener {

	public interface IAlertDialogFragmentListener {

		/**
		 * Raised upon a dialog being cancelled
		 * @param id - dialog id
		 * @param dialogInterface - the dialogInterface
		 */
		void onCancel(final int id, final DialogInterface dialogInterface);

		/**
		 * Raised upon a dialog button being clicked
		 * @param id - dialog id
		 * @param dialogInterface - the dialogInterface
		 * @param which - the button;
		 *              see {@link DialogInterface.OnClickListener#onClick(DialogInterface, int)}
		 */
		void onClick(final int id, final DialogInterface dialogInterface, final int which);

		/**
		 * Raised upon a dialog being dismissed
		 * @param id - dialog id
		 * @param dialogInterface - the dialogInterface
		 */
		void onDismiss(final int id, final DialogInterface dialogInterface);
	}

	/**
	 * Argument keys are shared between createFragmentBundle and onCreateDialog; renaming one
	 * breaks the pair.
	 */
	private static final String ID = "id";
	private static final String TITLE = "title";
	protected static final String MESSAGE = "message";
	protected static final String POSITIVE_BUTTON = "positiveButton";
	protected static final String POSITIVE_BUTTON_DESTRUCTIVE = "positiveButtonDestructive";
	protected static final String NEGATIVE_BUTTON = "negativeButton";

	public static Bundle createFragmentBundle(int id, String title, String message,
			String positiveButton, String negativeButton) {

		return createFragmentBundle(id, title, message, positiveButton, negativeButton, false);
	}

	/**
	 * Creates  a bundle for onCreateDialog
	 * @param id			- dialog id
	 * @param title			- dialog title
	 * @param message		- dialog message
	 * @param positiveButton - positive button text, or null for none
	 * @param negativeButton - negative button text, or null for none
	 * @param isDestructive  - draw the positive button with destructive styling
	 * @return	a bundle to use as the fragment arguments
	 */
	public static Bundle createFragmentBundle(int id, String title, String message,
			String positiveButton, String negativeButton, boolean isDestructive) {
		final Bundle args = new Bundle();
		args.putInt(ID, id);
		args.putString(TITLE, title);
		args.putString(MESSAGE, message);
		// The destructive flag is stored only with a positive button, since it styles only that
		// button.
		if (positiveButton != null) {
			args.putString(POSITIVE_BUTTON, positiveButton);
			if (isDestructive) {
				args.putBoolean(POSITIVE_BUTTON_DESTRUCTIVE, true);
			}
		}
		if (negativeButton != null) {
			args.putString(NEGATIVE_BUTTON, negativeButton);
		}
		return args;
	}

	private IAlertDialogFragmentListener m_listener;
	private int m_id;

	/*
	 * (non-Javadoc)
	 * @see com.lannelor.shared.activity.launcher.BaseDialogFragment#onCreateGuarded(android.os.Bundle)
	 */
	@Override
	public void onCreateGuarded(final Bundle savedInstanceState) {
		super.onCreateGuarded(savedInstanceState);

		final Bundle args = getArguments();
		// The id is kept in a field so every listener callback can report which dialog fired.
		m_id = (args != null) ? args.getInt(ID) : 0;
	}

	/*
	 * (non-Javadoc)
	 * @see androidx.fragment.app.DialogFragment#onCreateDialog(android.os.Bundle)
	 */
	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		final Bundle args = getArguments();
		final String title = (args != null) ? args.getString(TITLE) : null;
		final String message = (args != null) ? args.getString(MESSAGE) : null;
		final String positiveButton = (args != null) ? args.getString(POSITIVE_BUTTON) : null;
		final String negativeButton = (args != null) ? args.getString(NEGATIVE_BUTTON) : null;

		final FragmentActivity activity = getActivity();
		final AlertDialog.Builder builder;
		if (args != null && args.getBoolean(POSITIVE_BUTTON_DESTRUCTIVE)) {
			// The destructive styles come in dark and light versions, picked from the current
			// theme.
			builder = new AlertDialog.Builder(activity,
					TwsThemeUtils.isDarkTheme(activity)
							? R.style.AppCompatAlertDialogDarkDestructive
							: R.style.AppCompatAlertDialogDestructive);
		} else {
			builder = new AlertDialog.Builder(activity);
		}

		// The message is parsed as HTML so links in it can be shown; a null message is shown as
		// empty text.
		builder.setMessage(Html.fromHtml(message != null ? message : ""));
		if (title != null) {
			builder.setTitle(title);
		}

		if (positiveButton != null) {
			builder.setPositiveButton(positiveButton, this);
		}

		if (negativeButton != null) {
			builder.setNegativeButton(negativeButton, this);
		}

		return builder.create();
	}

	/*
	 * (non-Javadoc)
	 * @see androidx.fragment.app.DialogFragment#onCancel(android.content.DialogInterface)
	 */
	@Override
	public void onCancel(final DialogInterface dialogInterface) {
		// The listener is optional; with none set, cancel, dismiss and click events are dropped
		// silently.
		super.onCancel(dialogInterface);

		if (m_listener != null) {
			m_listener.onCancel(m_id, dialogInterface);
		}
	}

	@Override
	public void onDismiss(DialogInterface dialogInterface) {
		super.onDismiss(dialogInterface);

		if (m_listener != null) {
			m_listener.onDismiss(m_id, dialogInterface);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		((TextView)getDialog().findViewById(android.R.id.message))
			.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/*
	 * (non-Javadoc)
	 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
	 */
	@Override
	public void onClick(final DialogInterface dialogInterface, final int whichButton) {
		if (m_listener != null) {
			m_listener.onClick(m_id, dialogInterface, whichButton);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.lannelor.shared.activity.launcher.BaseDialogFragment#logPrefix()
	 */
	@Override
	public String logPrefix() {
		return "Alert Dialog";
	}

	/**
	 * Sets the listener for the Alert Dialog fragment
	 * @param listener - the listener to set
	 */
	public void setOnAlertDialogFragmentListener(final IAlertDialogFragmentListener listener) {
		// The listener is not kept in the arguments, so it must be set again after the fragment is
		// recreated.
		m_listener = listener;
	}
}
