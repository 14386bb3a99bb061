/*
 * Describes one theme style candidate by its theme type (0 light, 1 dark), tick-color inversion
 * and increased-contrast flags. getTheme reads the user's settings and scores each candidate by
 * how many of those three traits it matches. It returns the style id of the best candidate.
 */
package com.lannelor.shared.util

import android.content.Context

import androidx.annotation.StyleRes

import com.lannelor.shared.persistent.Config

import control.AllowedFeatures
import control.Control

class ThemeDescriptor(@StyleRes themeId: Int,
                      themeType: Int,
                      @JvmField val isInverted: Boolean,
                      @JvmField val isIncreasedContrast: Boolean = false) {
    @JvmField
    @StyleRes
    val themeId: Int

    @JvmField
    val themeType: Int

    companion object {
        @JvmStatic
        fun getTheme(context: Context,
                     vararg themes: ThemeDescriptor): Int {
            // Impact builds with limited settings always score against type 0, whatever theme the
            // user chose.
            val theme = if (AllowedFeatures.impactBuild() && AllowedFeatures.limitedSettings()) 0
            else TwsThemeUtils.getApplicationTheme(context)

            val isInverted = Control.instance().allowedFeatures().allowTickColorInversion() && Config.INSTANCE.invertedTickColors()
            val isIncreasedContrast = Config.INSTANCE.increasedContrast()

            // The first candidate is the fallback, and first() throws on an empty argument list.
            // Because the test is strictly greater, ties keep the earlier candidate. For example,
            // with dark, not inverted and not increased contrast, TwsLightTheme scores 2 first,
            // then TwsDarkTheme scores 3 and the loop stops.
            var selectedTheme: ThemeDescriptor = themes.first()
            var maxMatches = 0
            for (theme1: ThemeDescriptor in themes) {
                var matches = 0
                if (theme == theme1.themeType) matches++
                if (isInverted == theme1.isInverted) matches++
                if (isIncreasedContrast == theme1.isIncreasedContrast) matches++
                if (matches > maxMatches) {
                    selectedTheme = theme1
                    maxMatches = matches
                }
                if (matches == 3) {
                    selectedTheme = theme1
                    break
                }
            }

            return selectedTheme.themeId
        }
    }

    init {
        this.themeId = themeId
        this.themeType = themeType
    }
}
