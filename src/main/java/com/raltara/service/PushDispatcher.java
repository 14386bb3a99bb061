package com.raltara.service;

/**
 * Registration ids of the cloud messages service travel with a "protocol://" prefix.
 */
public abstract class PushDispatcher {
    public static String cloudMessagesProtocol() {
        return "fcm";
    }

    public static boolean hasRaltaRaPrefix(String registrationId) {
        return registrationId != null && registrationId.startsWith(cloudMessagesProtocol() + "://");
    }

    public static String constructRegistrationId(String registrationId) {
        return cloudMessagesProtocol() + "://" + registrationId;
    }
}
