/*
 * Subscription that drives the performance-details web section. Subscribing clears the handshake
 * flag, builds URL logic that composes the URL and loads the web app, creates a fresh instance id
 * and a PERF command, and registers that command with the global control. Unsubscribing
 * unregisters the command before the base teardown runs. The quantity goes into the handshake
 * payload, and later changes are sent as messages only once the handshake has been sent.
 */
package com.lannelor.activity.performancedetails;

import com.lannelor.activity.melneno.restapiwebapp.LinkRequesterURLLogic;
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import com.lannelor.activity.melneno.section.SectionWebAppSubscription;
import com.lannelor.shared.persistent.CdSectionWrapperId;

import control.AllowedFeatures;
import control.Control;
import control.MktDataAvailability;

import melneno.RestWebAppType;
import melneno.WebDrivenCommand;
import melneno.WebDrivenDownloadPayload;
import melneno.WebDrivenHandshakePayload;

public class PerformanceDetailsWebAppSubscription extends SectionWebAppSubscription {

    @Override
    public WebDrivenCommand.Type screenType() {
        return WebDrivenCommand.Type.PERF;
    }

    @Override
    public String fileName() {
        return null;
    }

    @Override
    public WebDrivenDownloadPayload initialDownloadPayload() {
        return null;
    }

    @Override
    public WebDrivenHandshakePayload handshakePayload() {
        return new PerformanceDetailsHandshakePayload(conidEx(), m_quantity);
    }

    /**
     * Starts at 1, so the first handshake carries QTY 1. If the quantity is set to 0 before the
     * handshake, the payload omits PRF.
     */
    public int m_quantity = 1;

    public WebDrivenCommand m_command;

    public PerformanceDetailsWebAppSubscription() {
        super(CdSectionWrapperId.PERFORMANCE_DETAILS.id());
    }

    @Override
    public void onSubscribeImpl() {
        m_handShakeAckReceived.set(false);
        initWebAppUrlLogic();
        initInstanceId();
        // Built after initInstanceId so the command carries the new instance id.
        m_command = new WebDrivenCommand(processor(), instanceId(), screenType().type());
        Control.instance().setCommand(m_command);
    }

    @Override
    public void onUnsubscribe() {
        Control.instance().unsetCommand(m_command);
        super.onUnsubscribe();
    }

    public RestWebAppUrlLogic m_urlLogic;

    private void initWebAppUrlLogic() {
        // Any previous URL logic is destroyed first, so a resubscribe does not leave two loaders
        // running.
        if (m_urlLogic != null)
            m_urlLogic.destroy();
        m_urlLogic = new LinkRequesterURLLogic(this, RestWebAppType.PERFORMANCE_DETAILS);
        m_urlLogic.composeUrlAndLoadWebapp();
    }

    public void quantityChange(int newQuantity) {
        if (newQuantity != m_quantity) {
            m_quantity = newQuantity;
            // Before the handshake the new value is only stored, and handshakePayload picks it up
            // when the handshake is built.
            if (isHandshakeSent())
                send(PerformanceDetailsLogic.prepareQtyChangeMessage(newQuantity));
        }
    }

    /**
     * Both the global feature flag and the per-contract availability must be true.
     */
    public static boolean isAllowed(String conid) {
        return AllowedFeatures.allowPerformanceDetails() && MktDataAvailability.isPerformanceDetailsEnabled(conid);
    }
}
