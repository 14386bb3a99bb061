/*
 * Singleton that loads company logo bitmaps for stock contracts, storing each under a file name
 * built from the contract id and the logo variant. Cached lookups and downloads are delegated to
 * the inherited image-loader machinery, which uses the SSO-authenticated image loader. The
 * download base URL arrives asynchronously from the links cache, and once it is set, queries that
 * were stacked while waiting are run.
 */
package com.lannelor.shared.logos;

import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import contract.SecType;

import control.IConidExSecTypeProvider;
import control.LinksCache;

import imageloader.BaseImageLoader;
import imageloader.ImageLoaderAdapter;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.UnaryOperator;

import links.ILinksProcessor;
import links.LinkData;

import utils.S;

public class CompanyLogoLoader extends ImageLoaderAdapter {
    public static final AtomicReference s_instance = new AtomicReference();

    public enum CompanyLogoType {
        /**
         * The id becomes the suffix of the logo file name.
         */
        ORIGINAL("0"),
        WHITE("1"),
        GRAYSCALE("2");
        private final String m_id;

        CompanyLogoType(String id) {
            m_id = id;
        }

        public String id() {
            return m_id;
        }
    }

    static public CompanyLogoLoader instance() {
        // lockfree singleton holder
        return (CompanyLogoLoader) s_instance.updateAndGet((UnaryOperator<CompanyLogoLoader>) r -> (r != null) ? r : new CompanyLogoLoader());
    }

    @Override
    public BaseImageLoader imageLoader() {
        // Logo images are downloaded with SSO authentication.
        return SSOAuthImageLoader.instance();
    }

    @Override
    public void initBaseUrl() {
        LinksCache.instance().requestLinks("company_logo", new ILinksProcessor() {
            @Override
            public void onLinks(Map links) {
                String linksPrn = !BaseUtils.isNull(links) ? links.toString() : null;
                if (BaseUtils.isNotNull(linksPrn))
                    linksPrn = BaseUIUtil.obfuscateUserMentionsForLog(linksPrn);

                logger().log("requestLinks.onLinks OK: " + linksPrn);
                List<LinkData> linkDataList = (List<LinkData>) links.get("company_logo");
                // When the entry is missing, the method returns before runStackedQueries is
                // called.
                if (linkDataList == null) {
                    logger().err(".onLinks. Link data was not found in response");
                    return;
                }
                // If several entries carry the company_logo header, the last one sets the base
                // URL. Off the public network a fixed API address is used instead of the link's
                // URL.
                for (LinkData link : linkDataList) {
                    if ("company_logo".equals(link.header())) {
                        setBaseUrl(Config.INSTANCE.isPublicNetwork() ? link.url() : "https://api.broker.example/v1/api/benzinga/image/");
                    }
                }
                runStackedQueries();
            }

            @Override
            public void fail(String errorText) {
                // Only logged: no base URL is set and stacked queries are not run here.
                logger().err("requestLinks.failed: " + errorText);
            }
        });
    }

    public void getCachedLogo(IConidExSecTypeProvider ticker, CompanyLogoType logoType,
                              int width, ImageLoadedCallback fun) {
        // A null ticker, a non-stock contract or a missing conid reports a null bitmap at once,
        // without any lookup.
        if ((ticker == null)
                || !SecType.isStock(ticker.secTypeObj())
                || BaseUtils.isNull(ticker.conidExchObj().conid()))
            fun.bitmapLoaded(null);
        else {
            String sconid = Integer.toString(ticker.conidExchObj().conid());
            getCachedImage(fileName(sconid, logoType), width, fun);
        }
    }

    public void getCachedLogoByConid(Integer conid, CompanyLogoType logoType, int width, ImageLoadedCallback fun) {
        if (S.isNull(conid))
            fun.bitmapLoaded(null);
        else
            getCachedImage(fileName(conid.toString(), logoType), width, fun);
    }

    public void downloadLogo(IConidExSecTypeProvider ticker, CompanyLogoType logoType) {
        // Unlike the cached lookup, the conid is not checked here; downloadLogoByConid does that
        // check.
        if ((ticker == null) || !SecType.isStock(ticker.secTypeObj())) return;
        downloadLogoByConid(ticker.conidExchObj().conid(), logoType);
    }

    public void downloadLogoByConid(Integer conid, CompanyLogoType logoType) {
        if (S.isNull(conid)) return;
        downloadImage(fileName(conid.toString(), logoType));
    }

    static public String fileName(String conid, CompanyLogoType logoType) {
        // Example: conid "265598" with WHITE gives "265598_1.png".
        return BaseUtils.notNull(conid) + '_' + logoType.id() + ".png";
    }


    @Override
    public String url(String fileName) {
        // The query flag is appended to the URL built by the base loader from the file name.
        return super.url(fileName) + "?useConid=1";
    }

    @Override
    public String loggerName() {
        return "CompanyLogoLoader";
    }
}
