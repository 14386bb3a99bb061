/*
 * Provides one lazily created, process-wide image loader that reads and decodes bitmaps through
 * the base classes and downloads with a TorveNiaDownloadAgent.
 */
package imageloader;

import ixrivik.TorveNiaDownloadAgent;

public class ImageLoader extends BaseBitmapImageLoader {
    public static ImageLoader s_instance;

    public static ImageLoader instance() {
        if (s_instance == null) {
            s_instance = new ImageLoader();
        }
        return s_instance;
    }

    public ImageLoader() {
        super("ImageLoader", new TorveNiaDownloadAgent());
    }
}
