/*
 * Extends ILoginListener with what an implementer supplies to the login flow: its Activity,
 * current state, last credentials, async notification manager and shared subscription, plus entry
 * points for demo, PIN and other login variants. demoEmailState is overloaded, once as a query by
 * email and once as a call taking a UserDemoMailConfirmation.
 */
package com.lannelor.shared.app;

import android.app.Activity;

import com.lannelor.shared.activity.base.StatefullSubscription;
import com.lannelor.shared.activity.login.ISharedLoginSubscription;
import com.lannelor.shared.notification.AsyncNotificationManager;

import login.ILoginListener;
import login.UserCredentials;

public interface ILoginSubscription extends ILoginListener {
    
    Activity activity();
    
    void onB2fRoClick();
    
    void askUserForPin();
    
    boolean allowB2FRO();
    
    UserDemoMailConfirmation.State demoEmailState(String email);
    
    void doDemoLogin(UserCredentials credentials);
    
    void demoEmailState(UserDemoMailConfirmation confirmation);
    
    void doIbrokerDhLogin(String email);
    
    StatefullSubscription.AbstractState currentState();
    
    UserCredentials lastUserCredentials();
    
    boolean finishLoginStatePassed();

    AsyncNotificationManager asyncNotificationManager();
    
    void tryToRunInUI(Runnable runnable);
    
    ISharedLoginSubscription sharedLoginSubscription();
}
