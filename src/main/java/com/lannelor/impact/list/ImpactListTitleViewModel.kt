/*
 * Binds the list header views and fills them from an ImpactListDataModel. setData fills them in
 * one pass and shows the disclosure link. The list image is downloaded in the background and set
 * when the download finishes.
 */
package com.lannelor.impact.list

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.lannelor.handydsa.R
import com.lannelor.shared.ui.TwsToolbar
import java.net.URL

class ImpactListTitleViewModel(titleView : View) {
    val m_backNavigation : ImageView
    val m_listImageView : ImageView
    val m_listSource : TextView
    val m_listName : TextView
    val m_listDescription : TextView
    val m_disclosure : TextView
    val m_twsToolbarT : TwsToolbar
    init {
        // All header views except the toolbar are looked up inside the R.id.source container.
        val target = titleView.findViewById<View>(R.id.source)
        m_backNavigation = target.findViewById(R.id.back_navigation)
        // Auto-mirroring flips the back arrow in right-to-left layouts.
        m_backNavigation.drawable.isAutoMirrored = true
        m_listImageView = target.findViewById(R.id.list_image)
        m_listSource = target.findViewById(R.id.list_source)
        m_listName = target.findViewById(R.id.list_name)
        m_listDescription = target.findViewById(R.id.list_description)
        m_disclosure = target.findViewById(R.id.disclosure)
        m_twsToolbarT = titleView.findViewById(R.id.target)
    }
    fun setOnNavigationViewClickListener(listener: View.OnClickListener) {
        m_backNavigation.setOnClickListener(listener)
        // One listener serves both back controls, and the toolbar's navigation view may be absent.
        m_twsToolbarT.navigationView?.setOnClickListener(listener)
    }
    fun setData(dataModel: ImpactListDataModel) {
        m_listSource.text = dataModel.source
        m_listName.text = dataModel.name
        m_listDescription.text = dataModel.description
        // The disclosure link stays hidden until data has arrived.
        m_disclosure.visibility = View.VISIBLE
        m_disclosure.setOnClickListener {
            ImpactListDisclosureDialog(m_disclosure.context).show()
        }

        // The image loads off the main thread, and onPostExecute runs the callback on the UI
        // thread.
        DownloadImageTask() {
            m_listImageView.setImageBitmap(it)
        }.execute(dataModel.image)

        m_twsToolbarT.setTitleText(dataModel.name)
    }

    class DownloadImageTask(var m_onImageLoaded: (Bitmap?) -> Unit) :
        AsyncTask<String, Void, Bitmap?>() {

        override fun doInBackground(vararg urls: String): Bitmap? {
            val urlDisplay = urls[0]
            var mIcon11: Bitmap? = null
            try {
                // use closes the stream, and any exception leaves the bitmap null, so the callback
                // still runs with null.
                URL(urlDisplay).openStream().use { `in` ->
                    mIcon11 = BitmapFactory.decodeStream(`in`)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return mIcon11
        }

        override fun onPostExecute(result: Bitmap?) {
            m_onImageLoaded(result)
        }
    }
}
