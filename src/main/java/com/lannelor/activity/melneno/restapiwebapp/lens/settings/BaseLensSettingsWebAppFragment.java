/*
 * Lens settings fragments are described here: they use the RestApi_SSO web app type and take their
 * title from the subscription or the current lens. The lens comes from the code name stored in the
 * web app init data, and LensSettingsWebAppFragment uses it to choose a subscription.
 */
package com.lannelor.activity.melneno.restapiwebapp.lens.settings;

import com.lannelor.activity.base.ITwsToolbarAccessor;
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppFragment;
import com.lannelor.shared.web.Lens;

import melneno.WebAppType;

public abstract class BaseLensSettingsWebAppFragment<SubsT extends BaseLensSettingsWebAppSubscription> extends RestWebAppFragment<SubsT> {

    @Override
    public WebAppType webappType() {
        return WebAppType.RestApi_SSO;
    }

    @Override
    public String getTitle() {
        // A title set by the web app's native header takes precedence. The lens settings title is
        // used only when the subscription is missing or has no title. A missing lens gives an
        // empty string.
        final BaseLensSettingsWebAppSubscription subscription = (BaseLensSettingsWebAppSubscription) getSubscription();
        String title = subscription != null ? subscription.title() : null;
        
        Lens lens = getCurrentLens();
        if (title == null) {
            title = lens != null ? lens.settingsTitle() : "";
        }
        return title;
    }

    public void setupTitle(String title) {
        final ITwsToolbarAccessor ta = twsToolbarAccessor();
        if (ta != null) {
            ta.setTitle(title, getTitleView());
        }
    }
    
    /**
     * The lens is resolved from the code name that LensSettingsWebAppActivity.getStartIntent
     * stored in the init data.
     */
    public Lens getCurrentLens() {
        return Lens.byCodeName(webappInitData().lensCodeName());
    }

}
