/*
 * Shows the in-app changelog by inflating a layout, filling its description and RecyclerView from
 * ChangelogData through ChangelogAdapter, and putting one white-labeled title into two text views.
 * The toolbar's navigation view acts as back. No data subscription is needed, so the null
 * subscription is returned. newInstance copies caller arguments into a fresh Bundle.
 */
package com.lannelor.activity.changelog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lannelor.activity.base.BaseFragment
import com.lannelor.activity.config.ChangelogAdapter
import com.lannelor.activity.config.ChangelogData
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.i18n.L
import com.lannelor.shared.ui.TwsToolbar

class ChangelogFragment : BaseFragment<BaseSubscription>() {

    override fun onCreateGuarded(savedInstanceState: Bundle?) {}

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.changelog_fragment, container, false)
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        // The ?. calls leave the screen unchanged where the layout has no such view.
        view.findViewById<TextView>(R.id.descChangeLog)?.text = L.getString(R.string.CHANGELOG_DESC_V4)
        view.findViewById<RecyclerView>(R.id.rvChangelog)?.adapter = ChangelogAdapter(ChangelogData.getInAppChangelog())

        view.findViewById<TwsToolbar>(R.id.twsToolbar0)
            .getNavigationView()
            ?.setOnClickListener { activity?.onBackPressed() }
        // The title string is resolved through the white-label placeholder passed here.
        val title = L.getWhiteLabeledString(R.string.WHAT_IS_NEW_IN_V2, "\${mobileTws}")
        view.findViewById<TextView>(R.id.tvChangelogTitle)?.text = title
        // tvTitleSource gets the same text; ChangelogTitleBehaviour reads its margins and size to
        // place the moving title.
        view.findViewById<TextView>(R.id.tvTitleSource)?.text = title
    }

    override fun loggerName() = "ChangelogFragment"

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): BaseSubscription = BaseSubscription.NULL_SUBSCRIPTION

    companion object {
        fun newInstance(args: Bundle = Bundle()): ChangelogFragment {
            return ChangelogFragment().apply {
                // Copying into a new Bundle means later edits to the caller's Bundle do not reach
                // the fragment.
                arguments = Bundle().apply { putAll(args) }
            }
        }
    }
}
