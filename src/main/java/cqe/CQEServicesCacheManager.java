/*
 * Holds the parsed set of service descriptors in memory and persists the raw JSON in the config
 * store with a write timestamp; both are valid for one day by default. Construction reloads a
 * persisted copy that is still fresh. put parses new data, then persists it and stamps the time.
 * get returns the set only while that stamp is within the TTL, and cleanup clears both memory and
 * store. Logging goes to the optional debug logger when one is set.
 */
package cqe;

import com.lannelor.shared.persistent.Config;
import com.connection.util.BaseUtils;
import com.connection.util.ILog;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import utils.NamedLogger;
import utils.S;

public class CQEServicesCacheManager
{
    public static synchronized CQEServicesCacheManager getInstance()
    {
        if (null == s_instance)
        {
            s_instance = new CQEServicesCacheManager();
        }
        return s_instance;
    }
    public CQEServicesCacheManager()
    {
        loadCachedData();
    }

    public static CQEServicesCacheManager s_instance;

    public void put(final String rawData)throws JSONException
    {
        // Parsing comes first, so malformed data throws before anything is persisted, and the
        // previous set and timestamp are kept.
        m_data = CqeServiceDescriptor.parseJson(rawData);
        serialize(rawData);
    }
    public Set get()
    {
        // With a TTL of 86,400,000 ms, data stamped 90,000,000 ms ago yields null. After cleanup
        // the stamp is 0, so this check fails as well.
        if (System.currentTimeMillis() - m_cacheTimeStamp < s_cacheTTL && !S.isNull(m_data))
        {
            return Collections.unmodifiableSet(m_data);
        }
        return null;
    }
    public final void loadCachedData()
    {
        final String cachedData = Config.INSTANCE.cqeServicesCache();
        logger().debug("loadCachedData cachedData: " + cachedData);
        if (!BaseUtils.isNull(cachedData))
        {
            try
            {
                final JSONObject deserialized = new JSONObject(cachedData);
                long nowMillis = System.currentTimeMillis();
                final long cacheTime = deserialized.getLong("timestamp");
                // Stale persisted entries are ignored, leaving m_data and the timestamp unset; the
                // stored string itself is not removed here.
                if (nowMillis - cacheTime < s_cacheTTL)
                {
                    m_data = CqeServiceDescriptor.parseJson(deserialized.getJSONObject("data"));
                    // Keeping the original write time rather than now means a reload never extends
                    // the cache lifetime.
                    m_cacheTimeStamp = cacheTime;
                    logger().debug("loadCachedData success");
                }
            }
            catch (JSONException e)
            {
                logger().err("loadCachedData. Can't load cache. Error: " + e.getMessage());
            }
        }
    }
    public final void serialize(final String rawData) throws JSONException
    {
        m_cacheTimeStamp = System.currentTimeMillis();
        final JSONObject objectToSerialize = new JSONObject();
        objectToSerialize.put("timestamp", m_cacheTimeStamp);
        objectToSerialize.put("data", new JSONObject(rawData));

        final String serializedStringResult = objectToSerialize.toString(2);
        logger().debug("serialize JSON data\n" + serializedStringResult);
        Config.INSTANCE.cqeServicesCache(serializedStringResult);
    }
    public void cleanup()
    {
        logger().debug("cleanup");
        m_data = null;
        m_cacheTimeStamp = 0;
        Config.INSTANCE.cqeServicesCache(null);
    }
    public void debugLogger(final ILog logger)
    {
        m_debugLogger = logger;
    }
    public ILog logger()
    {
        return m_debugLogger != null ? m_debugLogger : m_logger;
    }

    public static long s_cacheTTL = TimeUnit.DAYS.toMillis(1);
    public Set m_data;
    public final ILog m_logger = new NamedLogger("CQECacheManager");
    public ILog m_debugLogger = null;
    public long m_cacheTimeStamp = 0;
}
