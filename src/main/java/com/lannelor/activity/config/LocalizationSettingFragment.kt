/*
 * Shows the localization settings screen: the base currency name with its flag, a choice between
 * two tick color schemas, and language, news and base-currency position preferences set up through
 * m_logic. When the view is created, the fragment registers a flag-download callback, asks for the
 * available currencies and wires the two color options; it unregisters the callback when the view
 * is destroyed. The currency label and flag are filled in once the currency request completes, and
 * the flag is redrawn whenever a download finishes. The tick schema is read from and written to
 * Config, and the chosen option is drawn fully opaque while the other is dimmed.
 */
package com.lannelor.activity.config

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.config.SettingScreen
import com.lannelor.shared.beltevia.FlagImageLoader
import com.lannelor.shared.persistent.Config
import com.lannelor.shared.persistent.TicksColorSchema
import beltevia.AvailableCurrenciesDataManager
import ixrivik.BaseRemoteFileDownloader

class LocalizationSettingFragment : BaseSettingFragment() {

    override fun screenType(): SettingScreen = SettingScreen.LOCALIZATION

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registered before setupBaseCurrency can start a flag download, so a download that
        // finishes later still reaches setFlag.
        FlagImageLoader.instance().registerCallback(m_imageDownloadCallback)
        setupBaseCurrency(view)
        setupTickColorsChanging(view)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Without this, download completions arriving after the view is gone would still call
        // setFlag.
        FlagImageLoader.instance().unregisterCallback(m_imageDownloadCallback)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        super.onCreatePreferences(savedInstanceState, rootKey)
        m_logic.setupLanguagePreference()
        m_logic.setupNewsPreference()
        m_logic.setupShowPositionValuesInBaseCurrency()
    }

    /**
     * Both callback arguments are ignored, so any finished download redraws the flag for the
     * current base currency.
     */
    private val m_imageDownloadCallback = BaseRemoteFileDownloader.IRemoteFileDownloadCallback { _, _ ->
        setFlag()
    }

    private fun setupBaseCurrency(view: View) {
        // The value passed to done is not used because the base currency is read back from the
        // manager. A failure is ignored, which leaves the label and flag as the layout defines
        // them.
        AvailableCurrenciesDataManager.INSTANCE.getOrRequestAvailableCurrenciesForBaseCurrency(object : AvailableCurrenciesDataManager.AvailableCurrencyCallback() {
            override fun done(currencies: Any?) {
                setBaseCurrency(view)
            }

            override fun fail(s: String?) {}
        })
    }

    private fun setBaseCurrency(view: View) {
        // Nothing happens if the fragment is detached (activity is null) or no base currency is
        // known yet.
        activity?.let {
            it.runOnUiThread {
                AvailableCurrenciesDataManager.INSTANCE.baseCurrency()?.let { baseCurrency ->
                    FlagImageLoader.instance().downloadImage(FlagImageLoader.fileName(baseCurrency))
                    view.findViewById<TextView>(R.id.base_currency).text = baseCurrency
                    setFlag()
                }
            }
        }
    }

    private fun setFlag() {
        // view is null once the view is destroyed, so late callbacks do nothing here.
        view?.let { view ->
            view.findViewById<ImageView>(R.id.base_currency_image)?.let {
                AvailableCurrenciesDataManager.INSTANCE.baseCurrency()?.let { baseCurrency ->
                    FlagImageLoader.instance().getCachedImage(FlagImageLoader.fileName(baseCurrency), it.hashCode())  { bitmap ->
                        it.setImageBitmap(bitmap)
                    }
                }
            }
        }
    }

    private fun setupTickColorsChanging(view: View) {
        val riseGreenButton: RadioButton = view.findViewById(R.id.rise_green_button)
        val riseGreenTick: ImageView = view.findViewById(R.id.rise_green)
        val riseGreenContainer: ConstraintLayout = view.findViewById(R.id.rise_green_container)

        val riseRedButton: RadioButton = view.findViewById(R.id.rise_red_button)
        val riseRedTick: ImageView = view.findViewById(R.id.rise_red)
        val riseRedContainer: ConstraintLayout = view.findViewById(R.id.rise_red_container)

        // Sets the initial state: REGULAR marks the green option and INVERSE marks the red one.
        // Any other schema leaves both options as the layout defines them.
        when (Config.INSTANCE.ticksColorSchema()) {
            TicksColorSchema.REGULAR -> setupColorSwitch(riseGreenButton, riseGreenTick, riseGreenContainer, riseRedButton, riseRedTick, riseRedContainer)
            TicksColorSchema.INVERSE -> setupColorSwitch(riseRedButton, riseRedTick, riseRedContainer, riseGreenButton, riseGreenTick, riseGreenContainer)
            else -> {}
        }

        // Acts only when switching, so tapping the option that is already selected does nothing.
        // Config is written first and then the UI is updated.
        riseGreenContainer.setOnClickListener {
            if (Config.INSTANCE.ticksColorSchema() == TicksColorSchema.INVERSE) {
                Config.INSTANCE.tickColorsSchema(TicksColorSchema.REGULAR)
                setupColorSwitch(riseGreenButton, riseGreenTick, riseGreenContainer, riseRedButton, riseRedTick, riseRedContainer)
            }
        }

        riseRedContainer.setOnClickListener {
            if (Config.INSTANCE.ticksColorSchema() == TicksColorSchema.REGULAR) {
                Config.INSTANCE.tickColorsSchema(TicksColorSchema.INVERSE)
                setupColorSwitch(riseRedButton, riseRedTick, riseRedContainer, riseGreenButton, riseGreenTick, riseGreenContainer)
            }
        }
    }

    /**
     * The first three arguments are the option to select and the last three are the other option.
     * Alpha 255 is fully opaque and 102 is 40% (102/255 = 0.4).
     */
    private fun setupColorSwitch(checkedRB: RadioButton, checkedTick: ImageView, checkedContainer: ConstraintLayout, uncheckedRB: RadioButton, uncheckedTick: ImageView, uncheckedContainer: ConstraintLayout) {
        checkedRB.isChecked = true
        checkedTick.imageAlpha = 255
        checkedContainer.isActivated = true

        uncheckedRB.isChecked = false
        uncheckedTick.imageAlpha = 102
        uncheckedContainer.isActivated = false
    }

    override fun onDestroy() {
        super.onDestroy()
        // m_logic was set up in onCreatePreferences and is released here, after the view is
        // already gone.
        m_logic.destroy()
    }

    override fun layoutResId() = R.layout.localization_setting_fragment
}
