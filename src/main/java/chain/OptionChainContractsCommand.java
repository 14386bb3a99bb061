/*
 * Parses a contracts reply into per-strike rows for an IOptionChainContractsProcessor. process
 * reports a failure only when IS_OK is present and false; otherwise processContracts reads the
 * JSON_PAYLOAD tag and builds one OptionChainStrikeContractsData per element of the "contracts"
 * array. It then passes the rows with the currency to onContracts, or calls fail with a fixed
 * message on a JSON error or a missing payload.
 */
package chain;

import com.connection.util.BaseUtils;

import command.ICommand;

import java.util.ArrayList;
import java.util.List;

import messages.MapIntToString;
import messages.MessageProxy;
import messages.tags.FixTags;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.S;

public class OptionChainContractsCommand implements ICommand {

    public final IOptionChainContractsProcessor m_processor;

    public OptionChainContractsCommand(IOptionChainContractsProcessor processor) {
        m_processor = processor;
    }

    @Override
    public void process(MessageProxy msgProxy) {
        MapIntToString data = msgProxy.idMap();

        if (FixTags.IS_OK.isSet(data) &&
                !FixTags.IS_OK.isTrue(data)) {
            // Failed
            m_processor.fail(FixTags.TEXT.get(data));
            return;
        }

        processContracts(data);
    }

    public final void processContracts(MapIntToString data) {
        String payload = FixTags.JSON_PAYLOAD.get(data);

        if (BaseUtils.isNotNull(payload)) {
            try {
                JSONObject jo = new JSONObject(payload);
                // optString yields an empty string rather than failing when currency is absent.
                String currency = jo.optString("currency");
                List<OptionChainStrikeContractsData> contractsData = new ArrayList<>();

                // getJSONArray throws JSONException if "contracts" is missing or not an array,
                // which the catch turns into fail.
                JSONArray ja = jo.getJSONArray("contracts");

                for (int i = 0; i < ja.length(); i++) {
                    JSONObject contractsDataObj = ja.getJSONObject(i);
                    String strike = contractsDataObj.optString("strike");
                    String call = contractsDataObj.optString("call");
                    String put = contractsDataObj.optString("put");
                    // Rows keep the JSON array order; an absent strike becomes an empty string, so
                    // that row's strikeNum ends up null.
                    contractsData.add(new OptionChainStrikeContractsData(strike, call, put));
                }

                m_processor.onContracts(currency, contractsData);
            } catch (JSONException e) {
                S.err("contracts json parse error: " + e, e);
                m_processor.fail("contracts loading error");
            }
        } else {
            S.err("no json in response");
            m_processor.fail("empty data");
        }
    }
}
