/*
 * Subscription behind the physical delivery web app. On subscribe it destroys any previous URL
 * logic and creates an UrlLogic that fetches the web app link with the account, then starts
 * loading. It then creates an instance id, registers a WebDrivenCommand with Control and resets
 * the handshake-ack flag. Unsubscribe unregisters that command and destroys the URL logic.
 * Incoming messages are reduced to their payload only for type "BT", outgoing custom data goes
 * through createResponseToServer, and the handshake carries the web app version and the conidEx
 * set by the fragment.
 */
package com.lannelor.activity.futuredelivery;

import account.Account;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lannelor.activity.melneno.ConidExHandshakePayload;
import com.lannelor.activity.melneno.WebDrivenSubscription;
import com.lannelor.activity.melneno.restapiwebapp.LinkRequesterURLLogic;
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import com.lannelor.shared.activity.base.BaseSubscription;

import control.Control;

import org.json.JSONException;
import org.json.JSONObject;

import utils.S;

import melneno.RestWebAppType;
import melneno.WebDrivenCommand;
import melneno.WebDrivenDownloadPayload;
import melneno.WebDrivenHandshakePayload;

public class DeliveryIntentSubscription extends WebDrivenSubscription {
    /**
     * Set through conidEx() by the fragment and sent in the handshake; may be null.
     */
    @Nullable public String m_conidEx;
    /**
     * Last command built by createCommand; onUnsubscribe unregisters this instance.
     */
    @Nullable public WebDrivenCommand m_command;
    @Nullable public LinkRequesterURLLogic m_restWebAppLogic;
    
    public DeliveryIntentSubscription( @NonNull BaseSubscription.SubscriptionKey key ) { super( key ); }
    
    @Override public WebDrivenCommand.Type screenType() { return WebDrivenCommand.Type.PHYSICAL_DELIVERY; }
    
    @Override public WebDrivenHandshakePayload handshakePayload() {
        return new ConidExHandshakePayload( webAppVersion(), null, m_conidEx );
    }
    
    /**
     * Expects a "P" object and a "T" string. For {"T":"BT","P":{...}} the P object's JSON text is
     * returned, with the type compared ignoring case. Any other type returns null, and a missing
     * key is logged and also returns null.
     */
    @Nullable
    @Override
    public String preProcessReceivedData( @NonNull JSONObject fullReceivedData ) {
        try {
            JSONObject payload = fullReceivedData.getJSONObject( "P" );
            String type = fullReceivedData.getString( "T" );
            
            if( S.extLogEnabled() ) {
                S.log( String.format(
                    "DeliverySubscription.preProcessReceivedData: type=%s (data=%s)",
                    type,
                    fullReceivedData
                ) );
            }
            
            payload = S.equalsIgnoreCase( type, "BT" ) ? payload : null;
            
            if( payload != null ) // return body text
                return payload.toString();
        } catch( JSONException e ) {
            S.err( e.getMessage() );
        }
        
        return null;
    }
    
    @NonNull
    @Override
    public String preProcessCustomSentData( @NonNull JSONObject data, String cmd )
    throws JSONException {
        return createResponseToServer( data );
    }
    
    /**
     * Also waits until the GUI is bound, not just for the base conditions.
     */
    @Override public boolean isReadyToSubscribe() {
        return isGUIAlreadyBinded() && super.isReadyToSubscribe();
    }
    
    @Override public void onSubscribeImpl() {
        // The previous logic is destroyed before being replaced, so a resubscribe does not leave
        // two of them running.
        if( m_restWebAppLogic != null ) {
            m_restWebAppLogic.destroy();
        }
        
        // First of all we should get the proper link to webapp
        m_restWebAppLogic = new UrlLogic( this );
        
        m_restWebAppLogic.composeUrlAndLoadWebapp();
        
        // Must come before createCommand, which reads instanceId().
        initInstanceId();
        
        // Register command with the Control interface
        Control.instance().setCommand( createCommand() );
        
        // Cleared at the end so the new subscription cycle starts with no acknowledged handshake.
        m_handShakeAckReceived.set( false );
    }
    
    @Override public void onUnsubscribe() {
        Control.instance().unsetCommand( m_command );
        if( m_restWebAppLogic != null ) {
            m_restWebAppLogic.destroy();
        }
        super.onUnsubscribe();
    }
    
    /**
     * No local file: the web app is loaded from the URL that UrlLogic obtains.
     */
    @Nullable
    @Override public String fileName() { return null; }
    
    @Nullable
    @Override
    public WebDrivenDownloadPayload initialDownloadPayload() { return null; }
    
    /**
     * Builds the command from the processor, instance id and screen type code, storing it in
     * m_command before returning it.
     */
    public final WebDrivenCommand createCommand() {
        return m_command = new WebDrivenCommand( processor(), instanceId(), screenType().type() );
    }
    
    public void conidEx( @Nullable String conidEx ) { m_conidEx = conidEx; }
    
    /**
     * Non-static, so account() reads the enclosing subscription's account each time it is called.
     */
    public class UrlLogic extends LinkRequesterURLLogic {
        public UrlLogic( RestWebAppUrlLogic.IRestWebappProvider provider ) {
            super( provider, RestWebAppType.PHYSICAL_DELIVERY );
        }
        
        @Override public Account account() {
            return DeliveryIntentSubscription.this.account();
        }
        
        @Override public boolean addAccount() { return true; }
    }
}
