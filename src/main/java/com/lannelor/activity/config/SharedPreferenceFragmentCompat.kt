/*
 * Base preference fragment that logs each lifecycle callback through BaseFragmentLogic.logState
 * before calling the superclass, and gives each instance its own named logger. The logger is built
 * in init from loggerName() and the identity hash, so two instances of one class log under
 * different names. The fragment also passes storage-permission results on to child fragments that
 * implement IBaseFragment.
 */
package com.lannelor.activity.config

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.preference.PreferenceFragmentCompat
import com.lannelor.activity.base.BaseFragmentLogic
import com.lannelor.activity.base.IBaseFragment
import com.connection.util.ILog
import com.log.ILogable
import utils.NamedLogger

abstract class SharedPreferenceFragmentCompat : PreferenceFragmentCompat(), ILogable {

    val logger: ILog

    init {
        // loggerName() runs from the initializer, so an override that reads subclass properties
        // sees them before the subclass has set them.
        logger = NamedLogger("${loggerName()}@${hashCode()}")
    }

    //region Lifecycle callbacks
    override fun onAttach(context: Context) {
        // In every callback the log comes before super, so the entry is written even if the
        // superclass call throws.
        BaseFragmentLogic.logState(this, "onAttach()")
        super.onAttach(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        BaseFragmentLogic.logState(this, "onCreate()")
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        BaseFragmentLogic.logState(this, "onCreateView()")
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        BaseFragmentLogic.logState(this, "onViewCreated()")
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        BaseFragmentLogic.logState(this, "onActivityCreated()")
        super.onActivityCreated(savedInstanceState)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        BaseFragmentLogic.logState(this, "onViewStateRestored()")
        super.onViewStateRestored(savedInstanceState)
    }

    override fun onStart() {
        BaseFragmentLogic.logState(this, "onStart()")
        super.onStart()
    }

    override fun onResume() {
        BaseFragmentLogic.logState(this, "onResume()")
        super.onResume()
    }

    override fun onPause() {
        BaseFragmentLogic.logState(this, "onPause()")
        super.onPause()
    }

    override fun onStop() {
        BaseFragmentLogic.logState(this, "onStop()")
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        BaseFragmentLogic.logState(this, "onSaveInstanceState()")
        super.onSaveInstanceState(outState)
    }

    override fun onDestroyView() {
        BaseFragmentLogic.logState(this, "onDestroyView()")
        super.onDestroyView()
    }

    override fun onDestroy() {
        BaseFragmentLogic.logState(this, "onDestroy()")
        super.onDestroy()
    }

    override fun onDetach() {
        BaseFragmentLogic.logState(this, "onDetach()")
        super.onDetach()
    }

    /**
     * Returns the field built in init, so the name stays the same for the life of the instance.
     */
    override fun logger(): ILog {
        return logger
    }
    //endregion Lifecycle callbacks

    open fun storagePermissionsChanged(granted: Boolean) {
        // Only direct children of this fragment get the call; children that are not IBaseFragment
        // are skipped.
        childFragmentManager.fragments.forEach {
            if (it is IBaseFragment) {
                it.storagePermissionsChanged(granted)
            }
        }
    }
}
