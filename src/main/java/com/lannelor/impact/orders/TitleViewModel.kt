/*
 * Wraps a title layout holding a source toolbar and a target toolbar, looked up once in init.
 * setTitle writes the same text to both titles, while the secondary title and back navigation
 * exist only on the source toolbar.
 */
package com.lannelor.impact.orders

import android.content.Context
import android.view.View
import android.widget.TextView
import com.lannelor.handydsa.R

class TitleViewModel(titleView: View) {

    val m_titleS: TextView
    val m_secondaryTitleS: TextView
    val m_twsToolbarS: View
    val m_titleT: TextView

    init {
        m_twsToolbarS = titleView.findViewById<View>(R.id.source)
        m_titleS = m_twsToolbarS.findViewById(R.id.titleLabelTextViewS)
        m_secondaryTitleS = m_twsToolbarS.findViewById(R.id.secondaryTitleTextViewS)

        m_titleT = titleView.findViewById<View>(R.id.target).findViewById(R.id.titleLabelTextViewT)
    }

    fun setTitle(titleText: CharSequence) {
        m_titleS.text = titleText
        m_titleT.text = titleText
    }

    fun setSecondaryTitle(title: CharSequence?) {
        // Made visible even when title is null, leaving an empty visible label.
        m_secondaryTitleS.visibility = View.VISIBLE
        m_secondaryTitleS.text = title
    }
    fun setOnNavigationViewClickListener(listener: View.OnClickListener?) {
        // A missing back_navigation view is tolerated; the listener is then simply dropped.
        m_twsToolbarS.findViewById<View>(R.id.back_navigation)?.let { navigationView -> navigationView.setOnClickListener(listener) }
    }

    fun context(): Context {
        return m_twsToolbarS.context
    }
}
