/*
 * Parses a performance chart reply for an IPerformanceChartProcessor. process reports a failure
 * when IS_OK is present and false. Otherwise processPerformanceChart reads the JSON payload's
 * "series" array, in order, into PerformanceChartPoint entries, reads the optional
 * targetExpiration and calls onPerformanceChart. A missing payload or a JSON error ends in fail.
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

public class PerformanceChartCommand implements ICommand {

    public final IPerformanceChartProcessor m_processor;

    public PerformanceChartCommand(IPerformanceChartProcessor processor) {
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

        processPerformanceChart(data);
    }

    public final void processPerformanceChart(MapIntToString data) {
        String payload = FixTags.JSON_PAYLOAD.get(data);

        if (BaseUtils.isNotNull(payload)) {
            try {
                JSONObject jo = new JSONObject(payload);
                List<PerformanceChartPoint> chart = new ArrayList<>();
                JSONArray ja = jo.getJSONArray("series");

                for (int i = 0; i < ja.length(); i++) {
                    JSONObject chartPointObj = ja.getJSONObject(i);
                    // A point without y still adds a null entry, so list indexes keep matching
                    // series positions; consumers must skip nulls.
                    if (chartPointObj.has("y")) {   // json does not always have it
                        // optDouble gives NaN for a missing or non-numeric x, and likewise for y,
                        // rather than failing.
                        double x = chartPointObj.optDouble("x");
                        double y = chartPointObj.optDouble("y");
                        chart.add(new PerformanceChartPoint(x, y));
                    } else {
                        chart.add(null);
                        S.warning("PerformanceChart point without y value: " + chartPointObj);
                    }
                }

                // The null default makes an absent targetExpiration arrive as null, not as an
                // empty string.
                String targetExpiration = jo.optString("targetExpiration", null);

                m_processor.onPerformanceChart(chart, targetExpiration);
            } catch (JSONException e) {
                S.err("series json parse error: " + e, e);
                m_processor.fail("series loading error");
            }
        } else {
            S.err("no json in response");
            m_processor.fail("empty data");
        }
    }
}
