/*
 * Extends the enable-user callback with steps that need caller input: the phone-send result, a
 * choice among offered auth tokens, and a second-factor login prompt with type title, QR bitmap
 * and text.
 */
package com.ib.ibkey.model.enableuser;

import AlvoVik.SecondFactorType;

import android.graphics.Bitmap;

import com.ib.auth.AuthToken;
import com.ib.ibkey.model.IbKeyEnableUserModel;

import java.util.ArrayList;

public interface IIbKeyEnableUserCallback extends IIbKeyBaseEnableUserCallback
{
    void onSendPhone( IbKeyEnableUserModel.SendPhoneResult result );


    void selectAuth( ArrayList<AuthToken> authTokens );


    void loginSecondFactor( SecondFactorType secondFactorType,
                            String typeTitle,
                            Bitmap qr,
                            String prompt );
}
