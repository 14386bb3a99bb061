package com.lannelor.activity.ibkey;

import AlvoVik.IBKeyHTTPClient;
import AlvoVik.SecondFactorType;

import com.lannelor.ibkey.model.IBKeyPlatformAccessor;
import com.lannelor.shared.interfaces.SharedFactory;
import com.ib.ibkey.model.IbKeyBaseTransactionModel;

/**
 * Key server calls for testers, outside the key's own flows.
 */
public class IbKeyPlatformUtils {
    /**
     * The second factor codes a reset can name, as the key server knows them.
     */
    public static final String[] FACTORS = new String[SecondFactorType.values().length];

    static {
        for (SecondFactorType type : SecondFactorType.values()) {
            FACTORS[type.ordinal()] = type.getCode();
        }
    }

    /**
     * Asks the key server of the current environment to drop the user's second factor. Blocks, so
     * it must run off the UI thread.
     *
     * @return the server's RESULT, "true" when the factor was reset, or null without an answer
     */
    public static String resetSecondFactor(String userName, String factor) {
        IBKeyPlatformAccessor accessor = new IBKeyPlatformAccessor(SharedFactory.getTwsApp().instance());
        IBKeyHTTPClient client = new IBKeyHTTPClient();
        String data = "ACTION=RESET_SECOND_FACTOR&USER=" + IBKeyHTTPClient.urlencode(userName) + "&SF=" + IBKeyHTTPClient.urlencode(factor);
        String url = client.ibkeyNetwork.getBaseUrl(IbKeyBaseTransactionModel.getServerEnvironment());
        return IBKeyHTTPClient.getJSONValue(client.ibkeyNetwork.exchangeData(false, url, data, accessor), "RESULT", accessor);
    }
}
