/*
 * A childless nav menu item whose icon, texts, link and button labels are all fixed once in the
 * constructor from the holder's primary and secondary actions. Subclasses supply only
 * createContentUrl, which the constructor calls in the activation case. Because that call happens
 * during superclass construction, the subclass's own properties are not yet initialized when it
 * runs.
 */
package com.lannelor.activity.navmenu

import android.content.Context
import android.content.res.ColorStateList
import android.text.Html
import android.util.TypedValue
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.lannelor.handydsa.R
import com.lannelor.shared.i18n.L
import control.Control
import utils.S

abstract class BaseNavMenuTwoFactorItem(context: Context,
                                        val menuItemTwoFactorHolder: MenuItemTwoFactorHolder,
                                        private val m_type: NavMenuItem.Type = NavMenuItem.Type.TWO_FACTOR_TWS)
	: NavMenuItem
{
	override fun getType() = m_type
	override fun getChildCount() = 0
	override fun getChildren(): List<NavMenuItem>? = null

	@DrawableRes
	val iconResId: Int
	val iconTint: ColorStateList?
	val contentText: CharSequence?
	val contentUrl: String?
	val primaryBtnText: String
	@StringRes
	val secondaryBtnText: Int

	init {
		// Resolves the theme's ibKeyIcon attribute to a drawable resource id; every branch below
		// uses it.
		val typedValuePrimary = TypedValue()
		context.theme.resolveAttribute(R.attr.ibKeyIcon, typedValuePrimary, true)
		val ibKeyIconResId = typedValuePrimary.resourceId

		// GENERATE_CODE paired with ADD_USER gives the generate-response and add-user buttons;
		// with no secondary action, the RECOVER_* actions give the recovery texts and
		// ACTIVATE_VIA_SID or ADD_USER give the activation texts; any other pair falls through to
		// an error.
		if (menuItemTwoFactorHolder.primaryAction == MenuItemTwoFactorHolder.Action.GENERATE_CODE
				&& menuItemTwoFactorHolder.secondaryAction == MenuItemTwoFactorHolder.Action.ADD_USER
		) {
			iconResId = ibKeyIconResId
			iconTint = null
			contentText = L.getWhiteLabeledString(R.string.NAVMENU_TWOFACTOR_CONTENT_ACTIVATED_CORE, "\${keyApp}")
			contentUrl = null
			primaryBtnText = L.getString(R.string.IBKEY_GENERATE_RESPONSE)
			secondaryBtnText = R.string.ADD_USER
		} else if (menuItemTwoFactorHolder.secondaryAction == null) {
			if (menuItemTwoFactorHolder.primaryAction == MenuItemTwoFactorHolder.Action.RECOVER_COMMON
					|| menuItemTwoFactorHolder.primaryAction == MenuItemTwoFactorHolder.Action.RECOVER_UUID
			) {
				iconResId = ibKeyIconResId
				iconTint = null
				contentText = L.getWhiteLabeledString(com.lannelor.handydsa.R.string.NAVMENU_TWOFACTOR_CONTENT_RECOVERY_CODE, "\${keyApp}")
				contentUrl = null
				primaryBtnText = L.getWhiteLabeledString(com.lannelor.handydsa.R.string.IB_KEY_RECOVERY_TITLE, "\${keyApp}")
				// 0 is not a valid resource id and stands for no secondary button text.
				secondaryBtnText = 0
			} else if (menuItemTwoFactorHolder.primaryAction == MenuItemTwoFactorHolder.Action.ACTIVATE_VIA_SID
					|| menuItemTwoFactorHolder.primaryAction == MenuItemTwoFactorHolder.Action.ADD_USER
			) {
				iconResId = ibKeyIconResId
				iconTint = null
				contentText = createContentText(com.lannelor.handydsa.R.string.NAVMENU_TWOFACTOR_CONTENT_ACTVATE_CORE, com.lannelor.handydsa.R.string.NAVMENU_TWOFACTOR_CONTENT_ACTIVATE_LINK)
				// The URL is set only when not white-labeled, which matches createContentText
				// adding the link text only in that case.
				contentUrl = if (!Control.whiteLabeled()) createContentUrl() else null
				primaryBtnText = L.getWhiteLabeledString(com.lannelor.handydsa.R.string.NAVMENU_TWOFACTOR_ACTION_ACTIVATE, "\${keyApp}")
				secondaryBtnText = 0
			} else {
				S.err("Primary and secondary actions combination is unknown in SideNavMenu/TwoFactor-Auth item.")
				iconResId = ibKeyIconResId
				iconTint = null
				contentText = null
				contentUrl = null
				// With no known text, the label is the action's ordinal; for example, ordinal 3
				// shows "3".
				primaryBtnText = menuItemTwoFactorHolder.primaryAction.ordinal.toString()
				secondaryBtnText = 0
			}
		} else {
			S.err("Primary and secondary actions combination is unknown in SideNavMenu/TwoFactor-Auth item.")
			iconResId = ibKeyIconResId
			iconTint = null
			contentText = null
			contentUrl = null
			primaryBtnText = menuItemTwoFactorHolder.primaryAction.ordinal.toString()
			// An unknown pair that has a secondary action still gets the generic ACTION label on
			// the secondary button.
			secondaryBtnText = com.lannelor.handydsa.R.string.ACTION
		}
	}

	abstract fun createContentUrl(): String

	// When white-labeled, only the core text is returned, and the !! throws if it is null;
	// otherwise the core text and the link string are joined with a space and parsed as HTML.
	fun createContentText(whiteLabelCoreStringResId: Int, ibLinkStringResId: Int): CharSequence {
		val coreText = L.getWhiteLabeledString(whiteLabelCoreStringResId, "\${keyApp}")
		return if (Control.whiteLabeled())
		{
			coreText!!
		} else
		{
			Html.fromHtml("$coreText ${L.getString(ibLinkStringResId)}")
		}
	}
}
