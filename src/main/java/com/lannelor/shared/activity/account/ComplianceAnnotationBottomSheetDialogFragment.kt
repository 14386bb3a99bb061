/*
 * Shows a bottom sheet with compliance details for a structured property. newInstance puts the
 * response, screen and property name into the fragment arguments. onCreate passes those arguments
 * to a SavedStateViewModelFactory, so the view model reads them back from its SavedStateHandle.
 * onViewCreated fills texts and adapters once from the current state, then starts a collector that
 * sets list and timeline visibility. Learn-more clicks and dismissal are reported through the view
 * model, and its learn-more flag decides whether dismissal sends the OK event.
 */
package com.lannelor.shared.activity.account

import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.lannelor.shared.R
import com.lannelor.shared.structuredproperty.StructuredPropertyResponse
import com.lannelor.shared.ui.TwsBottomSheetDialogFragment
import com.lannelor.shared.ui.component.LinkTextView
import com.lannelor.shared.util.BaseUIUtil
import control.AllowedFeatures
import utils.TwsPrivacyModeSnackbar

class ComplianceAnnotationBottomSheetDialogFragment : TwsBottomSheetDialogFragment() {

  private lateinit var m_viewModel: ComplianceAnnotationBottomSheetDialogFragmentViewModel
  private lateinit var m_tvTitle: TextView
  private lateinit var m_tvTopDesc: TextView
  private lateinit var m_tvTableTitle: TextView
  /**
   * Its adapter is attached in renderStatic, while its visibility is set only in renderDynamic.
   */
  internal lateinit var m_rvTable: RecyclerView
  private lateinit var m_tvBottomDescTitle: TextView
  private lateinit var m_tvBottomDesc: TextView
  private lateinit var m_btnLearnMore: Button
  internal lateinit var m_tvTimelineTitle: TextView
  internal lateinit var m_rvTimeline: RecyclerView
  /**
   * Its visibility is set only in setupDescriptionWithClickableLearnMore; when that is not called,
   * it keeps whatever visibility it was inflated with.
   */
  private lateinit var m_tvBottomDescLearnMore: LinkTextView

  companion object {

    const val TAG = "ComplianceAnnotationBottomSheetDialogFragment"
    const val STRUCTURED_PROPERTY_RESPONSE_KEY = "STRUCTURED_PROPERTY_RESPONSE_KEY"
    const val SCREEN_KEY = "SCREEN_KEY"
    const val STRUCTURED_PROPERTY_KEY = "STRUCTURED_PROPERTY_KEY"

    /**
     * Each value is stored under its companion key, and the view model's SavedStateHandle reads
     * the values back under the same keys; the response goes in through putParcelable.
     */
    fun newInstance(
      structuredPropertyResponse: StructuredPropertyResponse,
      screen: String,
      structuredProperty: String
    ): ComplianceAnnotationBottomSheetDialogFragment {
      val fragment = ComplianceAnnotationBottomSheetDialogFragment()
      val args = Bundle().apply {
        putParcelable(STRUCTURED_PROPERTY_RESPONSE_KEY, structuredPropertyResponse)
        putString(SCREEN_KEY, screen)
        putString(STRUCTURED_PROPERTY_KEY, structuredProperty)
      }
      fragment.arguments = args
      return fragment
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Passing the fragment arguments as default args is what puts the three newInstance values
    // into the view model's SavedStateHandle; the provider scopes the view model to this fragment.
    val saveStateViewModelFactory = SavedStateViewModelFactory(requireActivity().application, this, this.arguments)
    m_viewModel = ViewModelProvider(
      this,
      saveStateViewModelFactory
    ).get(
      ComplianceAnnotationBottomSheetDialogFragmentViewModel::class.java
    )
  }

  /**
   * Every lateinit view field is assigned here, so renderStatic and renderDynamic must run only
   * after this method, as onViewCreated arranges.
   */
  override fun onCreateViewGuarded(layoutInflater: LayoutInflater, viewGroup: ViewGroup?, bundle: Bundle?): View {
    val view = layoutInflater.inflate(
      R.layout.compliance_annotation_bottom_sheet_dialog_fragment,
      viewGroup,
      false
    )
    m_tvTitle = view.findViewById(R.id.tvTitle)
    m_tvTopDesc = view.findViewById(R.id.tvTopDesc)
    m_tvTableTitle = view.findViewById(R.id.tvTableTitle)
    m_rvTable = view.findViewById(R.id.rvTable)
    m_tvBottomDescTitle = view.findViewById(R.id.tvBottomDescTitle)
    m_tvBottomDesc = view.findViewById(R.id.tvBottomDesc)
    m_btnLearnMore = view.findViewById(R.id.btnLearnMore)
    m_tvTimelineTitle = view.findViewById(R.id.tvTimelineTitle)
    m_rvTimeline = view.findViewById(R.id.rvTimeline)
    m_tvBottomDescLearnMore = view.findViewById(R.id.tvBottomDescLearnMore)
    return view
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(
      view,
      savedInstanceState
    )
    // renderStatic reads the state once to set texts and adapters, then renderDynamic keeps the
    // list and timeline visibility in step with the state flow.
    renderStatic()
    renderDynamic()
    TwsPrivacyModeSnackbar().showIfNeeded(this, view.findViewById(R.id.scrollView))
  }

  private fun renderStatic() {
    // This takes the current value once instead of collecting, so later state changes do not
    // re-run this text setup.
    val response = m_viewModel.m_immutableState.value.response

    // Each optional text follows the same pattern: when non-null it is shown with its text,
    // otherwise it is set to GONE so it takes no space.
    response.title?.let {
      m_tvTitle.visibility = View.VISIBLE
      m_tvTitle.text = response.title
    } ?: let {
      m_tvTitle.visibility = View.GONE
    }

    response.topDesc?.let {
      m_tvTopDesc.visibility = View.VISIBLE
      m_tvTopDesc.text = response.topDesc
    } ?: let {
      m_tvTopDesc.visibility = View.GONE
    }

    response.tableTitle?.let {
      m_tvTableTitle.visibility = View.VISIBLE
      m_tvTableTitle.text = response.tableTitle
    } ?: let {
      m_tvTableTitle.visibility = View.GONE
    }

    // The adapter is created and attached only when a table exists; showing or hiding the list is
    // left to renderDynamic.
    response.table?.let {
      val complianceAnnotationTableRowAdapter = ComplianceAnnotationTableRowAdapter()
      m_rvTable.adapter = complianceAnnotationTableRowAdapter
      complianceAnnotationTableRowAdapter.submitList(response.table)
    }

    response.bottomDescTitle?.let {
      m_tvBottomDescTitle.visibility = View.VISIBLE
      m_tvBottomDescTitle.text = response.bottomDescTitle
    } ?: let {
      m_tvBottomDescTitle.visibility = View.GONE
    }

    val bottomDesc = response.bottomDesc
    // The description text is set below, directly when there is no FAQ tag, otherwise in
    // setupDescriptionWithClickableLearnMore.
    m_tvBottomDesc.visibility = if (response.bottomDesc != null) View.VISIBLE else View.GONE

    // There are three cases: a FAQ tag with no description shows this standalone button; a FAQ tag
    // with a description uses the inline link instead; no FAQ tag shows neither.
    val showLearnMoreButton = response.faqTag != null && response.bottomDesc == null
    m_btnLearnMore.visibility = if (showLearnMoreButton) View.VISIBLE else View.GONE
    if (showLearnMoreButton) {
      m_btnLearnMore.setOnClickListener {
        m_viewModel.sendLearnMoreClickedDataAndOpenLink()
        // The view model sets its learn-more flag before this dismissal, so onDismiss then skips
        // the OK event.
        dismiss()
      }
    }

    if (response.faqTag != null && bottomDesc != null) {
      setupDescriptionWithClickableLearnMore(bottomDesc)
    } else if (bottomDesc != null) {
      // With no FAQ tag, the description is rendered as HTML but link movement is not enabled.
      m_tvBottomDesc.text = Html.fromHtml(bottomDesc)
    }

    val timelineTitle = response.timelineTitle
    // Only the text is set here; whether the timeline title is visible is decided in
    // renderDynamic.
    timelineTitle?.let { m_tvTimelineTitle.text = timelineTitle }

    response.timeline?.let {
      val complianceAnnotationTimelineRowAdapter = ComplianceAnnotationTimelineRowAdapter()
      m_rvTimeline.adapter = complianceAnnotationTimelineRowAdapter
      complianceAnnotationTimelineRowAdapter.submitList(response.timeline)
    }
  }

  /**
   * This is called only when both faqTag and bottomDesc are non-null; the inline learn-more link
   * is hidden when the AllowedFeatures UI check returns true.
   */
  private fun setupDescriptionWithClickableLearnMore(bottomDesc: String) {

    m_tvBottomDescLearnMore.visibility = if (!AllowedFeatures.useHsbcUi()) View.VISIBLE else View.GONE

    // The link text comes from the LEARN_MORE string; a tap goes to the callback below, which
    // reports the click, opens the FAQ and dismisses the sheet.
    m_tvBottomDescLearnMore.setText(BaseUIUtil.convertToStyledText("<a href=\"\">${getString(R.string.LEARN_MORE)}</a>"), TextView.BufferType.SPANNABLE)
    m_tvBottomDescLearnMore.linkClickCallback({
      m_viewModel.sendLearnMoreClickedDataAndOpenLink()
      dismiss()
    }, true)

    m_tvBottomDesc.text = Html.fromHtml(bottomDesc)
    // LinkMovementMethod makes links in the HTML description tappable, and the transparent
    // highlight keeps a tapped span from being tinted.
    m_tvBottomDesc.movementMethod = LinkMovementMethod.getInstance()
    m_tvBottomDesc.highlightColor = Color.TRANSPARENT
  }

  private fun renderDynamic() {
    // launchWhenResumed suspends the collector while the fragment is below RESUMED; a StateFlow
    // delivers its current value first, so the first collection sets the initial visibility.
    lifecycleScope.launchWhenResumed {
      m_viewModel.m_immutableState.collect { newState ->
        val response = newState.response

        m_rvTable.visibility = if (response.table != null) View.VISIBLE else View.GONE
        m_tvTimelineTitle.visibility = if (response.timelineTitle != null) View.VISIBLE else View.GONE
        m_rvTimeline.visibility = if (response.timeline != null) View.VISIBLE else View.GONE
      }
    }
  }

  /**
   * The view model is notified before the base dismissal runs, so it can send the OK event when
   * learn more was not clicked.
   */
  override fun onDismiss(dialog: DialogInterface) {
    m_viewModel.dialogDismissed()
    super.onDismiss(dialog)
  }
}
