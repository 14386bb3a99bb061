package com.lannelor.activity.navmenu

import android.animation.Animator
import android.view.View

/**
 * Hides the view only when the animation ends; a cancelled animation leaves it visible.
 */
class HideViewOnAnimationEndListener(private val view: View) : Animator.AnimatorListener {
    override fun onAnimationEnd(animator: Animator) {
        view.visibility = View.GONE
    }

    override fun onAnimationCancel(animator: Animator) {}

    override fun onAnimationRepeat(animator: Animator) {}

    override fun onAnimationStart(animator: Animator) {}
}
