/*
 * Declares one overloaded process callback per kind of backend response message, alongside the
 * success and failure callbacks inherited from the base processor.
 */
package feature.fyi.lib.model;

/**
 * FYI Backend response processor
 */
public interface IResponseProcessor extends IBaseFYIProcessor
{
    void process(final DisclaimerMessageList disclaimerResponse, Object payload);

    void process(final DeliveryPrefs.DeliveryPrefsResponse deliveryPrefResponse);
    
    void process(final FYIAbstractConfigurationList configuration, final Object payload);
    
    void process(final FYIUserConfigurationList userConfiguration, final Object payload);
    
    /**
     * FYIUserConfigurationTypesList extends FYIUserConfigurationList, so the compile-time type of
     * the argument decides whether this overload or the previous one is called.
     */
    void process(final FYIUserConfigurationTypesList userConfigurationTypes, final Object payload);

    void process(final NotificationMessageList notifications, final Object payload);
    
    void process(NotificationMessageList.BadgeNotificationMessage notifications, Object payload);
    
    void process(NotificationMessage.NotificationUpdate notificationUpdate, Object payload);
    
    void process(final HtmlMsgResp msgResp, Object payload);
}
