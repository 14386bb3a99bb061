package feature.fyi.lib.model;

import feature.fyi.lib.configuration.FYIPropertyBounds;
import feature.fyi.lib.configuration.FYIPropertyType;

/**
 * Configuration element that relates the FYI Type and its disclaimer status.
 */
public interface ISubscriptionConfigurationElement extends IJSONMessage
{
    /**
     * Method to return the FYI Type
     * @return
     */
    FYIType fyiType();
    
    /**
     * Returns whether the notification type can be disabled.
     *
     * @return
     */
    boolean canDisable();

    /**
     * Return whether the notification type has beed enabled or not.
     *
     * @return
     */
    boolean enabled();

    /**
     * Returns if the disclaimer has been read or not.
     *
     * @return
     */
    boolean disclaimerRead();

    /**
     * Returns the bounds related to the parameter included.
     *
     * @return
     */
    FYIPropertyBounds parameterBounds();
    
    /**
     * Parameter type
     * @return
     */
    FYIPropertyType parameterType();
    
    /**
     * Additional sso action parameters.
     * 
     * @return
     */
    String ssoActionParameters();
    
    /**
     * Returns whether the notification type requires an MTA number.
     * @return
     */
    boolean isMta();
    
}
