/*
 * Extends the shared configuration logic so the privacy-mode preference summary shows a tinted
 * privacy icon inline in its description text.
 */
package com.lannelor.impact.setting

import android.text.SpannableString
import android.text.Spanned
import android.text.style.DynamicDrawableSpan
import android.text.style.ImageSpan
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.drawable.DrawableCompat
import androidx.preference.TwoStatePreference
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.config.BaseAppcompatConfigurationLogic
import com.lannelor.shared.activity.config.IAppCompatConfigurationProvider
import com.lannelor.shared.i18n.L
import com.lannelor.shared.util.BaseUIUtil

class ImpactConfigurationLogic(provider: IAppCompatConfigurationProvider)
    : BaseAppcompatConfigurationLogic(provider) {

    override fun setupPrivacyPreference() {
        super.setupPrivacyPreference()

        m_provider.findPreference<TwoStatePreference>("PRIVACY_MODE")?.let { pref ->
            val iconDrawable =
                AppCompatResources.getDrawable(m_provider.activity, R.drawable.ic_impact_privacy_on)!!
                    .apply {
                        DrawableCompat.setTint(this, BaseUIUtil.getColorFromTheme(
                            m_provider.activity,
                            R.attr.impact_fg_basic
                        ))
                        // ImageSpan draws the drawable within its bounds, so a 13dp square is set
                        // here; the tint follows the theme's basic foreground color.
                        setBounds(0, 0, BaseUIUtil.convertDpToPx(13), BaseUIUtil.convertDpToPx(13))
                    }

            val privacyModeAnnotatedDescriptions: String =
                L.getString(R.string.IMPACT_PRIVACY_MODE_DESCRIPTIONS)!!
            // The localized description must contain the "{0}" placeholder, whose position marks
            // where the icon goes; an index of -1 would make setSpan throw.
            val iconPos = privacyModeAnnotatedDescriptions.indexOf("{")

            pref.summary =
                SpannableString(
                    privacyModeAnnotatedDescriptions
                        .replace("{0}", ".")
                )
                    .apply {
                        // Replacing "{0}" with "." keeps the start index, so the one-character
                        // span covers the dot: "Tap {0} here" has "{" at 4, becomes "Tap . here",
                        // and the icon replaces index 4 to 5.
                        setSpan(
                            ImageSpan(iconDrawable, DynamicDrawableSpan.ALIGN_BASELINE),
                            iconPos,
                            iconPos + 1,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }
        }
    }
}
