/*
 * Keeps one lazily created image loader for flag pictures whose base URL comes from the links
 * cache. initBaseUrl requests the "fx_flag_url" links and stores the URL of the entry headed
 * BASE_URL in m_baseUrl, then calls runStackedQueries. fileName maps a key to its PNG file name,
 * and the loading itself goes to the shared ImageLoader instance.
 */
package com.lannelor.shared.beltevia;

import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import control.LinksCache;

import imageloader.BaseImageLoader;
import imageloader.ImageLoader;
import imageloader.ImageLoaderAdapter;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.UnaryOperator;

import links.ILinksProcessor;
import links.LinkData;

import utils.SimulationValueHolder;

public class FlagImageLoader extends ImageLoaderAdapter {
    /**
     * Raw reference to the single adapter. updateAndGet may run its function more than once when
     * threads race, so a spare FlagImageLoader can be built, but only one is ever stored and
     * returned.
     */
    public static final AtomicReference s_instance = new AtomicReference<>();

    public static ImageLoaderAdapter instance() {
        return (ImageLoaderAdapter) s_instance.updateAndGet((UnaryOperator<ImageLoaderAdapter>) adapter -> adapter
                == null ? new FlagImageLoader() : adapter);
    }

    @Override
    public BaseImageLoader imageLoader() {
        return ImageLoader.instance();
    }

    @Override
    public void initBaseUrl() {
        LinksCache.instance().requestLinks("fx_flag_url", new ILinksProcessor() {
            @Override
            public void onLinks(Map map) {
                String msg;
                // A null map gives a null log text instead of a string.
                if (!BaseUtils.isNull(map)) {
                    msg = map.toString();
                } else {
                    msg = null;
                }
                String str = BaseUtils.isNotNull(msg) ? BaseUIUtil.obfuscateUserMentionsForLog(msg) : msg;
                logger().log("requestLinks.onLinks OK: " + str);
                List links = (List) map.get("fx_flag_url");
                if (links == null) {
                    logger().err(".onLinks. Link data was not found in response");
                    return;
                }
                // Entries whose header is not BASE_URL are skipped, and if several match, the last
                // one wins. When none match, m_baseUrl keeps its previous value but
                // runStackedQueries still runs.
                Iterator it = links.iterator();
                while (it.hasNext()) {
                    LinkData linkData = (LinkData) it.next();
                    if ("BASE_URL".equals(linkData.header())) {
                        m_baseUrl = linkData.url();
                        // Non-public networks load the flags from the internal test server
                        if (!Config.INSTANCE.isPublicNetwork()) {
                            m_baseUrl = "http://internal-web.example/~testuser/dst/featurejars/devbuild/assets/fx/flags/";
                        }
                    }
                }
                runStackedQueries();
            }

            @Override
            public void fail(String msg) {
                logger().err("requestLinks.failed: " + msg);
            }
        });
    }

    public static String fileName(String str) {
        // The null check applies only in daily or dev builds; elsewhere a null key gives
        // "null.png". A key of "US" gives "US.png".
        if (SimulationValueHolder.dailyOrDev()) {
            Objects.requireNonNull(str);
        }
        return str + ".png";
    }

    @Override
    public String loggerName() {
        return "FlagImageLoader";
    }
}
