/*
 * Image loader whose file names are already full URLs, so no base URL is set up and downloads go
 * straight to the shared ImageLoader instance.
 */
package imageloader

import com.connection.util.BaseUtils

abstract class ImageByURLLoader : ImageLoaderAdapter() {
    override fun requireBaseUrl() = false
    override fun initBaseUrl() {}

    override fun imageLoader(): BaseImageLoader = ImageLoader.instance()

    fun downloadLogo(path: String?) {
        if (BaseUtils.isNotNull(path)) {
            downloadImage(path!!)
        }
    }

    override fun downloadImage(fileName: String) = imageLoader().downloadImage(fileName)

    override fun url(fileName: String) = fileName
}
