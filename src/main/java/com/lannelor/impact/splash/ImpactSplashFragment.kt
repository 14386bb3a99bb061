/*
 * Inflates the splash view, picking the global-trader layout when AllowedFeatures.globalTrader()
 * is true and the impact layout otherwise. For global trader, a resolvable gt_splashscreen
 * drawable hides both logos; otherwise Control.whiteLabeled() picks which logo shows.
 */
package com.lannelor.impact.splash

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.lannelor.handydsa.R
import com.lannelor.handydsa.TwsApp
import control.AllowedFeatures
import control.Control

class ImpactSplashFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        if (AllowedFeatures.globalTrader()) {
            return inflater.inflate(R.layout.global_trader_splash_fragment, container, false).also {
                try {
                    // A custom splash drawable replaces both logos
                    if (ContextCompat.getDrawable(TwsApp.instance(), R.drawable.gt_splashscreen) != null) {
                        it.findViewById<View>(R.id.logo).visibility = View.GONE
                        it.findViewById<View>(R.id.wl_logo).visibility = View.GONE
                        // Because also is inline, this returns from onCreateView itself, skipping
                        // the white-label logo toggling below.
                        return it
                    }
                } catch (e: Exception) {
                    // Fall back to the default logos
                }
                // Exactly one of logo and wl_logo ends up visible.
                it.findViewById<View>(R.id.logo).visibility = if (Control.whiteLabeled()) View.GONE else View.VISIBLE
                it.findViewById<View>(R.id.wl_logo).visibility = if (Control.whiteLabeled()) View.VISIBLE else View.GONE
            }
        }

        // Reached only when the global-trader feature is off.
        return inflater.inflate(R.layout.impact_splash_fragment, container, false)
    }
}
