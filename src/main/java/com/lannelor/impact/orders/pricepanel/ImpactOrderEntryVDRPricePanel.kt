/*
 * Drives an order-entry price panel that shows last, ask and bid prices, sizes and exchange codes
 * from a Record, in either a collapsed or an expanded layout whose choice is saved in user
 * storage. Construction looks up every view once and wires the chevron toggles and the
 * exchange-code popups, which read the stored snapshotRecord only when clicked. updateFromRecord
 * keeps the latest non-null record, uses its market-data availability to decide whether the
 * snapshot title and reload row show, then fills the price, size and code fields.
 * updateFromSnapshotRecord picks the free or paid reload-row logic, and the reload buttons do
 * nothing until setSnapshotOnClickListener gives them a listener.
 */
package com.lannelor.impact.orders.pricepanel

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.contractdetails.BBOExchangesDialog
import com.lannelor.shared.activity.contractdetails.SnapshotDialog
import com.lannelor.shared.persistent.UserPersistentStorage
import com.lannelor.shared.util.BaseUIUtil
import com.connection.util.BaseUtils
import control.Control
import control.MktDataAvailability
import control.Record
import utils.DateFormatHelper

class ImpactOrderEntryVDRPricePanel(private val pricePanelView: View) : ImpactOrderEntryPricePanelHelper {
  /**
   * The collapsed and expanded groups each hold their own reload button and timestamp, and every
   * method below updates both copies together so switching layouts shows the same state.
   */
  private val collapsedContainer: View              = pricePanelView.findViewById(R.id.collapsedContainer)
  private val collapsedLastPriceField: TextView     = collapsedContainer.findViewById(R.id.collapsedLastPriceField)
  private val collapsedVDRReloadButton: ImageView   = collapsedContainer.findViewById(R.id.collapsedVDRReloadButton)
  private val collapsedVDRTimestamp: TextView       = collapsedContainer.findViewById(R.id.collapsedVDRTimestamp)
  private val collapsedChevronButton: View          = collapsedContainer.findViewById(R.id.collapsedChevronButton)

  private val expandedContainer: View               = pricePanelView.findViewById(R.id.expandedContainer)
  private val expandedTopRow: View                  = expandedContainer.findViewById(R.id.expandedTopRow)
  private val expandedConsolidatedSnapshotTitle     = expandedTopRow.findViewById<View>(R.id.expandedConsolidatedSnapshotTitle)
  private val expandedVDRReloadButton: View         = expandedTopRow.findViewById(R.id.expandedVDRReloadButton)
  private val expandedVDRTimestamp: TextView        = expandedTopRow.findViewById(R.id.expandedVDRTimestamp)
  private val expandedChevronButton: View           = expandedTopRow.findViewById(R.id.expandedChevronButton)

  private val bidAskLastContainer: View             = pricePanelView.findViewById(R.id.bidAskLastContainer)

  // prices
  private val lastPriceField: TextView             = bidAskLastContainer.findViewById(R.id.lastPriceField)
  private val askPriceField: TextView              = bidAskLastContainer.findViewById(R.id.askPriceField)
  private val bidPriceField: TextView              = bidAskLastContainer.findViewById(R.id.bidPriceField)

  // sizes
  private val lastSizeField: TextView              = bidAskLastContainer.findViewById(R.id.lastSizeField)
  private val askSizeField: TextView               = bidAskLastContainer.findViewById(R.id.askSizeField)
  private val bidSizeField: TextView               = bidAskLastContainer.findViewById(R.id.bidSizeField)

  // bboeFieldTexts
  private val lastBBOEField: TextView               = bidAskLastContainer.findViewById(R.id.lastBBOEField)
  private val askBBOEField: TextView                = bidAskLastContainer.findViewById(R.id.askBBOEField)
  private val bidBBOEField: TextView                = bidAskLastContainer.findViewById(R.id.bidBBOEField)

  // bboeFieldHelpButtons
  private val lastBBOEhelpField: View              = bidAskLastContainer.findViewById(R.id.lastBBOEhelpField)
  private val askBBOEFhelpField: View              = bidAskLastContainer.findViewById(R.id.askBBOEhelpField)
  private val bidBBOEhelpField: View               = bidAskLastContainer.findViewById(R.id.bidBBOEhelpField)

  /**
   * Latest non-null record given to updateFromRecord; the popup listeners read it at click time,
   * so before the first update they pass null keys and codes to buildBboDataToDisplay.
   */
  private var snapshotRecord: Record? = null

  init {
    // Load chevron state from preferences
    val isExpanded = UserPersistentStorage.instance()?.impactOrderEntryPricePanelExpanded() ?: false

    // When no storage instance exists the saved flag falls back to false, so the panel starts
    // collapsed.
    collapsedContainer.visibility = if (isExpanded) View.GONE else View.VISIBLE
    expandedContainer.visibility = if (isExpanded) View.VISIBLE else View.GONE

    // Setup chevron click listeners
    collapsedChevronButton.setOnClickListener {
      // Layout switches only when storage exists, so the shown layout and the saved preference
      // cannot drift apart; with no storage the click does nothing.
      UserPersistentStorage.instance()?.let { storage ->
        storage.impactOrderEntryPricePanelExpanded(true)
        collapsedContainer.visibility = View.GONE
        expandedContainer.visibility = View.VISIBLE
      }
    }

    expandedChevronButton.setOnClickListener {
      UserPersistentStorage.instance()?.let { storage ->
        storage.impactOrderEntryPricePanelExpanded(false)
        collapsedContainer.visibility = View.VISIBLE
        expandedContainer.visibility = View.GONE
      }
    }

    // Each side has a help icon and a code text that open the same popup: last, ask and bid each
    // combine the record's exchange keys with that side's own exchange codes.
    lastBBOEhelpField.setOnClickListener { view ->
      BaseUIUtil.showTextInPopup(view, BBOExchangesDialog.buildBboDataToDisplay(snapshotRecord?.bboExchangeKeys(), snapshotRecord?.lastNBBOExchangeCodes()))
    }
    lastBBOEField.setOnClickListener { view ->
      BaseUIUtil.showTextInPopup(view, BBOExchangesDialog.buildBboDataToDisplay(snapshotRecord?.bboExchangeKeys(), snapshotRecord?.lastNBBOExchangeCodes()))
    }
    askBBOEFhelpField.setOnClickListener { view ->
      BaseUIUtil.showTextInPopup(view, BBOExchangesDialog.buildBboDataToDisplay(snapshotRecord?.bboExchangeKeys(), snapshotRecord?.askNBBOExchangeCodes()))
    }
    askBBOEField.setOnClickListener { view ->
      BaseUIUtil.showTextInPopup(view, BBOExchangesDialog.buildBboDataToDisplay(snapshotRecord?.bboExchangeKeys(), snapshotRecord?.askNBBOExchangeCodes()))
    }
    bidBBOEhelpField.setOnClickListener { view ->
      BaseUIUtil.showTextInPopup(view, BBOExchangesDialog.buildBboDataToDisplay(snapshotRecord?.bboExchangeKeys(), snapshotRecord?.bidNBBOExchangeCodes()))
    }
    bidBBOEField.setOnClickListener { view ->
      BaseUIUtil.showTextInPopup(view, BBOExchangesDialog.buildBboDataToDisplay(snapshotRecord?.bboExchangeKeys(), snapshotRecord?.bidNBBOExchangeCodes()))
    }
  }

  override fun setTitle(title: String?) {
    // No-op for VDR panel
  }

  /**
   * One listener serves both reload buttons so either layout can request a snapshot; whether the
   * buttons are visible or enabled is set separately by the reload-row methods.
   */
  override fun setSnapshotOnClickListener(listener: View.OnClickListener) {
    collapsedVDRReloadButton.setOnClickListener(listener)
    expandedVDRReloadButton.setOnClickListener(listener)
  }

  /**
   * Updates the price panel UI with record data
   */
  override fun updateFromRecord(snapshotRecord: Record?) {
    // A null record changes nothing, leaving the fields and the stored record as they were.
    if (snapshotRecord != null) {
      run {
        if (this.snapshotRecord != snapshotRecord) {
          this.snapshotRecord = snapshotRecord
        }
      }
      // The consolidated-snapshot title shows for a free VDR snapshot or a paid snapshot; the
      // reload buttons and timestamps are first shown only for a paid one.
      val freeVDRSnapshot = MktDataAvailability.isIncompleteWithVdr(snapshotRecord.mktDataAvailability())
      val paidSnapshot = MktDataAvailability.isSnapshot(snapshotRecord.mktDataAvailability())
      val visibility = freeVDRSnapshot || paidSnapshot
      BaseUIUtil.visibleOrInvisible(visibility, expandedConsolidatedSnapshotTitle)
      run {
        BaseUIUtil.visibleOrInvisible(
          paidSnapshot,
          expandedVDRReloadButton,
          expandedVDRTimestamp,
          collapsedVDRTimestamp,
          collapsedVDRReloadButton
        )
      }
      // This runs after the blanket visibility above so the per-state rules win; for example, a
      // free VDR record past the refresh timeout with no pending request has its buttons first
      // hidden, then set VISIBLE here.
      if (visibility) {
        updateFromSnapshotRecord(snapshotRecord)
      }
      val currency = snapshotRecord.currency()

      // One formatted string feeds both the collapsed and the expanded last-price field.
      val lastPriceText = formatLastPrice(snapshotRecord)
      collapsedLastPriceField.text = lastPriceText
      lastPriceField.text = lastPriceText

      askPriceField.text = formatPrice(snapshotRecord.askPrice(), currency)
      bidPriceField.text = formatPrice(snapshotRecord.bidPrice(), currency)

      lastSizeField.text = formatSize(snapshotRecord.lastSize())
      askSizeField.text = formatSize(snapshotRecord.askSize())
      bidSizeField.text = formatSize(snapshotRecord.bidSize())

      val lastBBOEText = snapshotRecord.lastNBBOExchangeCodes()
      lastBBOEField.text = lastBBOEText
      // The help icon's content description gets the same text the popup would show, built from
      // the record just stored, so the accessibility text matches the click result.
      lastBBOEhelpField.contentDescription = BBOExchangesDialog.buildBboDataToDisplay(this.snapshotRecord?.bboExchangeKeys(), lastBBOEText)

      val askBBOEtext = snapshotRecord.askNBBOExchangeCodes()
      askBBOEField.text = askBBOEtext
      askBBOEFhelpField.contentDescription = BBOExchangesDialog.buildBboDataToDisplay(this.snapshotRecord?.bboExchangeKeys(), askBBOEtext)

      val bidBBOEText = snapshotRecord.bidNBBOExchangeCodes()
      bidBBOEField.text = bidBBOEText
      bidBBOEhelpField.contentDescription = BBOExchangesDialog.buildBboDataToDisplay(this.snapshotRecord?.bboExchangeKeys(), bidBBOEText)

      // A side whose exchange codes count as null has both its code text and help icon removed
      // from the layout, not just hidden.
      BaseUIUtil.visibleOrGone(!BaseUtils.isNull(lastBBOEText), lastBBOEhelpField, lastBBOEField)
      BaseUIUtil.visibleOrGone(!BaseUtils.isNull(askBBOEtext), askBBOEFhelpField, askBBOEField)
      BaseUIUtil.visibleOrGone(!BaseUtils.isNull(bidBBOEText), bidBBOEhelpField, bidBBOEField)
    }
  }

  /**
   * A record that is neither a free VDR snapshot nor a paid snapshot leaves the reload row
   * untouched.
   */
  override fun updateFromSnapshotRecord(snapshotRecord: Record) {
    if (MktDataAvailability.isIncompleteWithVdr(snapshotRecord.mktDataAvailability())) {
      updateFreeSnapshotReloadRowState(snapshotRecord)
    } else if (MktDataAvailability.isSnapshot(snapshotRecord.mktDataAvailability())) {
      updatePaidSnapshotReloadRowState(snapshotRecord)
    }
  }

  /**
   * For a free snapshot the reload row appears only once canRequestSnapshot allows it; otherwise
   * the timestamps are cleared and every reload control is removed from the layout.
   */
  private fun updateFreeSnapshotReloadRowState(record: Record) {
    if (canRequestSnapshot(record)) {
      // While a request is pending the reload buttons are gone but the timestamps stay visible.
      val visibility = if (record.snapshotRequestSent().get()) View.GONE else View.VISIBLE
      collapsedVDRReloadButton.visibility = visibility
      expandedVDRReloadButton.visibility = visibility
      collapsedVDRTimestamp.visibility = View.VISIBLE
      expandedVDRTimestamp.visibility = View.VISIBLE
      val dateOfReceedSnap = record.snapshotTime()
      // A missing snapshot time shows "--"; otherwise the time is formatted with the order-entry
      // snapshot date format.
      if (BaseUtils.isNotNull(dateOfReceedSnap)) {
        val formattedSnapshotTime = SnapshotDialog.getFormattedSnapshotTime(
          dateOfReceedSnap, DateFormatHelper.impactOEsnapShotDateFormat()
        )
        collapsedVDRTimestamp.text = formattedSnapshotTime
        expandedVDRTimestamp.text = formattedSnapshotTime
      } else {
        collapsedVDRTimestamp.text = "--"
        expandedVDRTimestamp.text = "--"
      }
    } else {
      collapsedVDRTimestamp.text = ""
      expandedVDRTimestamp.text = ""
      collapsedVDRTimestamp.visibility = View.GONE
      expandedVDRTimestamp.visibility = View.GONE
      collapsedVDRReloadButton.visibility = View.GONE
      expandedVDRReloadButton.visibility = View.GONE
    }
  }

  /**
   * For a paid snapshot the controls stay visible, as set by updateFromRecord; here the buttons
   * are only disabled while a request is pending, which also blocks repeat requests.
   */
  private fun updatePaidSnapshotReloadRowState(record: Record) {
    val enabled = !record.snapshotRequestSent().get()
    collapsedVDRReloadButton.isEnabled = enabled
    expandedVDRReloadButton.isEnabled = enabled
    if (enabled) {
      val dateOfReceedSnap = record.snapshotTime()
      if (BaseUtils.isNotNull(dateOfReceedSnap)) {
        val formattedSnapshotTime = SnapshotDialog.getFormattedSnapshotTime(
          dateOfReceedSnap, DateFormatHelper.impactOEsnapShotDateFormat()
        )
        collapsedVDRTimestamp.text = formattedSnapshotTime
        expandedVDRTimestamp.text = formattedSnapshotTime
      } else {
        collapsedVDRTimestamp.text = "--"
        expandedVDRTimestamp.text = "--"
      }
    } else {
      // During a pending paid request both timestamps show the loading text in place of a time.
      val loadingStr: String = SnapshotDialog.LOADING
      collapsedVDRTimestamp.text = loadingStr
      expandedVDRTimestamp.text = loadingStr
    }
  }

  private fun canRequestSnapshot(record: Record): Boolean {
    // Strictly greater: with a passed value of 30 and a timeout of 20 a request is allowed, but at
    // exactly 20 it is not.
    return record.getPassedFromSnapshot() > Control.instance().snapshotRefreshTimeout()
  }
}
