/*
 * Specializes the enable-user model so that a successful activation makes the global Control's
 * allowed features notify their update. Bingo second-factor results also carry a bitmap that is
 * loaded from their string data.
 */
package com.lannelor.ibkey.model.enableuser;

import AlvoVik.IBKey;
import AlvoVik.SecondFactorType;

import android.graphics.Bitmap;

import com.ib.ibkey.model.IbKeyEnableUserModel;
import com.ib.ibkey.model.IbKeyMainModel;

import control.Control;

public class TwsIbKeyEnableUserModel extends IbKeyEnableUserModel {
    public TwsIbKeyEnableUserModel(IbKeyMainModel mainModel, String type) {
        super(mainModel, type);
    }

    @Override
    public ActivateAction createActivateAction(IBKey ibKey, String userName, String password) {
        return new ActivateAction(ibKey, userName, password) {
            @Override
            public void onSuccess() {
                // Refreshes feature availability once activation has finished successfully.
                Control.instance().allowedFeatures().notifyUpdate();
            }
        };
    }

    @Override
    public SecondFactorActionResult createBingoResult(SecondFactorType secondFactorType, String value, String bitmapStrings) {
        Bitmap bitmap = loadBitmap(bitmapStrings);
        // The type is always BINGO, whatever secondFactorType is passed in, and the raw
        // bitmapStrings are kept next to the loaded bitmap.
        return new SecondFactorActionResult(SecondFactorType.BINGO, value, bitmap, bitmapStrings);
    }
}
