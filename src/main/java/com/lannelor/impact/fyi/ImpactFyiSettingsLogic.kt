/*
 * Makes the shared settings logic use ImpactFyiSettingsAdapter in place of its default adapter.
 */
package com.lannelor.impact.fyi

import android.os.Bundle
import com.lannelor.shared.fyi.FyiSettingsAdapter
import com.lannelor.shared.fyi.FyiSettingsLogic
import com.lannelor.shared.fyi.IFyiSettingsProvider

class ImpactFyiSettingsLogic(provider : IFyiSettingsProvider, savedInstanceState : Bundle?)
    : FyiSettingsLogic(provider, savedInstanceState) {
        override fun createAdapter(provider: IFyiSettingsProvider): FyiSettingsAdapter {
            return ImpactFyiSettingsAdapter(provider)
    }
}
