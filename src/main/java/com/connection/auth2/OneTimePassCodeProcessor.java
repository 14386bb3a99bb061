/*
 * Base for auth processors that handle one-time pass codes: it stores the SWTK sub-type given at
 * construction and leaves to subclasses whether the security code prompt shows at once and how
 * text, voice or email delivery requests are handled.
 */
package com.connection.auth2;

import java.util.List;

public abstract class OneTimePassCodeProcessor extends BaseAuthProcessor {
    public final AuthenticationMessageSWTK.SwtkConfig m_subType;

    public OneTimePassCodeProcessor(List processors, AuthenticationMessageSWTK.SwtkConfig subType, String user) {
        super(processors, user);
        m_subType = subType;
    }

    public AuthenticationMessageSWTK.SwtkConfig subType() {
        return m_subType;
    }

    @Override
    public String logName() {
        return "OneTimePassCodeProcessor";
    }

    public abstract boolean showRequestSecurityCodeImmediately();

    public abstract void onTextDeliveryRequested();

    public abstract void onVoiceDeliveryRequested();

    public abstract void onEmailDeliveryRequested();
}
