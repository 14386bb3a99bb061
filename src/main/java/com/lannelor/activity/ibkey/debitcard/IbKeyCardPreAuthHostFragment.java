/*
 * Hosts the pre-authorization flow. createBundle delegates to the controller's bundle builder, and
 * createController passes this fragment's arguments, so the bundle given at creation reaches the
 * controller's constructor.
 */
package com.lannelor.activity.ibkey.debitcard;

import android.os.Bundle;

import com.lannelor.activity.ibkey.IbKeyHostFragment;
import com.lannelor.ibkey.model.debitcard.IbKeyCardModel;

public class IbKeyCardPreAuthHostFragment extends IbKeyHostFragment<IbKeyCardPreAuthController, IbKeyCardModel> {
    public static Bundle createBundle(String selectedPrn, IbKeyCardPreAuthController.IbKeyCardPreAuthMode preAuthMode) {
        return IbKeyCardPreAuthController.createBundle(selectedPrn, preAuthMode);
    }

    @Override
    public IbKeyCardPreAuthController createController(Bundle savedInstance, int anyIdAndInUniqueLM) {
        return new IbKeyCardPreAuthController(savedInstance, this, anyIdAndInUniqueLM, getArguments());
    }

}
