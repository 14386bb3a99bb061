/*
 * Supplies the contract details web app with its contract id and account, both injected by
 * replacing URL parameters, and always asks for the account to be added.
 */
package com.lannelor.activity.contractdetails;

import com.lannelor.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import com.lannelor.shared.web.RestWebAppDataHolder;

import contract.ConidEx;

public class BaseContractDetailsUrlLogic extends RestWebAppUrlLogic {
    public BaseContractDetailsUrlLogic(RestWebAppDataHolder dataHolder, IRestWebappProvider provider) {
        super(dataHolder, provider);
    }

    @Override
    public boolean addAccount() {
        return true;
    }

    @Override
    public Integer conid() {
        // The conid comes from parsing the init data's conidEx string. If init data has not
        // arrived yet, it logs and returns null.
        if (m_webAppInitData != null) {
            ConidEx conidEx = new ConidEx(m_webAppInitData.conidExStr());
            return conidEx.conid();
        } else {
            ContractDetailsActUtils.logMissedConidEx(m_logger, "Webapp init data was not initialized");
            return null;
        }
    }

    @Override
    public UrlParamInjectMethod injectConidMethod() {
        return UrlParamInjectMethod.REPLACE;
    }

    @Override
    public UrlParamInjectMethod injectAccountMethod() {
        return UrlParamInjectMethod.REPLACE;
    }

}
