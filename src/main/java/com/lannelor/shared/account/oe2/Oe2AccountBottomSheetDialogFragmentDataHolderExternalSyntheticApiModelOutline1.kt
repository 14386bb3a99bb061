package com.lannelor.shared.account.oe2

// Synthetic API model outline class
public abstract class Oe2AccountBottomSheetDialogFragmentDataHolderExternalSyntheticApiModelOutline1 {
}
