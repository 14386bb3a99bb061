/*
 * Hides a view when an animation ends, unless that run was cancelled; the flag resets on each
 * start, so a later uncancelled run still hides it.
 */
package com.lannelor.activity.navmenu

import android.animation.Animator
import android.view.View

class HideViewOnAnimationEndListener(private val view: View) : Animator.AnimatorListener {
    private var cancelled = false

    override fun onAnimationEnd(animator: Animator) {
        if (!cancelled) {
            view.visibility = View.GONE
        }
    }

    override fun onAnimationCancel(animator: Animator) {
        cancelled = true
    }

    override fun onAnimationRepeat(animator: Animator) {}

    override fun onAnimationStart(animator: Animator) {
        cancelled = false
    }
}
