package com.lannelor.activity.contractdetails4

import android.animation.Animator
import android.animation.AnimatorInflater
import android.view.View
import com.lannelor.handydsa.R
import com.lannelor.shared.persistent.Config
import com.google.android.material.appbar.AppBarLayout

/**
 * Drives a single pulsing animator that cycles between two highlighter views, selected by bits 1
 * and 4 of the configured highlight flags.
 */
class HighlightManager(val m_mktDataExpHighlighter: View,
                       val m_pageConfigBtnHighlighter: View,
                       appBarLayout: AppBarLayout) {

    companion object {}

    inner class OffsetChangeListener : AppBarLayout.OnOffsetChangedListener {
        /**
         *  Pause/Unpause animation on scroll
         */
        override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
            // Zero offset means the app bar is fully expanded; any collapse pauses the pulse and
            // hides the current target.
            if (verticalOffset == 0) {
                resume()
            } else {
                pause()
            }
        }
    }

    var higlightTarget: View? = null

    val highlightAnim: Animator?

    val config: Config?
        get() = Config.INSTANCE

    init {
        // set highlight visibilities based on config
        val flags = config?.qd4HighlightedItems() ?: 0

        initHighlightersVisibilities(flags)
        // With no flags set, no animator exists and every public method below becomes a no-op
        // because they all start from highlightAnim.
        highlightAnim = if (flags == 0) null else {
            AnimatorInflater.loadAnimator(m_mktDataExpHighlighter.context, R.animator.pulsing_anim).apply {
                animateNext(this, flags)

                // add offset listener now that we have animator
                appBarLayout.addOnOffsetChangedListener(OffsetChangeListener())
            }
        }
    }

    // flag 1: market data expander, flag 4: page config button
    fun initHighlightersVisibilities(flags: Int) {
        initHighlighterVisibility(flags, 1, m_mktDataExpHighlighter)
        initHighlighterVisibility(flags, 4, m_pageConfigBtnHighlighter)
    }

    fun initHighlighterVisibility(flags: Int, itemHighlightMask: Int, v: View) {
        // A view already GONE stays GONE even when its flag is set, so a hidden highlighter is
        // never revived here; INVISIBLE marks it as eligible for animateNext, and the running
        // target keeps its visibility.
        val show = flags and itemHighlightMask != 0 && v.visibility != View.GONE
        v.visibility = if (!show) View.GONE else if (v === higlightTarget) v.visibility else View.INVISIBLE
    }

    /**
     * Pause animation
     */
    fun pause() {
        highlightAnim?.apply {
            // Hide the animated view while paused so it doesn't freeze mid-pulse on screen.
            this@HighlightManager.higlightTarget?.let {
                it.visibility = View.INVISIBLE
            }
            pause()
        }
    }

    /**
     * Unpause animation
     */
    fun resume() {
        highlightAnim?.apply {
            this@HighlightManager.higlightTarget?.let {
                it.visibility = View.VISIBLE
            }
            resume()
        }
    }

    /**
     * Show the highlighter for the provided view
     */
    fun showHighlight(highlighterView: View) {
        highlightAnim?.apply {
            config?.let {
                // The GONE check makes repeated calls idempotent; INVISIBLE makes the view
                // eligible again before choosing the next target.
                if ((highlighterView === m_mktDataExpHighlighter || highlighterView === m_pageConfigBtnHighlighter) && highlighterView.visibility == View.GONE) {
                    highlighterView.visibility = View.INVISIBLE
                    animateNext(this, it.qd4HighlightedItems())
                }
            }
        }
    }

    /**
     * Hide the highlighter for the provided view
     */
    fun hideHighlight(highlighterView: View) {
        highlightAnim?.apply {
            config?.let {
                // Going to GONE removes the view from animateNext's candidates, so the animation
                // moves on to the other view or is cancelled.
                if ((highlighterView === m_mktDataExpHighlighter || highlighterView === m_pageConfigBtnHighlighter) && highlighterView.visibility != View.GONE) {
                    highlighterView.visibility = View.GONE
                    animateNext(this, it.qd4HighlightedItems())
                }
            }
        }
    }

    /**
     * Set the provided view to have no highlighter
     */
    fun disableItemHighlight(highlighterView: View) {
        highlightAnim?.apply {
            config?.let {
                val disabled = when (highlighterView) {
                    m_mktDataExpHighlighter -> it.disableQD4ItemHighlight(1)
                    m_pageConfigBtnHighlighter -> it.disableQD4ItemHighlight(4)
                    else -> false
                }

                // Re-run the visibility pass only when the config reports a change, so a disabled
                // item drops to GONE before the next target is picked.
                if (disabled) {
                    val flags = it.qd4HighlightedItems()
                    initHighlightersVisibilities(flags)
                    animateNext(this, flags)
                }
            }
        }
    }

    /**
     * Priority order: flag 1 wins over flag 4. E.g. flags 5 with both views eligible animates the
     * market data highlighter; flags 4 animates only the page config one.
     */
    fun animateNext(targetAnim: Animator, flags: Int) {
        when {
            flags and 1 != 0 && m_mktDataExpHighlighter.visibility != View.GONE -> {
                animateView(targetAnim, m_mktDataExpHighlighter)
            }

            flags and 4 != 0 && m_pageConfigBtnHighlighter.visibility != View.GONE -> {
                animateView(targetAnim, m_pageConfigBtnHighlighter)
            }

            else -> {
                higlightTarget = null
                targetAnim.cancel()
            }
        }
    }

    fun animateView(targetAnim: Animator, v: View) {
        higlightTarget.let {
            // Restarting only on a target change keeps an ongoing pulse on the same view
            // uninterrupted; the previous target, unless already GONE, is parked as INVISIBLE,
            // so it stays eligible.
            if (it !== v) {
                if (it != null && it.visibility != View.GONE) it.visibility = View.INVISIBLE
                v.visibility = View.VISIBLE
                targetAnim.apply {
                    setTarget(v)
                    start()
                }
                higlightTarget = v
            }
        }
    }
}
