/*
 * Singleton image loader that loads images by URL through the inherited ImageByURLLoader and
 * reports its own logger name.
 */
package com.lannelor.shared.activity.partitions.ia;

import imageloader.ImageByURLLoader;

public final class IAPartitionLogoLoader extends ImageByURLLoader {
    public static final IAPartitionLogoLoader INSTANCE = new IAPartitionLogoLoader();

    @Override
    public String loggerName() {
        return "IAPartitionLogoLoader";
    }
}
