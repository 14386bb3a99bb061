/*
 * Reads the allowed-features string from the message's tag map, passes it to the Control
 * singleton's feature set and logs it.
 */
package control;

import messages.MessageProxy;
import messages.tags.FixTags;

import utils.S;

public abstract class AllowedFeaturesUpdate {
    public static void process(MessageProxy msg) {
        String features = FixTags.ALLOWED_FEATURES.get(msg.idMap());
        Control.instance().allowedFeatures().setFeatures(features);
        S.log("AllowedFeaturesUpdated:" + features, true);
    }
}
