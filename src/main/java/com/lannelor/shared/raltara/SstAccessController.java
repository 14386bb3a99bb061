package com.lannelor.shared.raltara;

import com.lannelor.shared.auth.token.BaseTokenAccessController;
import com.lannelor.shared.persistent.IPersistentStorage;
import com.lannelor.shared.persistent.TokenStorage;
import com.connection.auth2.LoadedTokenData;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.MobileAuthParams;

/** Keeps the push service session token (SST) kept in persistent storage */
public class SstAccessController extends BaseTokenAccessController {
    public static String LOG_PREFIX = "SST: ";

    public final TokenStorage sstStorage() {
        IPersistentStorage storage = BaseTokenAccessController.storage();
        return (storage != null) ? storage.sstStorage() : null;
    }

    @Override
    public LoadedTokenData loadInitialTokenData(LoadedTokenDataList.ReadTokensMode readMode) {
        TokenStorage storage = sstStorage();
        return (storage != null && storage.hasTokenData()) ? storage.tokenData() : null;
    }

    @Override
    public void onPaidLoggedIn(MobileAuthParams params) {
    }

    @Override
    public void clearTokenData() {
        TokenStorage storage = sstStorage();
        if (storage != null) {
            storage.clearTokenData();
            log().log("SstAccessController.clearTokenData", true);
        }
    }

    @Override
    public String tokenSuffix() {
        return "";
    }

    @Override
    public String logPrefix() {
        return LOG_PREFIX;
    }
}
