package com.lannelor.shared.logos;

import imageloader.BaseBitmapImageLoader;

import ixrivik.RemoteFileMetaData;
import ixrivik.SSOAuthDownloadAgent;

// Image loader that downloads files through an SSO-authenticated agent; used by CompanyLogoLoader.
public class SSOAuthImageLoader extends BaseBitmapImageLoader {
    /**
     * Lazily created without synchronization, so callers are expected to use it from one thread.
     */
    public static SSOAuthImageLoader s_instance;

    public static SSOAuthImageLoader instance() {
        if (s_instance == null) s_instance = new SSOAuthImageLoader();
        return s_instance;
    }

    public SSOAuthImageLoader() {
        super("SSOAuthImageLoader", new SSOAuthDownloadAgent());
    }

    @Override
    public boolean etagCheckNeeded(RemoteFileMetaData metaData) {
        // Downloaded files are never revalidated by ETag
        return false;
    }
}
