/*
 * Handles the reply to a links request by turning the message's parallel tag lists into LinkData
 * entries and merging them into a shared cache map keyed by URL type. The ok path walks entries by
 * index, drops SSO URLs the verifier rejects, records failures, strips earlier failures on success
 * and then adds or updates links, finally handing the whole cache to the ILinksProcessor. The fail
 * paths store a single failure entry and forward the message to the processor.
 */
package links;

import com.connection.util.BaseUtils;
import com.connection.util.ILog;

import command.GroupedOkFailCommand;

import control.LinksCache;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;

import messages.MessageProxy;
import messages.tags.FixTags;

import ssoserver.SsoAction;

import utils.BaseLinkUtil;
import utils.NamedLogger;

public class LinksRequestCommand extends GroupedOkFailCommand {
    public static final List START_TAGS = Collections.singletonList(FixTags.IS_OK.fixId());
    public static final List REQUIRED_TAGS = Arrays.asList(FixTags.URL_TYPE.fixId(), FixTags.TEXT.fixId());

    /**
     * Raw collector gathering items into a new CopyOnWriteArrayList; IDENTITY_FINISH lets the
     * stream skip the finisher, and the combiner only matters for parallel streams.
     */
    public static final Collector m_copyOnWriteListCollector = new Collector() {
        @Override
        public Supplier supplier() {
            return CopyOnWriteArrayList::new;
        }

        @Override
        public BiConsumer accumulator() {
            return (list, item) -> ((List) list).add(item);
        }

        @Override
        public BinaryOperator combiner() {
            return (left, right) -> { ((List) left).addAll((List) right); return left; };
        }

        @Override
        public Function finisher() {
            return list -> list;
        }

        @Override
        public Set characteristics() {
            return Collections.unmodifiableSet(EnumSet.of(Characteristics.IDENTITY_FINISH));
        }
    };

    public final ILinksProcessor m_processor;
    public final ISsoUrlVerifier m_ssoUrlVerifier;
    public final ILinksCache m_linksCache;

    /**
     * When true, an incoming link whose id matches a cached one updates that entry in place
     * instead of being added.
     */
    public boolean m_updateLinks = false;


    public LinksRequestCommand(ILinksProcessor processor) {
        this(processor, new DefaultSsoUrlVerifier(), new DefaultLinksCache());
    }


    public LinksRequestCommand(ILinksProcessor processor, ISsoUrlVerifier verifier, ILinksCache linksCache) {
        m_processor = processor;
        m_ssoUrlVerifier = verifier;
        m_linksCache = linksCache;
    }

    public LinksRequestCommand(ILinksProcessor processor, String urlType, boolean updateLinks) {
        this(processor);
        m_updateLinks = updateLinks;
    }

    public final ILog m_logger = new NamedLogger(LinksRequestCommand.class.getSimpleName() + "@" + hashCode());

    @Override
    public void ok(Map messageFields, MessageProxy msg) {
        // Each tag maps to a list with one element per link, and index i of every present list
        // describes the same link, so any present list must be at least as long as urlTypes.
        List ids = (List) messageFields.get(FixTags.LINK_ID.fixId());
        List texts = (List) messageFields.get(FixTags.TEXT.fixId());
        List urls = (List) messageFields.get(FixTags.URL.fixId());
        List linkProperties = (List) messageFields.get(FixTags.LINK_PROPERTY.fixId());


        List urlTypes = (List) messageFields.get(FixTags.URL_TYPE.fixId());
        List isOks = (List) messageFields.get(FixTags.IS_OK.fixId());

        Map cache = m_linksCache.cache();

        // With no URL_TYPE list nothing is merged, but the processor still receives the cache as
        // it stands.
        if(urlTypes != null) {
            nextLink:
            for (int i = 0; i < urlTypes.size(); i++) {
                String id = ids == null ? null : (String) ids.get(i);
                String linkProperty = linkProperties == null ? null : (String) linkProperties.get(i);
                String text = texts == null ? null : (String) texts.get(i);
                String url = urls == null ? null : (String) urls.get(i);
                String urlType = (String) urlTypes.get(i);
                LinkData link = new LinkData(id, text, url, linkProperty, urlType);
                List<LinkData> currentLinks = (List) cache.get(urlType);
                String isOk = isOks != null ? (String) isOks.get(i) : null;
                // Rejected SSO links are skipped before the cache is touched, so this index adds
                // no entry for its URL type.
                if (m_ssoUrlVerifier.isSso(url) && !m_ssoUrlVerifier.allowSsoUrl(url)) {
                    continue;
                }

                // An IS_OK of "0" appends a failure entry to whatever is cached for that type,
                // keeping existing links beside it.
                if (isOk != null && BaseUtils.equals(isOk, "0")) {
                    if (currentLinks == null) currentLinks = new CopyOnWriteArrayList<>();
                    currentLinks.add(link.createFail(urlType, text));
                    cache.put(urlType, currentLinks);
                } else {
                    if (currentLinks == null) {
                        currentLinks = new CopyOnWriteArrayList<>();
                    } else {
                        // A success removes earlier failure entries; this builds a new list, which
                        // the put below stores in place of the old one.
                        currentLinks = listWithoutFailedEntry(currentLinks);
                    }

                    cache.put(urlType, currentLinks);

                    if(m_updateLinks) {
                        String currentId = link.id();
                        // if id matches update else add
                        for(LinkData current : currentLinks) {
                            if(BaseUtils.equals(current.id(), currentId)) {
                                String oldLink = current.toString();
                                current.updateWith(link);
                                m_logger.log(".ok link updated: new=" + link + "; old=" + oldLink);
                                continue nextLink;
                            }
                        }
                        currentLinks.add(link);
                    } else {
                        // Without update mode, a link that contains() already finds is not added
                        // again, so repeated replies do not duplicate entries.
                        if (!currentLinks.contains(link)) {
                            currentLinks.add(link);
                        }
                    }
                }
            }
        }
        // The full cache, not just this reply's types, goes to the processor.
        m_processor.onLinks(cache);
    }

    @Override
    public void fail(String message, MessageProxy proxy) {
        // Unlike an IS_OK of "0" in ok, this replaces the cached list for the type with one
        // failure entry, dropping links held before.
        Map cache = m_linksCache.cache();
        String urlType = FixTags.URL_TYPE.get(proxy.idMap());
        if (BaseUtils.isNotNull(urlType)) {
            List<LinkData> failLinks = new CopyOnWriteArrayList<>();
            failLinks.add(LinkData.createFail(urlType, message));
            cache.put(urlType, failLinks);
        }
        m_processor.fail(message);
    }

    //This method is not supposed to be used for this command
    @Override
    public void fail(String message) {
        // Besides logging the misuse, the message still goes to the base class and to the
        // processor.
        super.fail(message);
        m_logger.err(".fail(String) - this should not be called");
        m_processor.fail(message);
    }

    /**
     * Keeps entries whose isFail is false, in order, in a fresh list; the input list is left
     * unchanged.
     */
    public final List listWithoutFailedEntry(List input) {
        return (List) input.stream().
                filter(linkData -> !((LinkData) linkData).isFail()).
                collect(m_copyOnWriteListCollector);
    }

    @Override
    public Collection requiredTags() {
        return REQUIRED_TAGS;
    }

    @Override
    public Collection startTags() {
        return START_TAGS;
    }

    public interface ISsoUrlVerifier {
        boolean allowSsoUrl(String linkText);
        boolean isSso(String url);
    }

    public interface ILinksCache {
        Map cache();
    }


    public static class DefaultSsoUrlVerifier implements ISsoUrlVerifier {
        @Override
        public boolean allowSsoUrl(String linkText) {
            return SsoAction.allowSsoUrl(linkText);
        }

        @Override
        public boolean isSso(String url) {
            return BaseLinkUtil.isSSOLinkURLBased(url);
        }
    }

    /**
     * Every call returns the map held by the LinksCache singleton, so all commands using this
     * default share one cache.
     */
    public static class DefaultLinksCache implements ILinksCache {
        @Override
        public Map cache() {
            return LinksCache.instance().cache();
        }
    }
}
