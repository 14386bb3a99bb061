/*
 * Builds a set of bond feature indicators and keeps them in step with market data records. When
 * the view is created, one item view is inflated for each field in
 * BondDataField.CONTRACT_DETAILS_4_FEATURES. Each item is added to the container and to the Flow
 * helper, and stored in a map keyed by field. Each record update walks the same list, fills in the
 * item's label, picks a checkmark or close icon from the field's value, and hides items with no
 * value. onViewCreatedGuarded must fill the map before any update runs.
 */
package com.lannelor.activity.contractdetails4.section.bonds

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.helper.widget.Flow
import androidx.constraintlayout.widget.ConstraintLayout
import com.lannelor.activity.contractdetails.BondDataField
import com.lannelor.activity.contractdetails.ContractDetailsData
import com.lannelor.activity.contractdetails4.ContractDetails4BaseFragment
import com.lannelor.activity.contractdetails4.section.ContractDetails4SectionFragLogic
import com.lannelor.activity.contractdetails4.section.ContractDetails4SectionSubscription
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.base.BaseSubscription
import control.MktDataChangesSet
import control.Record
import org.json.JSONException

class ContractDetails4BondCharacteristicsFragment : ContractDetails4BaseFragment<ContractDetails4SectionSubscription>() {

    private lateinit var m_characteristicsContainer: ConstraintLayout
    private lateinit var m_characteristicsFlow: Flow

    /**
     * Holds one item view per feature field. It is filled once in onViewCreatedGuarded and read
     * with !! on every update, so it must hold every field of the features list.
     */
    private val m_featuresViewHolder: MutableMap<BondDataField, View> = mutableMapOf()

    override fun createSubscriptionImpl(
        key: BaseSubscription.SubscriptionKey,
        fragLogic: ContractDetails4SectionFragLogic,
        contractDetailsData: ContractDetailsData,
        vararg extraData: Any?
    ): ContractDetails4SectionSubscription {

        return ContractDetails4SectionSubscription(key, fragLogic, contractDetailsData, fragLogic.sectionDescriptor)
    }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        return inflater.inflate(R.layout.contract_details_4_bond_characteristic_section, container, false);
    }

    @Throws(JSONException::class)
    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {

        super.onViewCreatedGuarded(view, savedInstanceState);

        m_characteristicsContainer = view.findViewById(R.id.characteristic_container);
        m_characteristicsFlow = view.findViewById(R.id.bond_characteristics_flow);

        for (fieldType in BondDataField.CONTRACT_DETAILS_4_FEATURES) {

            val layoutInflater = LayoutInflater.from(view.context)
            val featureItemView = layoutInflater.inflate(R.layout.contract_details_4_bond_characteristic_item, m_characteristicsContainer, false).also {
                // Flow finds its views by id, so each inflated item needs its own id before it is
                // added.
                it.id = View.generateViewId()
            }

            // The item must be a child of the ConstraintLayout; the Flow only references it and
            // positions it.
            m_characteristicsContainer.addView(featureItemView)
            m_characteristicsFlow.addView(featureItemView)

            m_featuresViewHolder[fieldType] = featureItemView
        }
    }

    override fun updateFromRecordUi(record: Record, changes: MktDataChangesSet?) {

        BondDataField.CONTRACT_DETAILS_4_FEATURES.forEach { fieldType ->

            val fieldView = m_featuresViewHolder[fieldType]!!
            val characteristicTextView = fieldView.findViewById<TextView>(R.id.characteristic)
            characteristicTextView.setText(fieldType.labelResourceId())

            // If the record has no bond data, the value counts as null, and the item is hidden
            // below.
            val bondValue = if (record.bondData() != null) { fieldType.value(record) } else { null }
            if (bondValue != null) {

                val enabledImageView = fieldView.findViewById<ImageView>(R.id.feature_enabled)
                // Only the text "true", in any letter case, gives the checkmark; any other text,
                // such as "false" or "1", gives the close icon.
                enabledImageView.setImageResource(if (bondValue.toBoolean()) {
                    R.drawable.ic_checkmark
                } else {
                    R.drawable.ic_close
                })
            }

            fieldView.visibility = if (bondValue != null) { View.VISIBLE } else { View.GONE }
        }
    }
}
