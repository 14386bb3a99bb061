package com.lannelor.impact.options

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout

import androidx.fragment.app.Fragment

import com.lannelor.handydsa.R
import com.lannelor.shared.persistent.Config
import com.lannelor.shared.util.BaseUIUtil
import com.connection.util.BaseUtils

/**
 * Settings panel laid over the option chain: simple or detailed columns, and whether weekly
 * expirations are hidden. Both are kept in Config; hiding weeklies reloads the chain's tabs at once,
 * the column mode applies when the chain is next opened.
 */
class ImpactOptionSettingFragment : Fragment() {

    enum class ColumnMode(private val m_codeName: String) {
        SIMPLE("simple"),
        DETAILED("detailed");

        fun codeName() = m_codeName
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val root = LinearLayout(context)
        root.orientation = LinearLayout.VERTICAL
        // The panel covers the chain, so taps must not reach the rows below it
        root.isClickable = true
        root.setBackgroundColor(BaseUIUtil.getColorFromTheme(context, android.R.attr.colorBackground))

        val columnMode = Config.INSTANCE.impactOptionsColumnMode()
        val simple = CheckBox(context)
        simple.setText(R.string.SIMPLE)
        simple.isChecked = BaseUtils.isNull(columnMode) || ColumnMode.SIMPLE.codeName() == columnMode
        simple.setOnCheckedChangeListener { _, checked ->
            Config.INSTANCE.impactOptionsColumnMode(if (checked) ColumnMode.SIMPLE.codeName() else ColumnMode.DETAILED.codeName())
        }
        root.addView(simple)

        val hideWeeklies = CheckBox(context)
        hideWeeklies.setText(R.string.HIDE_WEEKLIES)
        hideWeeklies.isChecked = Config.INSTANCE.impactOptionsHideWeeklies()
        hideWeeklies.setOnCheckedChangeListener { _, checked ->
            Config.INSTANCE.impactOptionsHideWeeklies(checked)
            (parentFragment as? ImpactOptionChainFragment)?.reloadTabs()
        }
        root.addView(hideWeeklies)
        return root
    }
}
