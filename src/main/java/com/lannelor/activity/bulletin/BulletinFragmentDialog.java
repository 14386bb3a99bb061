/*
 * Hosts a single BulletinDetailsFragment in a dialog. After the base view is created, the fragment
 * is marked on screen so read timers start. The dialog then registers itself as the dismiss
 * listener, so Done on the last bulletin closes it.
 */
package com.lannelor.activity.bulletin;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.lannelor.shared.ui.IDismissListener;
import com.lannelor.shared.ui.SingleFragmentDialog;

public class BulletinFragmentDialog extends SingleFragmentDialog implements IDismissListener{

	@Override public Fragment createFragment(FragmentManager fragmentManager) {
		return new BulletinDetailsFragment();
	}
	
	@Override public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = super.onCreateViewGuarded(inflater, container, savedInstanceState);
		((BulletinDetailsFragment)fragment()).onScreen(true);
		((BulletinDetailsFragment)fragment()).dismissListener(this);
		return root;
	}
	
	@Override public String logPrefix() {
		return "Bulletins Fragment";
	}


}
