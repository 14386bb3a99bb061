/*
 * Hosts a bottom sheet whose pages are order editors in a ViewPager2, one page per editor type,
 * and pages change only when code moves them. onCreate reads the starting editor type from the
 * arguments or from saved state. The pager is wired up only once both the view and a listener
 * exist, whichever arrives last. Each page change tells the listener which editor type is shown.
 * Companion helpers look the fragment up by FRAGMENT_TAG and pass on enable, refresh and dismiss
 * requests, and they do nothing when no such fragment is attached.
 */
package com.lannelor.shared.activity.orders.oe2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.widget.ViewPager2
import com.lannelor.shared.R
import com.google.android.material.bottomsheet.BottomSheetBehavior

class Oe2EditorBottomSheetDialog : Fragment() {
    private lateinit var m_viewPager : ViewPager2
    /**
     * Anyone can read this, but it is set only through modifiedValueListener, so that setting it
     * also tries to set up the pager.
     */
    var m_modifiedValueListener: OnEditorModifiedListener? = null
        private set
    /**
     * The adapter keeps the listener present at setup. Later calls change only this field, which
     * page-change reports, displayNextEditor and dismiss read.
     */
    fun modifiedValueListener(listener: OnEditorModifiedListener?) {
        m_modifiedValueListener = listener
        initializeViewPager()
    }

    private lateinit var m_editorAdapter: OrderEditorControlAdapter
    // Arguments
    private lateinit var m_editorInitializerData: Oe2EditorControlInfo

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fresh instance takes its type from the newInstance arguments, and a bundle without
        // that entry throws.
        if (savedInstanceState == null) {
            arguments?.let {
                it.getParcelable<Oe2EditorControlInfo>(
                    ARG_INITIALIZER_DATA
                )?.let {
                    m_editorInitializerData = it
                } ?: throw IllegalArgumentException(
                    "Initial configuration should be provided"
                )
            }
        } else {
            // After recreation the type saved by onSaveInstanceState is required instead.
            savedInstanceState.getParcelable<Oe2EditorControlInfo>(
                SAVED_STATE_INITIALIZER_DATA
            )?.let {
                m_editorInitializerData = it
            } ?: throw IllegalArgumentException(
                "Initial configuration should be provided"
            )
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.oe2_editor_bottom_sheet_dialog,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // from() throws unless the inflated root is a child of a CoordinatorLayout with a
        // BottomSheetBehavior.
        val bottomSheetBehavior = BottomSheetBehavior.from(view)
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        // A peek height of zero together with skipCollapsed means a downward drag goes straight to
        // hidden instead of resting collapsed.
        bottomSheetBehavior.peekHeight = 0
        bottomSheetBehavior.skipCollapsed = true
        bottomSheetBehavior.isHideable = true
        bottomSheetBehavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                when (newState) {
                    // Dragging the sheet out of view counts as dismissal, so the listener gets
                    // onDonePressed and the fragment is removed.
                    BottomSheetBehavior.STATE_HIDDEN -> {
                        dismiss()
                    }
                    else -> {}
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
            }
        })
        m_viewPager = view.findViewById(R.id.view_pager)
        initializeViewPager()
        view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
    }

    // Runs only once both the view pager and the listener are available
    private fun initializeViewPager() {
        // Runs only when the pager and listener are both set and the adapter is not yet built, so
        // setup happens at most once per instance.
        if (!(::m_viewPager.isInitialized && m_modifiedValueListener != null && !::m_editorAdapter.isInitialized)) {
            return
        }

        m_editorAdapter =
            OrderEditorControlAdapter(
                m_editorModifiedListener = m_modifiedValueListener!!,
                m_dismissAction = {
                    dismiss()
                }
            )
        m_viewPager.apply {
            adapter = m_editorAdapter
            offscreenPageLimit = 1
            // A no-op transformer and disabled swiping mean pages move only through setCurrentItem
            // calls in this class.
            setPageTransformer { _, _ -> }
            isUserInputEnabled = false
        }

        val onPageChangedListener = object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                m_editorAdapter.apply {
                    // Rebinds the page that has just been selected so its editor refreshes, then
                    // reports that page's editor type.
                    notifyItemChanged(position)
                    m_filteredEditors[position].let { displayedEditorType ->
                        m_modifiedValueListener?.run {
                            onEditorTypeChanged(displayedEditorType)
                        }
                    }
                }
            }
        }

        m_viewPager.setCurrentItem(
            m_editorAdapter.m_filteredEditors.indexOf(
                m_editorInitializerData.startingEditorType
            ), false
        )
        // Called by hand for the starting page, because the callback is registered only after the
        // initial jump.
        onPageChangedListener.onPageSelected(m_viewPager.currentItem)
        m_viewPager.registerOnPageChangeCallback(onPageChangedListener)
    }

    /**
     * Unlike update and enableEditor, this does not check that setup has finished.
     */
    fun updateEditorType(editorType: Oe2EditorType) {
        m_viewPager.setCurrentItem(m_editorAdapter.m_filteredEditors.indexOf(editorType), false)
    }

    fun enableEditor(enabled: Boolean, editorToEnable: Oe2EditorType) {
        if(::m_editorAdapter.isInitialized){
            m_editorAdapter.enableEditor(enabled,editorToEnable)
        }
    }

    /**
     * Rebinds one page, passing the payload to notifyItemChanged. Types missing from the filtered
     * list, and calls made before setup, are ignored.
     */
    fun update(editorType: Oe2EditorType,payLoad:String? = null) {
        if(::m_editorAdapter.isInitialized) {
            m_editorAdapter.m_filteredEditors.indexOf(editorType).also {
                if (it != -1) {
                    m_editorAdapter.notifyItemChanged(it, payLoad)
                }
            }
        }
    }

    private fun updateFromRecord()
            = update(Oe2EditorType.QUANTITY,"PERCENT_INPUT_CHANGED")

    fun requestNextEditor() = displayNextEditor()

    /**
     * With three pages, from page 1 it animates to page 2. From page 2, the last one, it reports
     * onPreviewPressed and then dismisses, which also reports onDonePressed.
     */
    private fun displayNextEditor() {
        m_viewPager.currentItem.let {
            if (it +1 < m_editorAdapter.itemCount) {
                m_viewPager.setCurrentItem(it + 1)
            } else {
                m_modifiedValueListener?.onPreviewPressed()
                dismiss()
            }
        }
    }

    /**
     * Each call reports onDonePressed before the removal is committed.
     */
    fun dismiss() {
        m_modifiedValueListener?.onDonePressed()
        parentFragmentManager.beginTransaction().apply {
            remove(this@Oe2EditorBottomSheetDialog)

        }.commit()
    }

    companion object {
        const val FRAGMENT_TAG = "OrderEntryEditorBottomSheetDialog"
        private const val ARG_INITIALIZER_DATA = "ARG_INITIALIZER_DATA"
        private const val SAVED_STATE_INITIALIZER_DATA = "SAVED_STATE_INITIALIZER_DATA"

        /**
         * The arguments carry the starting editor type that onCreate requires.
         */
        @JvmStatic
        fun newInstance(initialConfiguration: Oe2EditorControlInfo): Oe2EditorBottomSheetDialog {
            return Oe2EditorBottomSheetDialog().apply {
                arguments = Bundle().apply {
                    putParcelable(ARG_INITIALIZER_DATA, initialConfiguration)
                }
            }
        }

        @JvmStatic
        fun dismissEditor(fragmentActivity: FragmentActivity):Boolean {
            val fragment = fragmentActivity.supportFragmentManager.findFragmentByTag(FRAGMENT_TAG)
            return if (fragment is Oe2EditorBottomSheetDialog) {
                fragment.dismiss()
                true
            } else {
                false
            }
        }

        @JvmStatic
        fun enableEditor(activity: FragmentActivity?, enabled: Boolean, editorToEnable: Oe2EditorType) {
            getEditorFragmentIfAvailable(activity)?.let {
                it.enableEditor(enabled, editorToEnable)
            }
        }

        @JvmStatic
        fun updateEditor(activity: FragmentActivity?, editorType: Oe2EditorType) {
            getEditorFragmentIfAvailable(activity)?.let {
                it.update(editorType)
            }
        }

        @JvmStatic
        fun updateEstimateLabel(activity: FragmentActivity?) {
            getEditorFragmentIfAvailable(activity)?.let {
                it.update(Oe2EditorType.AMOUNT,"ESTIMATED_AMOUNT_CHANGE")
                it.update(Oe2EditorType.QUANTITY,"ESTIMATED_AMOUNT_CHANGE")
            }
        }

        @JvmStatic
        fun valueChangedByField(activity: FragmentActivity?, editorType: Oe2EditorType) {
            getEditorFragmentIfAvailable(activity)?.let {
                it.update(editorType,"SPINNER_SELECTION_CHANGED")
            }
        }

        @JvmStatic
        fun updateFromRecord(activity: FragmentActivity?){
            getEditorFragmentIfAvailable(activity)?.updateFromRecord()
        }

        /**
         * Gives null when the activity is null or no fragment of this class is tagged, which makes
         * the helpers above do nothing.
         */
        fun getEditorFragmentIfAvailable(activity: FragmentActivity?)
            = activity?.supportFragmentManager?.findFragmentByTag(FRAGMENT_TAG)
                as? Oe2EditorBottomSheetDialog
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saved state maps the pager position back through the adapter's filtered editors; before
        // the adapter exists it falls back to Oe2EditorType.values().
        (if (::m_editorAdapter.isInitialized) {
            m_editorAdapter.m_filteredEditors[m_viewPager.currentItem]
        } else {
            Oe2EditorType.values()[m_viewPager.currentItem]
        }).let {
            // Only the page shown at the time is saved, so after recreation the pager reopens on
            // that editor.
            outState.putParcelable(SAVED_STATE_INITIALIZER_DATA, Oe2EditorControlInfo(it))
        }
    }
}
