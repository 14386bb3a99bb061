/*
 * Two-factor menu entry that picks its primary action and optional secondary action once, at
 * construction. The choice depends on challenge generation, IBKey login, a changed UUID and
 * recovery. The base holder receives an empty Intent.
 */
package com.lannelor.activity.navmenu

import android.content.Intent
import com.lannelor.ibkey.model.IBKeyPlatformAccessor
import com.lannelor.impact.navigation.MenuItemBasicHolder
import com.lannelor.shared.persistent.Config
import com.ib.ibkey.model.IbKeyRecoveryMigrateManager
import control.AllowedFeatures
import utils.SharedUtils

class MenuItemTwoFactorHolder(
        platformAccessor: IBKeyPlatformAccessor,
        isSsoAllowed: Boolean,
        isIbKeyRecoveryAllowed: Boolean,
        caption: String,
        resId: Int? = null,
        details: String? = caption,
        shortCaption: String = caption
) : MenuItemBasicHolder(caption, resId, details, Intent(), shortCaption) {

    enum class Action {
        ACTIVATE_VIA_SID, ADD_USER, GENERATE_CODE, RECOVER_COMMON, RECOVER_UUID, VERIFY_PHONE
    }

    val primaryAction: Action
    val secondaryAction: Action?

    init {
        val isUuidChanged = Config.INSTANCE.isUuidChanged()
        val isRecoverable = IbKeyRecoveryMigrateManager.isRecoveryPossible(isIbKeyRecoveryAllowed)
        val isAllowedIbKeyLogin = AllowedFeatures.allowIbKeySIdTradingLoginEnable(platformAccessor, isSsoAllowed)

        // When a challenge can be generated, the entry offers GENERATE_CODE with ADD_USER as the
        // secondary action. Otherwise the first true check wins, in order. For example, with login
        // disallowed, the UUID changed and recovery possible, the result is RECOVER_UUID with no
        // secondary action.
        if (SharedUtils.canGenerateTwoFactorChallenge()) {
            primaryAction = Action.GENERATE_CODE
            secondaryAction = Action.ADD_USER
        } else {
            secondaryAction = null
            primaryAction = when {
                isAllowedIbKeyLogin -> Action.ACTIVATE_VIA_SID
                isUuidChanged -> Action.RECOVER_UUID
                isRecoverable -> Action.RECOVER_COMMON
                else -> Action.ADD_USER
            }
        }
    }

}
