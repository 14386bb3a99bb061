package feature.fyi.lib.model;

import org.json.JSONObject;

/**
 * Meta configuration list: the FYI types the server offers, one MetaConfigurationElement each.
 */
public class FYIMetaConfigurationList extends FYIAbstractConfigurationList
{
    public FYIMetaConfigurationList(final int version, final JSONObject jsonMessage)
    {
        super(version, jsonMessage);
    }

    @Override
    public ISubscriptionConfigurationElement createConfigurationElement(final JSONObject element)
    {
        return new MetaConfigurationElement(version(), element);
    }
}
