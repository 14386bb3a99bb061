/*
 * Carries the inputs for an order-conditions screen: the last conditions message and the available
 * conditions as JSON text, order capability flags, display strings, the account or alloc id and
 * the contract id. It is Parcelable, so it can be written to an Android Parcel and rebuilt from
 * one. writeToParcel and CREATOR.createFromParcel must handle the same ten fields in the same
 * order, with booleans stored as 0/1 ints. equals, hashCode and toString are written by hand and
 * cover every field, the way a data class would.
 */
package com.lannelor.activity.orders.orderconditions

import android.os.Parcel
import android.os.Parcelable

/**
 * Only orderConditionsMessageJson is nullable at the type level, although
 * cancelIfSupportedOrderTypeDisplayNames may hold null entries.
 */
class OrderConditionsFragmentParams( // NOPMD - too long
    /**
     * the last conditions message transmitted
     */
    val orderConditionsMessageJson: String?,
    /**
     * the conditions that may be selected
     */
    val availableConditionListJson: String,
    /**
     * does the order allow conditional cancellation
     */
    val isConditionalCancellationAllowed: Boolean,
    /**
     * does the order allow placement outside trading hours?
     */
    val isOutsideTradingHoursAllowed: Boolean,
    /**
     * the user-readable display of the tif token for the main order time-in-force
     */
    val timeInForceTokenDisplayName: String,
    /**
     * should animations be used to represent conditional changes?
     */
    val useListAnimations: Boolean,
    /**
     * are we in modify mode or in create mode?
     */
    val isModifyMode: Boolean,
    /**
     * the selected account or alloc id
     */
    val selectedAccountOrAllocId: String,
    /**
     * the security being traded
     */
    val contractConidEx: String,
    /**
     * The display names of the order types that should have conditional
     * cancellation turned on.
     */
    val cancelIfSupportedOrderTypeDisplayNames: List<String?>,
) : Parcelable {
    /**
     * Compares every constructor field with ==, which means content equality for the strings and
     * in-order, element-wise equality for the list.
     */
    override fun equals(obj: Any?): Boolean {
        if (this === obj) {
            return true
        }
        if (obj !is OrderConditionsFragmentParams) {
            return false
        }
        if (this.orderConditionsMessageJson != obj.orderConditionsMessageJson) {
            return false
        }
        if (this.availableConditionListJson != obj.availableConditionListJson) {
            return false
        }
        if (this.isConditionalCancellationAllowed != obj.isConditionalCancellationAllowed) {
            return false
        }
        if (this.isOutsideTradingHoursAllowed != obj.isOutsideTradingHoursAllowed) {
            return false
        }
        if (this.timeInForceTokenDisplayName != obj.timeInForceTokenDisplayName) {
            return false
        }
        if (this.useListAnimations != obj.useListAnimations) {
            return false
        }
        if (this.isModifyMode != obj.isModifyMode) {
            return false
        }
        if (this.selectedAccountOrAllocId != obj.selectedAccountOrAllocId) {
            return false
        }
        if (this.contractConidEx != obj.contractConidEx) {
            return false
        }
        if (this.cancelIfSupportedOrderTypeDisplayNames != obj.cancelIfSupportedOrderTypeDisplayNames) {
            return false
        }
        return true
    }

    /**
     * Follows the usual 31-multiplier chain, so field order matters. For example, with a null
     * message JSON (0), availableConditionListJson "a" (97) and conditional cancellation allowed,
     * the value after three steps is 31*(31*0+97)+1 = 3008.
     */
    override fun hashCode(): Int { // NOPMD - magic numbers
        // A null message JSON contributes 0 instead of throwing.
        var result = orderConditionsMessageJson?.hashCode() ?: 0
        result = 31 * result + availableConditionListJson.hashCode()
        result = 31 * result + (if (isConditionalCancellationAllowed) 1 else 0)
        result = 31 * result + (if (isOutsideTradingHoursAllowed) 1 else 0)
        result = 31 * result + timeInForceTokenDisplayName.hashCode()
        result = 31 * result + (if (useListAnimations) 1 else 0)
        result = 31 * result + (if (isModifyMode) 1 else 0)
        result = 31 * result + selectedAccountOrAllocId.hashCode()
        result = 31 * result + contractConidEx.hashCode()
        result = 31 * result + cancelIfSupportedOrderTypeDisplayNames.hashCode()
        return result
    }

    /**
     * Both JSON payloads are printed in full, so the output can be long.
     */
    override fun toString(): String {
        return "OrderConditionsFragmentParams(orderConditionsMessageJson=" +
            orderConditionsMessageJson +
            ", availableConditionListJson=" +
            availableConditionListJson +
            ", isConditionalCancellationAllowed=" +
            isConditionalCancellationAllowed +
            ", isOutsideTradingHoursAllowed=" +
            isOutsideTradingHoursAllowed +
            ", timeInForceTokenDisplayName=" +
            timeInForceTokenDisplayName +
            ", useListAnimations=" +
            useListAnimations +
            ", isModifyMode=" +
            isModifyMode +
            ", selectedAccountOrAllocId=" +
            selectedAccountOrAllocId +
            ", contractConidEx=" +
            contractConidEx +
            ", cancelIfSupportedOrderTypeDisplayNames=" +
            cancelIfSupportedOrderTypeDisplayNames +
            ")"
    }

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order here is the read order in createFromParcel. Adding or moving a field means
     * changing both methods, or every later field is read from the wrong position.
     */
    override fun writeToParcel(
        dest: Parcel,
        flags: Int,
    ) {
        // writeString accepts null, and readString gives it back as null.
        dest.writeString(orderConditionsMessageJson)
        dest.writeString(availableConditionListJson)
        // Booleans go out as 1 or 0 and come back as true for any non-zero int.
        dest.writeInt(if (isConditionalCancellationAllowed) 1 else 0)
        dest.writeInt(if (isOutsideTradingHoursAllowed) 1 else 0)
        dest.writeString(timeInForceTokenDisplayName)
        dest.writeInt(if (useListAnimations) 1 else 0)
        dest.writeInt(if (isModifyMode) 1 else 0)
        dest.writeString(selectedAccountOrAllocId)
        dest.writeString(contractConidEx)
        // Null entries in the list are written too and come back as nulls in the rebuilt
        // ArrayList.
        dest.writeStringList(cancelIfSupportedOrderTypeDisplayNames)
    }

    /**
     * Parcelable needs a static CREATOR field, and naming the companion CREATOR makes Kotlin emit
     * that field on the class.
     */
    companion object CREATOR : Parcelable.Creator<OrderConditionsFragmentParams> {
        override fun createFromParcel(source: Parcel): OrderConditionsFragmentParams {
            val orderConditionsMessageJson = source.readString()
            // !! throws NullPointerException if this slot held null, which writeToParcel never
            // writes for this non-null field.
            val availableConditionListJson = source.readString()!!
            val isConditionalCancellationAllowed = source.readInt() != 0
            val isOutsideTradingHoursAllowed = source.readInt() != 0
            val timeInForceTokenDisplayName = source.readString()!!
            val useListAnimations = source.readInt() != 0
            val isModifyMode = source.readInt() != 0
            val selectedAccountOrAllocId = source.readString()!!
            val contractConidEx = source.readString()!!
            // Returns null only if a null list was written, and writeToParcel always writes a
            // non-null list.
            val cancelIfSupportedOrderTypeDisplayNames = source.createStringArrayList()!!
            return OrderConditionsFragmentParams(
                orderConditionsMessageJson,
                availableConditionListJson,
                isConditionalCancellationAllowed,
                isOutsideTradingHoursAllowed,
                timeInForceTokenDisplayName,
                useListAnimations,
                isModifyMode,
                selectedAccountOrAllocId,
                contractConidEx,
                cancelIfSupportedOrderTypeDisplayNames,
            )
        }

        /**
         * The framework calls this to allocate typed arrays, and every entry starts as null.
         */
        override fun newArray(size: Int): Array<OrderConditionsFragmentParams?> {
            return arrayOfNulls(size)
        }
    }
}
