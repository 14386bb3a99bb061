/*
 * Parses an expirations reply for an IOptionChainExpirationsProcessor. process reports a failure
 * when IS_OK is present and false. Otherwise processExpirations reads the JSON payload: the
 * exchanges array, the required current_exchange, the expirations array with consecutive duplicate
 * ids dropped, and the required current_expiration id, which must match one parsed expiration. The
 * result goes to onExpirations; a missing payload, a JSON error or an unmatched current expiration
 * ends in fail.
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

public class OptionChainExpirationsCommand implements ICommand {

    public final IOptionChainExpirationsProcessor m_processor;

    public OptionChainExpirationsCommand(IOptionChainExpirationsProcessor processor) {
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

        processExpirations(data);
    }

    public final void processExpirations(MapIntToString data) {
        String payload = FixTags.JSON_PAYLOAD.get(data);

        if (BaseUtils.isNotNull(payload)) {
            try {
                JSONObject jo = new JSONObject(payload);

                List<String> exchanges = new ArrayList<>();
                // A missing "exchanges" throws JSONException and is reported as a loading error;
                // optString converts non-string elements to text.
                JSONArray ja = jo.getJSONArray("exchanges");

                for (int i = 0; i < ja.length(); i++) {
                    exchanges.add(ja.optString(i));
                }

                // getString throws JSONException if current_exchange is absent, unlike the
                // optString reads.
                String currentExchange = jo.getString("current_exchange");

                List<OptionChainExpirationData> expirationsData = new ArrayList<>();
                ja = jo.getJSONArray("expirations");
                // Only the previous id is kept, so ids A, A, B, A give A, B, A: only adjacent
                // repeats are removed.
                String lastId = null;

                for (int i = 0; i < ja.length(); i++) {
                    JSONObject expirationObj = ja.getJSONObject(i);
                    String id = expirationObj.optString("id");
                    // skip consecutive duplicates
                    if (BaseUtils.equals(lastId, id)) continue;
                    lastId = id;
                    // date and trading_class default to empty strings, and regular to false, when
                    // absent.
                    String date = expirationObj.optString("date");
                    boolean regular = expirationObj.optBoolean("regular");
                    String tradingClass = expirationObj.optString("trading_class");
                    expirationsData.add(new OptionChainExpirationData(id, date, regular, tradingClass));
                }

                // must be set
                String currentExpirationId = jo.getString("current_expiration");

                // get current expiration data among all expirations list:
                OptionChainExpirationData currentExpirationData = expirationsData.stream()
                        .filter(expData -> currentExpirationId.equals(expData.id()))
                        .findFirst()
                        .orElse(null);

                // An id that is present but matches nothing, for example current_expiration C with
                // list A, B, fails here instead of passing a null current expiration.
                if (currentExpirationData == null) {
                    S.err("current expiration was not found");
                    m_processor.fail("current expiration was not found");
                    return;
                }

                m_processor.onExpirations(exchanges, currentExchange, expirationsData,
                        currentExpirationData);
            } catch (JSONException e) {
                S.err("expirations json parse error: " + e, e);
                m_processor.fail("expirations loading error");
            }
        } else {
            S.err("no json in response");
            m_processor.fail("empty data");
        }
    }
}
