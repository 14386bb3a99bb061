/*
 * Keeps one process-wide map from string icon keys to drawable resources, each with an optional
 * theme color attribute, and resolves keys to tinted drawables or colors on demand. The map is
 * filled when the object is first used. Each IconHolder then loads its drawable and color lazily
 * on first request and caches them, so later lookups return the same Drawable instance, already
 * tinted. clear replaces every holder and rebuilds the map, so the next lookups load drawables and
 * colors again from the context they are given.
 */
package com.lannelor.shared.columnchooser

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import androidx.annotation.AttrRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.drawable.DrawableCompat
import com.lannelor.shared.R
import com.lannelor.shared.util.BaseUIUtil
import control.AllowedFeatures
import java.util.HashMap

object ServerIconManager {
    /**
     * A key can map to null, which getIcon and getColor treat the same as a missing key.
     */
    @JvmField
    val m_icons: HashMap<String, IconHolder?> = HashMap()

    /**
     * m_icons is declared above this block, so it already exists when this block fills it on first
     * access to the object.
     */
    init {
        initIconMap(m_icons)
    }

    /**
     * Writes every known key into the given map, overwriting existing entries with fresh holders
     * that have nothing cached yet. Keys that share a drawable and attribute, such as
     * impact_neutral and impact_neutral_small, still get separate holders, so each holder caches
     * its own drawable and color.
     */
    fun initIconMap(icons: HashMap<String, IconHolder?>) {
        icons["impact_helping"] = IconHolder(R.drawable.ic_leaf_helping, R.attr.impact_effect_helping)
        icons["impact_hurting"] = IconHolder(R.drawable.ic_leaf_hurting, R.attr.impact_effect_hurting)
        icons["impact_neutral"] = IconHolder(R.drawable.ic_leaf_neutral, R.attr.impact_effect_neutral)
        icons["impact_neutral_small"] = IconHolder(R.drawable.ic_leaf_neutral, R.attr.impact_effect_neutral)
        // impactBuild() is evaluated on every initIconMap call, including from clear. In an impact
        // build this key holds null, so getIcon returns null and getColor returns Color.MAGENTA
        // for it.
        icons["impact_no_settings"] = if (AllowedFeatures.impactBuild()) null else IconHolder(R.drawable.impact_no_settings, R.attr.icon_tint)
        icons["impact_flag"] = IconHolder(R.drawable.impact_flag, R.attr.impact_effect_hurting)

        icons["finlens_high"] = IconHolder(R.drawable.ic_bars_high, R.attr.impact_effect_helping)
        icons["finlens_medium"] = IconHolder(R.drawable.ic_bars_medium, R.attr.impact_effect_neutral)
        icons["finlens_low"] = IconHolder(R.drawable.ic_bars_low, R.attr.impact_effect_hurting)

        // These holders have no color attribute, so their drawables keep their own colors and
        // getColor returns MAGENTA for them.
        icons["Locked"] = IconHolder(R.drawable.ic_locked)
        icons["Permissioned"] = IconHolder(R.drawable.ic_permissioned)
        icons["MD_delayed"] = IconHolder(R.drawable.ic_md_delayed)
        // Keys must match exactly, including case, hyphen versus underscore, and the space in
        // "TP_United Kingdom". A near miss finds no holder.
        icons["MD_Realtime_Non"] = IconHolder(R.drawable.ic_md_realtime_non)
        icons["MD_Realtime-Con"] = IconHolder(R.drawable.ic_md_realtime_con)
        icons["MD_Realtime-Level2"] = IconHolder(R.drawable.ic_md_realtime_level2)
        icons["frozen"] = IconHolder(R.drawable.frozen)
        icons["delayed_frozen"] = IconHolder(R.drawable.ic_delayed_frozen)
        icons["halted"] = IconHolder(R.drawable.ic_halted)
        icons["Morning_Expiration"] = IconHolder(R.drawable.ic_morning_expiration)
        icons["Margin_03_L"] = IconHolder(R.drawable.ic_margin_03_light)
        icons["Margin_03_D"] = IconHolder(R.drawable.ic_margin_03_dark)
        icons["Margin_02_L"] = IconHolder(R.drawable.ic_margin_02_light)
        icons["Margin_02_D"] = IconHolder(R.drawable.ic_margin_02_dark)
        icons["Margin_01_L"] = IconHolder(R.drawable.ic_margin_01_light)
        icons["Margin_01_D"] = IconHolder(R.drawable.ic_margin_01_dark)
        icons["Margin_00_L"] = IconHolder(R.drawable.ic_margin_00_light)
        icons["Margin_00_D"] = IconHolder(R.drawable.ic_margin_00_dark)
        icons["Short_Avail_L"] = IconHolder(R.drawable.ic_short_available_light)
        icons["Short_Avail_D"] = IconHolder(R.drawable.ic_short_available_dark)
        icons["Short_NotAvail_L"] = IconHolder(R.drawable.ic_short_notavailable_light)
        icons["Short_NotAvail_D"] = IconHolder(R.drawable.ic_short_notavailable_dark)
        // The D key gets the dark drawable and the L key the light one, like the other L/D pairs.
        icons["Short_LowInv_D"] = IconHolder(R.drawable.ic_short_lowinventory_dark)
        icons["Short_LowInv_L"] = IconHolder(R.drawable.ic_short_lowinventory_light)

        icons["TP_Australia"] = IconHolder(R.drawable.ic_flag_australia)
        icons["TP_Austria"] = IconHolder(R.drawable.ic_flag_austria)
        icons["TP_Belgium"] = IconHolder(R.drawable.ic_flag_belgium)
        icons["TP_Brazil"] = IconHolder(R.drawable.ic_flag_brazil)
        icons["TP_Canada"] = IconHolder(R.drawable.ic_flag_canada)
        icons["TP_China"] = IconHolder(R.drawable.ic_flag_china)
        icons["TP_Czech"] = IconHolder(R.drawable.ic_flag_czech)
        icons["TP_Denmark"] = IconHolder(R.drawable.ic_flag_denmark)
        icons["TP_Estonia"] = IconHolder(R.drawable.ic_flag_estonia)
        icons["TP_EU"] = IconHolder(R.drawable.ic_flag_eu)
        icons["TP_France"] = IconHolder(R.drawable.ic_flag_france)
        icons["TP_Finland"] = IconHolder(R.drawable.ic_flag_finland)
        icons["TP_Germany"] = IconHolder(R.drawable.ic_flag_germany)
        icons["TP_Global"] = IconHolder(R.drawable.ic_flag_global)
        icons["TP_Hong_Kong"] = IconHolder(R.drawable.ic_flag_hong_kong)
        icons["TP_Hungary"] = IconHolder(R.drawable.ic_flag_hungary)
        icons["TP_India"] = IconHolder(R.drawable.ic_flag_india)
        icons["TP_Israel"] = IconHolder(R.drawable.ic_flag_israel)
        icons["TP_Italy"] = IconHolder(R.drawable.ic_flag_italy)
        icons["TP_Japan"] = IconHolder(R.drawable.ic_flag_japan)
        icons["TP_Latvia"] = IconHolder(R.drawable.ic_flag_latvia)
        icons["TP_Lithuania"] = IconHolder(R.drawable.ic_flag_lithuania)
        icons["TP_Mexico"] = IconHolder(R.drawable.ic_flag_mexico)
        icons["TP_Netherlands"] = IconHolder(R.drawable.ic_flag_netherlands)
        icons["TP_Norway"] = IconHolder(R.drawable.ic_flag_norway)
        icons["TP_Poland"] = IconHolder(R.drawable.ic_flag_poland)
        icons["TP_Portugal"] = IconHolder(R.drawable.ic_flag_portugal)
        icons["TP_Russian_Federation"] = IconHolder(R.drawable.ic_flag_russian_federation)
        icons["TP_Singapore"] = IconHolder(R.drawable.ic_flag_singapore)
        icons["TP_SouthAfrica"] = IconHolder(R.drawable.ic_flag_southafrica)
        icons["TP_South_Korea"] = IconHolder(R.drawable.ic_flag_south_korea)
        icons["TP_Spain"] = IconHolder(R.drawable.ic_flag_spain)
        icons["TP_Sweden"] = IconHolder(R.drawable.ic_flag_sweden)
        icons["TP_Switzerland"] = IconHolder(R.drawable.ic_flag_switzerland)
        icons["TP_Taiwan"] = IconHolder(R.drawable.ic_flag_taiwan)
        icons["TP_United Kingdom"] = IconHolder(R.drawable.ic_flag_united_kingdom)
        icons["TP_US"] = IconHolder(R.drawable.ic_flag_us)
        icons["TP_Value"] = IconHolder(R.drawable.ic_value_exchange)

        icons["GASOLINE"] = IconHolder(R.drawable.ic_car)
        icons["ELECTRICITY"] = IconHolder(R.drawable.ic_electricity)
        icons["NATURAL_GAS"] = IconHolder(R.drawable.ic_natural_gas)
        icons["ANIMAL"] = IconHolder(R.drawable.ic_meat)
        icons["GRAINS"] = IconHolder(R.drawable.ic_bread)
        icons["FRUITS"] = IconHolder(R.drawable.ic_fruits_vegetables)
        icons["DAIRY"] = IconHolder(R.drawable.ic_dairy)
        icons["SHORT_FLIGHT"] = IconHolder(R.drawable.ic_flight_2h)
        icons["MEDIUM_FLIGHT"] = IconHolder(R.drawable.ic_flight_5h)
        icons["LONG_FLIGHT"] = IconHolder(R.drawable.ic_flight_10h)
    }

    @JvmStatic
    fun getIcon(context: Context, name: String?): Drawable? {
        val iconHolder = m_icons[name]
        return iconHolder?.getIcon(context)
    }

    @JvmStatic
    fun getColor(context: Context, name: String?): Int {
        val colorHolder = m_icons[name]
        var color: Int? = null
        if (colorHolder != null) {
            color = colorHolder.getColor(context)
        }
        return color ?: Color.MAGENTA
    }

    /**
     * Discards all holders along with their cached drawables and colors, then refills the map and
     * re-reads impactBuild(). Later lookups resolve resources anew from the context passed to
     * them.
     */
    fun clear() {
        m_icons.clear()
        initIconMap(m_icons)
    }

    /**
     * m_drawableResId is the drawable to load. m_colorAttrId, when set, is a theme attribute that
     * is resolved to the tint color.
     */
    class IconHolder(@JvmField val m_drawableResId: Int, @param:AttrRes @JvmField val m_colorAttrId: Int? = null) {
        @JvmField
        var m_icon: Drawable? = null
        @JvmField
        var m_color: Int? = null

        fun getIcon(context: Context): Drawable? {
            // Loading and tinting happen together once. Later calls return this same drawable,
            // even when a different context is passed.
            if (m_icon == null) {
                m_icon = AppCompatResources.getDrawable(context, m_drawableResId)
                m_icon?.let {
                    // Getting the tint through getColor also caches the color. Without a color
                    // attribute, no tint is applied.
                    val color = getColor(context)
                    if (color != null) {
                        DrawableCompat.setTint(it, color)
                    }
                }
            }
            return m_icon
        }

        fun getColor(context: Context): Int? {
            // Resolved from the theme of whichever context asks first. Later calls with other
            // contexts get this cached value.
            if (m_color == null && m_colorAttrId != null) {
                m_color = BaseUIUtil.getColorFromTheme(context, m_colorAttrId)
            }
            return m_color
        }
    }
}
