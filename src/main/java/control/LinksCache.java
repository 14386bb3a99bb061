/*
 * Keeps one shared, lazily created map from link keys to lists of LinkData. Link requests are
 * answered from that map when the key is cached. Otherwise a request message goes out through
 * Control, with a LinksRequestCommand carrying the caller's processor. On a cache hit the
 * processor receives the whole cache map, not only the entry it asked for. The static lookups
 * return the first LinkData of a key's list from any such map. This class itself only reads and
 * clears the map.
 */
package control;

import com.lannelor.shared.util.BaseUIUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import links.ILinksProcessor;
import links.LinkData;
import links.LinksRequestCommand;
import links.LinksRequestMessage;

import utils.S;

import melneno.RestWebAppType;

public class LinksCache
{
    /**
     * Double-checked creation: the unlocked first check avoids locking once the instance exists,
     * and the second check inside the lock stops two racing threads from each creating one.
     */
    public static LinksCache instance()
    {
        if(s_instance != null)
        {
            return s_instance;
        }
        synchronized(s_lock)
        {
            if(s_instance == null)
            {
                s_instance = new LinksCache();
            }
        }
        return s_instance;
    }

    public void requestLinks(RestWebAppType type, ILinksProcessor linksProcessor)
    {
        requestLinks(type.codeName(), linksProcessor);
    }

    public void requestLinks(String strUrl, ILinksProcessor linksProcessor)
    {
        requestLinks(strUrl, false, linksProcessor);
    }

    /**
     * On a hit the processor is called synchronously on the caller's thread with the entire map.
     * On a miss, flag is passed only to createRequest, and the processor rides along in the
     * command so the reply can reach it.
     */
    public void requestLinks(String strUrl, boolean flag, ILinksProcessor linksProcessor)
    {
        List list = (List)m_linksCache.get(strUrl);
        if(!S.isNull(list))
        {
            linksProcessor.onLinks(m_linksCache);
            if(S.debugEnabled())
            {
                S.debug(BaseUIUtil.obfuscateUserMentionsForLog(String.format("LinksCache.requestLinks: type=\"%s\" using from cache \"%s\"", new Object[] {
                    strUrl, list
                })));
            }
        } else
        {
            Control.instance().sendMessage(LinksRequestMessage.createRequest(strUrl, flag), new LinksRequestCommand(linksProcessor));
        }
    }

    /**
     * One uncached key is enough to send a single multi-request for the whole list, including keys
     * already cached. The cache answers only when every key is present, and an empty list counts
     * as all present, so onLinks runs at once.
     */
    public void requestMultiLinks(List list, ILinksProcessor linksProcessor)
    {
        for(Iterator iterator = list.iterator(); iterator.hasNext();)
        {
            String s = (String)iterator.next();
            if(!m_linksCache.containsKey(s))
            {
                Control.instance().sendMessage(LinksRequestMessage.createMultiRequest(list), new LinksRequestCommand(linksProcessor));
                return;
            }
        }

        linksProcessor.onLinks(m_linksCache);
    }

    public void clear()
    {
        m_linksCache.clear();
    }

    public LinkData getSingleLinkFromCache(String strUrl)
    {
        return getSingleLinkFromCache(strUrl, m_linksCache);
    }

    public static LinkData getSingleLinkFromCache(RestWebAppType type, Map map)
    {
        return getSingleLinkFromCache(type.codeName(), map);
    }

    /**
     * Returns null both for an absent key and for an empty list. An IndexOutOfBoundsException from
     * get(0) is also turned into null instead of propagating.
     */
    public static LinkData getSingleLinkFromCache(String strUrl, Map map)
    {
        List list = (List)map.get(strUrl);
        if(list != null)
        {
            LinkData linkData;
            try
            {
                if(list.size() != 0)
                {
                    linkData = (LinkData)list.get(0);
                } else
                {
                    linkData = null;
                }
            }
            catch(IndexOutOfBoundsException indexoutofboundsexception)
            {
                linkData = null;
            }
            return linkData;
        } else
        {
            return null;
        }
    }

    public Map cache()
    {
        return m_linksCache;
    }

    public static final Object s_lock = new Object();
    public static LinksCache s_instance = null;
    /**
     * ConcurrentHashMap rejects null keys, so a lookup with a null key throws NullPointerException
     * instead of missing.
     */
    public final Map m_linksCache = new ConcurrentHashMap();
}
