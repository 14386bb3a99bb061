/*
 * A PIN fragment whose title, action button text and optional button tint come from resource ids
 * stored in its arguments. Its layout and action button id are fixed. Any id passed as zero is
 * left out of the bundle and read back as zero, since getInt returns zero for a missing key.
 */
package com.lannelor.activity.ibkey.debitcard;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lannelor.activity.ibkey.IbKeyBaseFragment;
import com.lannelor.handydsa.R;
import com.lannelor.shared.i18n.L;

@SuppressWarnings("UnusedDeclaration")
public class IbKeySimplePinFragment extends IbKeyBasePinFragment<IbKeyBasePinFragment.OnIbKeyBasePinFragmentListener> {

	private static final String TITLE = "IbKeySimplePinFragment.title";
	private static final String ACTION_TEXT = "IbKeySimplePinFragment.actionText";
	private static final String ACTION_TINT = "IbKeySimplePinFragment.actionTint";

	/**
	 * Zero means "not set" for each resource id. A zero tint id is left out, so the check in
	 * onCreateViewGuardedInt skips tinting.
	 */
	public static Bundle createBundle(int id, int titleRid, int actionTextRid, int actionTintRid) {
		Bundle bundle = IbKeyBaseFragment.createBundle(id);
		if (titleRid != 0)
			bundle.putInt(TITLE, titleRid);
		if (actionTextRid != 0)
			bundle.putInt(ACTION_TEXT, actionTextRid);
		if (actionTintRid != 0)
			bundle.putInt(ACTION_TINT, actionTintRid);
		return bundle;
	}
	/**
	 * Passes an id and tint of zero, so a fragment made this way keeps the button's default tint.
	 */
	public static IbKeySimplePinFragment createFragment(int titleRid, int actionTextRid) {
		return createFragment(0, titleRid, actionTextRid, 0);
	}
	public static IbKeySimplePinFragment createFragment(int id, int titleRid, int actionTextRid, int actionTintRid) {
		IbKeySimplePinFragment fragment = new IbKeySimplePinFragment();
		fragment.setArguments(createBundle(id, titleRid, actionTextRid, actionTintRid));
		return fragment;
	}

	/**
	 * m_actionButton is inherited from the base PIN fragment; the title string goes through
	 * getWhiteLabeledString with the "${keyApp}" token.
	 */
	@Override public void onCreateViewGuardedInt(View view) {
		((TextView)view.findViewById(R.id.title)).setText(
				L.getWhiteLabeledString(
						getArguments().getInt(TITLE), "${keyApp}"));
		m_actionButton.setText(getArguments().getInt(ACTION_TEXT));
		if (getArguments().getInt(ACTION_TINT) != 0) {
			// The null theme argument resolves the color state list without any theme attributes.
			ColorStateList colorStateList = view.getResources().getColorStateList(getArguments().getInt(ACTION_TINT), null);
			m_actionButton.setBackgroundTintList(colorStateList);
		}
	}

	@Override public int getActionButtonId() {
		return R.id.disable_btn;
	}
	@Override public int getFragmentResId() {
		return R.layout.ibkey_card_disable_pin_fragment;
	}
}
