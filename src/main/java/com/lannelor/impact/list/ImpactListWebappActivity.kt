/*
 * Hosts the popular-lists web container fragment inside the account-selector-aware web activity.
 */
package com.lannelor.impact.list

import com.lannelor.handydsa.R
import com.lannelor.impact.lens.ImpactContainerForWebAppWithAccountSelector
import com.lannelor.impact.melneno.ImpactBaseWebAccountSelectorAwareActivity

class ImpactListWebappActivity<Frag : ImpactContainerForWebAppWithAccountSelector<*>> :
    ImpactBaseWebAccountSelectorAwareActivity<Frag>() {
    companion object {}

    override fun createFragment(): Frag {
        // The intent's extras become the fragment's arguments, and the cast to Frag is unchecked.
        return ImpactListWebAppContainerFragment().apply {
            arguments = this@ImpactListWebappActivity.intent.extras
        } as Frag
    }

    override fun customTitleLayoutId() = R.layout.impact_window_title_notitle_back_feedback
    override fun screenNameForFeedback() = "Popular Lists"
}
