/*
 * Event trading bottom sheet for a single contract. newInstance copies the fields of a Record into
 * a ContractSelectedParcelable stored in the arguments. subscriptionData reads that parcelable
 * back, and onViewCreated derives the title, subtitle and message from it. The SSO parameters open
 * a buy for the contract's conid. requiredMktData declares IS_EVENT_TRADING as the one market data
 * field needed, which newInstance then reads through isEventTrading.
 */
package com.lannelor.impact.app.eventtrader

import amc.persistent.QuotePersistentItem
import android.os.Bundle
import android.view.View
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.selectcontract.ContractSelectedParcelable
import com.lannelor.shared.i18n.L
import contract.ConidEx
import contract.ContractInfo
import contract.SecType
import control.Record
import mktdata.FlagsHolder
import mktdata.MktDataField
import utils.FeaturesHelper

class EventTraderContractBottomSheetDialog : EventTraderBottomSheetDialog<ContractSelectedParcelable>() {

	public override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		// Must run first, because the base class sets the text views that setTitle and the other
		// setters use.
		super.onViewCreated(view, savedInstanceState)

		val info: ContractInfo = subscriptionData().contractInfo()
		val title: String = ContractInfo.getDescription(info.conidEx(),
				info.secType(),
				info.symbol(),
				info.description1(),
				info.description2(),
				info.description4(),
				info.isEventTrading).toString()

		val type: String
		val secType: SecType = SecType.get(info.secType())
		// Combos get a fixed combo label; any other type shows its security type display name.
		if (secType == SecType.BAG) {
			type = L.getString(R.string.IMPACT_COMBO_CONTRACT)
		} else type = secType.displayName()

		val message: String = L.getString(R.string.IMPACT_FORECAST_TRADER_CONTRACT_MESSAGE_AB, title, FeaturesHelper.ABStrings.forecastTraderLabel(false))

		setTitle(title)
		setSubtitle(type)
		setMessage(message)
	}

	override fun subscriptionData(): ContractSelectedParcelable {
		val args: Bundle = requireArguments()
		// The key must match the one used in newInstance. A dialog created without those arguments
		// throws here.
		val data: ContractSelectedParcelable? = args.getParcelable("com.lannelor.contractdetails.data")
		return data!!
	}

	override fun ssoParams(): Map<String?, String?>? {
		val params: MutableMap<String?, String?> = HashMap()
		params.put("conid", subscriptionData().conidExchObj().conid().toString())
		// The side is always buy, whatever the contract.
		params.put("side", "buy")

		return params
	}

	override fun tag(): String {
		return TAG
	}

	companion object {
		private const val TAG: String = "EventTraderContractBottomSheetDialog"

		@JvmStatic
		fun newInstance(record: Record): EventTraderContractBottomSheetDialog {
			val d = EventTraderContractBottomSheetDialog()

			val args = Bundle()
			// The symbol is the underlying taken from the contract details, which is read
			// separately from record.underlying().
			args.putParcelable("com.lannelor.contractdetails.data", ContractSelectedParcelable(QuotePersistentItem.Builder(ConidEx(record.conidExch()))
					.underlying(record.underlying())
					.companyName(record.companyName())
					.secType(record.secType())
					.symbol(record.getOrCreateContractDetails().underlying())
					.description(record.contractDescription1(),
							record.contractDescription2(),
							record.contractDescription3(),
							record.contractDescription4())
					.listingExch(record.getExchangeOrListingExchange())
					.extPosHolder(record.extPosHolder())
					.isEventTrading(record.isEventTrading)
					.build()))
			d.arguments = args
			return d
		}

		@JvmStatic
		fun requiredMktData(): FlagsHolder {
			return FlagsHolder(MktDataField.IS_EVENT_TRADING)
		}
	}
}
