package com.lannelor.activity.contractdetails4.components;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

/**
 * ViewHolder whose item view is a full-size FrameLayout with a generated id, used as a container for a fragment.
 */
public final class FragmentViewHolder extends RecyclerView.ViewHolder {

	public FragmentViewHolder(FrameLayout contationer) { super(contationer); }

	public static FragmentViewHolder create(ViewGroup parent) {
		FrameLayout container = new FrameLayout(parent.getContext());
		container.setLayoutParams(
			new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 
				ViewGroup.LayoutParams.MATCH_PARENT));
		// A fresh id per holder gives each fragment container a unique id, so fragments can be
		// attached to this view by id without clashing with other rows.
		container.setId(ViewCompat.generateViewId());
		// Saving is off because the generated id changes between instances, so restored view state
		// would not match a container.
		container.setSaveEnabled(false);
		return new FragmentViewHolder(container);
	}

	public FrameLayout getContainer() { return (FrameLayout)itemView; }

}
