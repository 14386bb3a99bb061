/*
 * Turns one REST JSON entry into a navigation menu item whose title is the display_name field and
 * whose intent opens DiscoverActivity for the container_id, then fetches its icon lazily. Calling
 * observeIcon the first time stores the observer weakly and starts loadIcon, and the image
 * callback stores the drawable and notifies that observer. The status moves from UNSPECIFIED to
 * DOWNLOADING to SPECIFIED, so repeated observeIcon calls start no second download. They only swap
 * the observer, or hand back the stored icon once one is known.
 */
package com.lannelor.activity.navmenu.rest

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

import androidx.lifecycle.Observer

import com.lannelor.activity.navmenu.MenuItemDataHolder
import com.lannelor.activity.melneno.restapiwebapp.discover.DiscoverActivity
import com.lannelor.shared.logos.discover.DiscoverImageManager

import java.lang.ref.WeakReference

import org.json.JSONObject

import utils.ICallback
import utils.S

/**
 * Menu item built from REST JSON; loads and stores its Icon.
 */
class MenuItemRestHolder(context: Context, val data: JSONObject) : MenuItemDataHolder(data.getString(NAME), null,
    optionalIntentToStart = DiscoverActivity.getStartIntent(context, data.getString(ID))
) {
    /**
     * Volatile because the image callback writes the status, possibly on another thread from the
     * one that calls observeIcon.
     */
    @Volatile
    private var m_iconStatus = UNSPECIFIED
    /**
     * Weak, so this holder never keeps an observer alive; if it has been collected, the
     * notification is silently dropped.
     */
    private var m_iconObserver: WeakReference<Observer<Drawable?>?>? = null
    private var m_icon: Drawable? = null

    override fun observeIcon(context: Context, observer: Observer<Drawable?>?) {
        // Set before any load starts, so a callback finishing during a DOWNLOADING state reaches
        // the most recently registered observer.
        m_iconObserver = WeakReference<Observer<Drawable?>?>(observer)

        if (m_iconStatus == UNSPECIFIED) {
            loadIcon(context) // load, notify observer upon completion!
        }
        else if (m_iconStatus == SPECIFIED) {
            m_iconObserver?.get()?.onChanged(m_icon)
        }
    }

    fun loadIcon(context: Context) {
        m_iconStatus = DOWNLOADING

        DiscoverImageManager.INSTANCE.getOrRequestDiscoverImage(context, data, object : ICallback {
            override fun done(result: Any?) {
                // A null result yields a null icon rather than an error, and the observer is still
                // notified.
                val bitmap = result as Bitmap?
                m_icon = bitmap?.let { BitmapDrawable(context.resources, it) }
                m_iconStatus = SPECIFIED
                m_iconObserver?.get()?.onChanged(m_icon)
            }

            override fun fail(reason: String) {
                S.err("Error loading DiscoverImage: $reason")

                // A failure still ends in SPECIFIED with a null icon, so later observers get null
                // at once and no retry happens.
                m_icon = null
                m_iconStatus = SPECIFIED
                m_iconObserver?.get()?.onChanged(m_icon)
            }
        })
    }

    companion object {
        const val NAME = "display_name"
        const val ID = "container_id"

        /**
         * Status codes for m_iconStatus.
         */
        const val DOWNLOADING = 1
        const val UNSPECIFIED = 0
        const val SPECIFIED = 2
    }
}
