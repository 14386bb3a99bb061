package com.lannelor.ui.manageitems

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.lannelor.activity.base.BaseFragment
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.ui.manageitems.ManageItemsAdapter

/**
 * Fragment that shows the manageable items of the model
 * selected by the storage key passed in through Bundle
 */
class ManageItemsFragment : BaseFragment<BaseSubscription>() {
    /**
     * View model holding the manage-items model for the storage key
     */
    private lateinit var viewModel: ManageItemsViewModel
    /**
     * View assigned in [onViewCreatedGuarded]
     */
    private lateinit var rvList : RecyclerView
    /**
     * Adapter assigned in [onViewCreatedGuarded]
     */
    private var adapter: ManageItemsAdapter? = null

    /**
     * See [BaseFragment.onCreateGuarded]
     */
    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        // Passing the fragment arguments as default state puts STORAGE_KEY_ARGUMENT into the
        // SavedStateHandle, which ManageItemsViewModel reads in its constructor.
        viewModel = ViewModelProvider(this,
            SavedStateViewModelFactory(requireActivity().application, this, arguments)
        ).get(ManageItemsViewModel::class.java)
    }

    /**
     * See [BaseFragment.onCreateViewGuarded]
     */
    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?,
                                     savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.manage_items_fragment, container, false)
    }

    /**
     * Connect the UI components in this fragment placing the data model in there.
     * See [BaseFragment.onViewCreatedGuarded]
     */
    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        val activity = this.activity
        if (activity == null) {
            // The title is skipped, not fatal, when the fragment has no activity; the list is
            // still set up.
            logger().err("FragmentActivity was null inside ${loggerName()}")
        } else {
            activity.title = viewModel.model.pageTitle()
        }
        rvList = view.findViewById(R.id.rvList)
        // Item animations are turned off for this list.
        rvList.itemAnimator = null
        // The adapter edits viewModel.model directly, so the edits survive rotation and are saved
        // when the view model is cleared.
        adapter = ManageItemsAdapter(rvList, viewModel.model)
    }

    /**
     * This fragment needs no data subscription, so every key gets the null subscription.
     */
    override fun createSubscription(key: BaseSubscription.SubscriptionKey,
                                    vararg extraData: Any?): BaseSubscription = BaseSubscription.NULL_SUBSCRIPTION

    override fun loggerName(): String {
        return "ManageItemsFragment"
    }

    companion object {
        const val STORAGE_KEY_ARGUMENT = "STORAGE_KEY_ARGUMENT"

        /**
         * Factory method to set up our Bundle and fragment. This class gives us the benefit of
         * 1. hiding details of constructing this fragment
         * 2. ensures the arguments get added when they're created.
         */
        fun newInstance(key: String): ManageItemsFragment {
            // Arguments must be set through this method; onCreateGuarded hands them to the view
            // model, which throws if the key is absent.
            val frag = ManageItemsFragment()
            val bundle = Bundle()
            bundle.putString(STORAGE_KEY_ARGUMENT, key)
            frag.arguments = bundle
            return frag
        }
    }
}
