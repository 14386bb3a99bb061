/*
 * Picks the application theme style and its overlays from the build flags and the user's stored
 * settings. getApplicationThemeId chooses a candidate list per build flavour and lets
 * ThemeDescriptor.getTheme score it. getApplicationTheme turns the stored theme setting into light
 * or dark, using the system night mode when the setting is 2. The overlay list adds font and
 * tick-inversion styles on impact builds. Callers can either apply those overlays to a Theme or
 * read them as a string of one-letter codes.
 */
package com.lannelor.shared.util

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources

import androidx.annotation.StyleRes

import com.lannelor.shared.R
import com.lannelor.shared.persistent.Config

import control.AllowedFeatures
import control.Control

object TwsThemeUtils {
    /**
     * Get resource id for application theme.
     *
     * @return resource id for application theme.
     */
    @JvmStatic
    @StyleRes
    fun getApplicationThemeId(context: Context): Int {
        if (AllowedFeatures.impactBuild()) {
            if (AllowedFeatures.globalTrader()) {
                if (AllowedFeatures.useHsbcUi()) {
                    // The HSBC list has only light (type 0) candidates, so a dark setting still
                    // yields a light style. With dark chosen, no inversion and contrast off, the
                    // accessible variant scores 1 and the plain one scores 2.
                    return ThemeDescriptor.getTheme(context,
                            ThemeDescriptor(R.style.Theme_ImpactBase_Light_HSBC_Accessible, 0, false, true),
                            ThemeDescriptor(R.style.Theme_ImpactBase_Light_HSBC, 0, false, false)
                    )
                }
                return ThemeDescriptor.getTheme(context,
                        ThemeDescriptor(R.style.Theme_ImpactBase_Light_GlobalTrader_Accessible, 0, false, true),
                        ThemeDescriptor(R.style.Theme_ImpactBase_Dark_GlobalTrader_Accessible, 1, false, true),
                        ThemeDescriptor(R.style.Theme_ImpactBase_Light_GlobalTrader, 0, false, false),
                        ThemeDescriptor(R.style.Theme_ImpactBase_Dark_GlobalTrader, 1, false, false)
                )
            }
            return ThemeDescriptor.getTheme(context,
                    ThemeDescriptor(R.style.Theme_ImpactBase_Light_Impact_Accessible, 0, false, true),
                    ThemeDescriptor(R.style.Theme_ImpactBase_Dark_Impact_Accessible, 1, false, true),
                    ThemeDescriptor(R.style.Theme_ImpactBase_Light_Impact, 0, false, false),
                    ThemeDescriptor(R.style.Theme_ImpactBase_Dark_Impact, 1, false, false)
            )
        }
        // These candidates leave increased contrast at false, so that setting only matters when it
        // is off here.
        return ThemeDescriptor.getTheme(context,
                ThemeDescriptor(R.style.TwsLightTheme, 0, false),
                ThemeDescriptor(R.style.TwsDarkTheme, 1, false),
                ThemeDescriptor(R.style.TwsLightThemeInverted, 0, true),
                ThemeDescriptor(R.style.TwsDarkThemeInverted, 1, true)
        )
    }

    /**
     * Applies the theme overlays that follow the current user settings to the given theme.
     */
    @JvmStatic
    fun applyApplicationThemeOverlays(theme: Resources.Theme) {
        // Styles are forced in list order, so overlay attributes override the base theme and a
        // later overlay wins over an earlier one.
        for (applicationThemeOverlay: ApplicationThemeOverlay in applicationThemeOverlays) {
            theme.applyStyle(applicationThemeOverlay.m_styleId, true)
        }
    }

    /**
     * Joins the overlay codes in list order, for example "PI" with both overlays, "P" with the
     * font only and "" with none.
     */
    @JvmStatic
    fun getApplicationThemeOverlayIds(): String {
        var result: String = ""
        for (applicationThemeOverlay: ApplicationThemeOverlay in applicationThemeOverlays) {
            result += applicationThemeOverlay.m_code
        }

        return result
    }

    @JvmStatic
    fun isDarkTheme(context: Context): Boolean {
        val theme = getApplicationTheme(context)
        return theme == 1
    }

    @JvmStatic
    fun themeToStream(context: Context): String {
        return if (isDarkTheme(context)) "dark" else "light"
    }

    // 0 - light, 1 - dark, 2 - follow the system night mode
    @JvmStatic
    fun getApplicationTheme(context: Context): Int {
        val theme = Config.INSTANCE.theme().toInt()
        return if (theme == 2) {
            val systemMode = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
            if (systemMode == Configuration.UI_MODE_NIGHT_YES) 1 else 0
        } else theme
    }

    /**
     * A new list is built on every read, so each call reflects the current settings. Non-impact
     * builds always get an empty list.
     */
    @JvmStatic
    val applicationThemeOverlays: List<ApplicationThemeOverlay>
        get() {
            val applicationThemeOverlays: MutableList<ApplicationThemeOverlay> = mutableListOf()

            if (AllowedFeatures.impactBuild()) {
                if (!Config.INSTANCE.systemFonts()) {
                    val proximaNovaOverlayId = if (AllowedFeatures.globalTrader()) {
                        if (AllowedFeatures.useHsbcUi()) {
                            R.style.ThemeOverlay_Impact_UniversNext
                        } else {
                            R.style.ThemeOverlay_Impact_ProximaNova
                        }
                    } else {
                        R.style.ThemeOverlay_Impact_ProximaSoft
                    }
                    // Every font choice uses the code 'P', so the code string shows that a font
                    // overlay is present but not which one.
                    applicationThemeOverlays.add(ApplicationThemeOverlay('P', proximaNovaOverlayId))
                }

                // Same inversion condition as ThemeDescriptor.getTheme, so the overlay and the
                // chosen base theme agree.
                if (Control.instance().allowedFeatures().allowTickColorInversion() && Config.INSTANCE.invertedTickColors()) {
                    applicationThemeOverlays.add(ApplicationThemeOverlay('I', R.style.ThemeOverlay_Impact_Inverted))
                }
            }

            return applicationThemeOverlays
        }
}
