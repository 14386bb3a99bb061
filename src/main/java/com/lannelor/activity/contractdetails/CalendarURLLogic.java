/*
 * Contract-details REST web app URL logic that differs from its base only by choosing APPEND as
 * the account-parameter inject method.
 */
package com.lannelor.activity.contractdetails;

import com.lannelor.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import com.lannelor.shared.web.RestWebAppDataHolder;

public class CalendarURLLogic extends BaseContractDetailsUrlLogic {
    public CalendarURLLogic(RestWebAppDataHolder dataHolder, RestWebAppUrlLogic.IRestWebappProvider provider) {
        super(dataHolder, provider);
    }

    @Override
    public RestWebAppUrlLogic.UrlParamInjectMethod injectAccountMethod() {
        return RestWebAppUrlLogic.UrlParamInjectMethod.APPEND;
    }
}
