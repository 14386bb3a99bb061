package com.lannelor.shared.ui;

import android.view.animation.Animation;

/**
 * Abstract Animation listener that extends the standard AnimationListener interface
 * by implementing the start and repeat callbacks as no-ops
 *
 */
public abstract class AnimationEndListener implements Animation.AnimationListener {
	/**
	 * Called when an animation repeats
	 */
	@Override
	public void onAnimationRepeat(Animation animation) {
		// do nothing
	}

	/**
	 * called when an animation starts
	 */
	@Override
	public void onAnimationStart(Animation animation) {
		// do nothing
	}
}
