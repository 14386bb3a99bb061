/*
 * Plays a one-off hint on a bottom navigation menu. The item labels slide up while a separate hint
 * view moves to its resting position, and after a pause both move back. HINT_HEIGHT is the offset
 * for both.
 */
package com.lannelor.activity.navmenu

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.View
import android.view.ViewGroup

import com.lannelor.handydsa.R
import com.lannelor.shared.i18n.L
import com.lannelor.shared.util.BaseUIUtil

abstract class BottomNavigationMenuHintAnimator {
    companion object {
        @JvmField
        val HINT_HEIGHT = L.getDimension(R.dimen.bottom_nav_hint_height)
        fun tryStartAnimation(menuView: ViewGroup, groceryHint: View?) {
            val captions = mutableListOf<View?>()
            // Collects both the small and the large label of every menu item; absent children or
            // labels give null entries through the safe calls.
            for (i in 0 .. menuView.childCount) {
                captions.addAll(
                    arrayOf(
                        menuView.getChildAt(i)?.findViewById<View>(R.id.navigation_bar_item_small_label_view),
                        menuView.getChildAt(i)?.findViewById<View>(R.id.navigation_bar_item_large_label_view)
                    )
                )
            }
            val captionsList = captions.toList()
            val viewHeight = HINT_HEIGHT.toFloat()
            captionsList.forEach {
                // Each animator is started inside its apply block, so both delays count from this
                // call: the labels rise by HINT_HEIGHT after 500 ms and return to 0 after 5800 ms,
                // each move taking 300 ms.
                AnimatorSet().playSequentially(
                    *arrayOf(
                        ObjectAnimator.ofFloat(it, "translationY", -viewHeight).apply {
                            startDelay = 500
                            duration = 300
                            start()
                        },
                        ObjectAnimator.ofFloat(it, "translationY", 0F).apply {
                            startDelay = 5800
                            duration = 300
                            start()
                        }
                    )
                )
            }
            // The hint uses the same timing in the opposite direction: it reaches translation 0 at
            // 500 ms and moves down by HINT_HEIGHT at 5800 ms, so it is showing while the labels
            // are raised.
            AnimatorSet().playSequentially(
                *arrayOf(
                    ObjectAnimator.ofFloat(groceryHint, "translationY", 0F).apply {
                        startDelay = 500
                        duration = 300
                        start()
                    },
                    ObjectAnimator.ofFloat(groceryHint, "translationY", viewHeight).apply {
                        startDelay = 5800
                        duration = 300
                        start()
                    }
                )
            )
        }
    }
}
