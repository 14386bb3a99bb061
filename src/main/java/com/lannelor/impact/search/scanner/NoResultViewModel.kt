/*
 * Looks up three child views of a given container once, at construction, and fills them. Two are
 * text views whose visibility follows whether their text is null. The third is an image view whose
 * drawable is read from a theme attribute of that image view's context. A failure while resolving
 * the attribute is logged through S.err and leaves the current image unchanged.
 */
package com.lannelor.impact.search.scanner

import android.content.res.Resources
import android.content.res.TypedArray
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.AttrRes
import utils.S

/**
 * ViewModel for displaying NoResult panel.
 */
class NoResultViewModel(container: View, messageTvId: Int, detailsTvId: Int, imageIvId: Int) {

    val messageTV: TextView = container.findViewById(messageTvId)
    val detailsTV: TextView = container.findViewById(detailsTvId)
    val imageIV: ImageView = container.findViewById(imageIvId)

    fun setTexts(message: String?, details: String?) {
        messageTV.setText(message)
        // A null text hides the view with GONE, so it takes no layout space; an empty string is
        // not null and still shows the view.
        messageTV.visibility = if (message == null) View.GONE else View.VISIBLE

        detailsTV.setText(details)
        detailsTV.visibility = if (details == null) View.GONE else View.VISIBLE
    }

    fun setImageFromTheme(@AttrRes attributeId: Int) {
        try {
            val ta: TypedArray = imageIV.context.obtainStyledAttributes(
                intArrayOf(attributeId)
            )
            try {
                val imageDrawable: Drawable? = ta.getDrawable(0)
                imageIV.setImageDrawable(imageDrawable)
            } catch (e: UnsupportedOperationException ) {
                S.err("Skip setting image from attributeId in NoResult panel.", e)
            } finally {
                // Runs however getDrawable ends, so the array always goes back to the pool.
                ta.recycle()
            }
        } catch (e: Resources.NotFoundException) {
            S.err("Skip setting image from attributeId in NoResult panel.", e)
        }
    }
}
