/*
 * Base footer row holder that inflates its layout and builds the version text, including any beta
 * suffix.
 */
package com.lannelor.activity.config

import android.view.ViewGroup
import com.lannelor.shared.persistent.Config
import com.lannelor.shared.util.BaseUIUtil
import utils.inflate

abstract class BaseMainSettingFooterViewHolder(parent: ViewGroup, layoutId: Int) : BaseMainSettingViewHolder(parent.inflate(layoutId)) {

    fun version() = Config.INSTANCE.version() + BaseUIUtil.betaSuffixIfNeeded()
}
