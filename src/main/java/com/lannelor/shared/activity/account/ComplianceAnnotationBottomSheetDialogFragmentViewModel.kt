/*
 * Holds the bottom sheet's state in a StateFlow built from the fragment arguments, and sends the
 * sheet's compliance telemetry. A learn-more click reports the click, opens the FAQ when a tag
 * exists and sets a flag. Dismissal sends the OK event only while that flag is unset, so a click
 * must come before dismissal to suppress it.
 */
package com.lannelor.shared.activity.account

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import com.lannelor.shared.structuredproperty.StructuredPropertyResponse
import com.lannelor.shared.util.FAQUtils
import control.Control
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class ComplianceAnnotationBottomSheetDialogFragmentViewModel(savedState: SavedStateHandle) : ViewModel() {

  var m_state: MutableStateFlow<ComplianceAnnotationBottomSheetDialogViewState> =
    MutableStateFlow(
      ComplianceAnnotationBottomSheetDialogViewState(
        isLearnMoreClicked = false,
        response = savedState.get(ComplianceAnnotationBottomSheetDialogFragment.STRUCTURED_PROPERTY_RESPONSE_KEY) ?: StructuredPropertyResponse(),
        screen = savedState.get(ComplianceAnnotationBottomSheetDialogFragment.SCREEN_KEY),
        structuredProperty = savedState.get(ComplianceAnnotationBottomSheetDialogFragment.STRUCTURED_PROPERTY_KEY)
      )
    )

  /**
   * A read-only view of the same flow, which the fragment reads and collects.
   */
  var m_immutableState = m_state as StateFlow<ComplianceAnnotationBottomSheetDialogViewState>

  fun sendLearnMoreClickedDataAndOpenLink() {
    Control.instance()
      .telemetryManager
      .sendComplianceLearnMoreClickedEvent(
        m_state.value.screen,
        m_state.value.structuredProperty
      )
    m_state.value.response.faqTag?.let { faqTag ->
      Control.instance().telemetryManager.sendComplianceFaqOpenedEvent(faqTag)
      FAQUtils.openFaq(faqTag, m_state.value.response.title)
    }
    // This changes the current value in place instead of emitting a new state, and dialogDismissed
    // reads the flag back from that same object.
    m_state.value.isLearnMoreClicked = true
  }

  fun dialogDismissed() {
    // For example, if learn more is clicked and the sheet is then dismissed, the flag is true and
    // only the learn-more events go out; if the sheet is closed without a click, the OK event is
    // sent.
    if (!m_state.value.isLearnMoreClicked) {
      Control.instance()
        .telemetryManager
        .sendComplianceOkEvent(
          m_state.value.screen,
          m_state.value.structuredProperty
        )
    }
  }
}
