/*
 * Base class for settings screens that puts the preference list inside a screen-specific layout.
 * onCreateView inflates layoutResId() and places the library's preference view into its
 * preference_holder container. On a fresh creation the list is hidden and re-shown through a
 * posted runnable. onDestroyView cancels that runnable. Preferences can be removed by key anywhere
 * in nested groups. The IBaseFragment hooks return empty defaults.
 */
package com.lannelor.activity.config

import android.app.Dialog
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceGroup
import androidx.recyclerview.widget.RecyclerView
import com.lannelor.activity.base.IBaseFragment
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.activity.config.IAppCompatConfigurationProvider
import com.connection.util.BaseUtils

abstract class BaseCommonSettingFragment : SharedPreferenceFragmentCompat(), IBaseFragment,
    IAppCompatConfigurationProvider {

    /**
     * Handler() binds to the looper of the thread that creates the fragment, so the runnable runs
     * on a later pass of that loop.
     */
    private val m_handler = Handler()
    private val m_makePreferenceVisible = Runnable {
            listView.visibility = View.VISIBLE
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val preferenceFragmentView = super.onCreateView(inflater, container, savedInstanceState) as ViewGroup
        // Every subclass layout must contain a ViewGroup with id preference_holder, or the addView
        // call below fails.
        val rootView = inflater.inflate(layoutResId(), container, false) as ViewGroup
        val preferenceHolder = rootView.findViewById<ViewGroup>(R.id.preference_holder)
        preferenceHolder.addView(preferenceFragmentView)
        return rootView
    }

    abstract fun layoutResId(): Int

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // hide the list until the next loop pass, then show it again
        if (savedInstanceState == null) {
            listView.visibility = View.GONE
            // This runs only on fresh creation, so a restored fragment shows its list at once.
            m_handler.post(m_makePreferenceVisible)
        }
    }

    override fun onDestroyView() {
        // Removing the pending runnable stops it from touching listView after the view has been
        // destroyed.
        m_handler.removeCallbacks(m_makePreferenceVisible)
        super.onDestroyView()
    }

    override fun onCreateRecyclerView(inflater: LayoutInflater, parent: ViewGroup, savedInstanceState: Bundle?): RecyclerView {
        val recyclerView = super.onCreateRecyclerView(inflater, parent, savedInstanceState)
        recyclerView.overScrollMode = View.OVER_SCROLL_NEVER
        return recyclerView
    }

    /**
     * This is a depth-first search that stops at the first match. A group whose own key matches is
     * removed whole before its children are checked. For example, with group G holding X, removing
     * "X" recurses into G, removes X from G, returns true and ends the outer loop.
     */
    private fun removePreference(key: String, preferenceGroup: PreferenceGroup): Boolean {
        for (i in 0 until preferenceGroup.preferenceCount) {
            val childPreference = preferenceGroup.getPreference(i)
            // Keys are compared after passing through BaseUtils.notNull, since childPreference.key
            // may be null.
            if (BaseUtils.notNull(childPreference.key) == key) {
                return preferenceGroup.removePreference(childPreference)
            }
            if (childPreference is PreferenceGroup) {
                if (removePreference(key, childPreference)) {
                    return true
                }
            }
        }
        return false
    }

    override fun removePreference(key: String) = removePreference(key, preferenceScreen)

    /**
     * These overrides satisfy IBaseFragment with no view lookup, no subscription and no dialog
     * handling. Subclasses override onAcctMgmt and hasBulletins when needed.
     */
    override fun findViewById(id: Int): View? = null
    override fun getFragment(): Fragment = this
    override fun getSubscription(): BaseSubscription? = null
    override fun locateSubscription(): BaseSubscription? = null
    override fun onPrepareDialog(dialogId: Int, dialog: Dialog?, args: Bundle?) = false
    open fun onAcctMgmt() {}
    open fun hasBulletins() = false
}
