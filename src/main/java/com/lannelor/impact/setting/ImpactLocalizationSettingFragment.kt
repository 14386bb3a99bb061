/*
 * Builds the localization settings screen from three parts: a language preference from XML, a base
 * currency line with an optional flag image, and a two-way choice of tick color schema. The base
 * currency is requested asynchronously from AvailableCurrenciesDataManager. On success, the label
 * is set on the UI thread and the flag is filled from FlagImageLoader's cache right away. The flag
 * is filled again whenever the loader reports a finished download. That download callback is
 * registered in onViewCreated and removed in onDestroyView under the same flag, which is fixed at
 * construction, so each registration has a matching removal. Tick color clicks write the schema to
 * Config and restyle the two options in place without recreating the activity.
 */
package com.lannelor.impact.setting

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.lannelor.handydsa.R
import com.lannelor.shared.beltevia.FlagImageLoader
import com.lannelor.shared.i18n.L
import com.lannelor.shared.persistent.Config
import com.lannelor.shared.persistent.TicksColorSchema
import com.lannelor.shared.util.FAQUtils
import com.lannelor.shared.util.ImpactUtils

import control.AllowedFeatures
import control.Control

import beltevia.AvailableCurrenciesDataManager

import ixrivik.BaseRemoteFileDownloader

class ImpactLocalizationSettingFragment : BaseImpactSettingFragment() {

    /**
     * Fixed when the fragment is constructed; it gates the flag image's visibility, its download
     * and the loader callback registration alike.
     */
    private val m_isFlagVisible = !AllowedFeatures.useHsbcUi()


    /**
     * Ignores which file finished and its status; any completed download makes setFlag read the
     * base currency flag from the cache again.
     */
    private val m_imageDownloadCallback = BaseRemoteFileDownloader.IRemoteFileDownloadCallback { readResponseStatus, imageFileName ->
        setFlag()
    }

    private fun setFlag() {
        // view is null once the fragment's view is destroyed, and then nothing happens.
        view?.let {
            val baseCurrencyImage = it.findViewById<ImageView>(R.id.base_currency_image)
            baseCurrencyImage?.let {
                // When the flag is not visible the image is GONE, yet the cached bitmap is still
                // requested below.
                it.visibility = if (m_isFlagVisible) View.VISIBLE else View.GONE
                AvailableCurrenciesDataManager.INSTANCE.baseCurrency()?.let {
                    // Looks up the cached flag by the base currency's file name and passes the
                    // image view's hash code along; the lambda puts the returned bitmap on the
                    // view. With no base currency the image is left as it is.
                    FlagImageLoader.instance().getCachedImage(
                        FlagImageLoader.fileName(it),
                        baseCurrencyImage.hashCode()
                    ) { bitmap ->
                        baseCurrencyImage.setImageBitmap(bitmap)
                    }
                }
            }
        }
    }

    override fun layoutResId(): Int {
        return R.layout.impact_localization_setting_fragment
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupBaseCurrency(view)
        setupTickColorsChanging(view)

        if (m_isFlagVisible) {
            FlagImageLoader.instance().registerCallback(m_imageDownloadCallback)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        if (m_isFlagVisible) {
            FlagImageLoader.instance().unregisterCallback(m_imageDownloadCallback)
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        super.onCreatePreferences(savedInstanceState, rootKey)

        addPreferencesFromResource(R.xml.impact_setting_localization)

        m_logic.setupLanguagePreference()
    }

    private fun setupBaseCurrency(view: View) {
        // The request may complete later. done leads to setBaseCurrency, while fail does nothing,
        // so after an error the base currency text keeps its layout default.
        AvailableCurrenciesDataManager.INSTANCE.getOrRequestAvailableCurrenciesForBaseCurrency(
            object : AvailableCurrenciesDataManager.AvailableCurrencyCallback() {
                override fun done(availableCurrency: Any?) {
                    setBaseCurrency(view)
                }

                override fun fail(errorMsg: String?) {
                }
            }
        )
    }

    private fun setBaseCurrency(view: View) {
        // May be null. The flag steps are then skipped, but the label is still formatted with the
        // null argument.
        val baseCurrency = AvailableCurrenciesDataManager.INSTANCE.baseCurrency()

        if (m_isFlagVisible && baseCurrency != null) {
            // Starts the download and also tries the cache at once; a later finished download
            // calls setFlag again through m_imageDownloadCallback.
            FlagImageLoader.instance().downloadImage(FlagImageLoader.fileName(baseCurrency))
            activity?.runOnUiThread { setFlag() }
        }

        // Posted to the UI thread so the text and listener are set there, whatever thread done ran
        // on; if activity is null, nothing is posted.
        activity?.runOnUiThread {
            view.findViewById<TextView>(R.id.base_currency).text =
                L.getString(R.string.IMPACT_BASE_CURRENCY, baseCurrency)
            // The learn-more view's visibility and FAQ link are only set up when the global
            // feature is allowed; otherwise the view keeps its layout state.
            if (Control.instance().allowedFeatures().allowImpactGlobal()) {
                with(view.findViewById<TextView>(R.id.base_currency_learn_more)) {
                    visibility = if (ImpactUtils.allowFaqTopics()) View.VISIBLE else View.GONE
                    setOnClickListener {
                        FAQUtils.openFaq(FAQUtils.fixConvTag(), R.string.IMPACT_BASE_CURRENCY_FAQ_HEADER)
                    }
                }
            }
        }
    }

    private fun setupTickColorsChanging(view: View) {

        val riseGreenButton = view.findViewById<RadioButton>(R.id.rise_green_button)
        val riseRedButton = view.findViewById<RadioButton>(R.id.rise_red_button)
        val riseGreenImage = view.findViewById<ImageView>(R.id.rise_green)
        val riseRedImage = view.findViewById<ImageView>(R.id.rise_red)
        val riseGreenContainer = view.findViewById<ConstraintLayout>(R.id.rise_green_container)
        val riseRedContainer = view.findViewById<ConstraintLayout>(R.id.rise_red_container)

        val colorSchema = Config.INSTANCE.ticksColorSchema()
        // REGULAR highlights the green-rise option and INVERSE the red-rise one; any other schema
        // value leaves both options as laid out.
        if (colorSchema == TicksColorSchema.REGULAR) {
            setupColorSwitch(
                riseGreenButton,
                riseGreenImage,
                riseGreenContainer,
                riseRedButton,
                riseRedImage,
                riseRedContainer
            )
        } else if (colorSchema == TicksColorSchema.INVERSE) {
            setupColorSwitch(
                riseRedButton,
                riseRedImage,
                riseRedContainer,
                riseGreenButton,
                riseGreenImage,
                riseGreenContainer
            )
        }

        riseGreenContainer.setOnClickListener {

            // Acts only when switching away from INVERSE, so tapping the option that is already
            // active does nothing. With any third schema value, neither click changes anything.
            if (Config.INSTANCE.ticksColorSchema() == TicksColorSchema.INVERSE) {
                Config.INSTANCE.tickColorsSchema(TicksColorSchema.REGULAR)

                setupColorSwitch(
                    riseGreenButton,
                    riseGreenImage,
                    riseGreenContainer,
                    riseRedButton,
                    riseRedImage,
                    riseRedContainer
                )
            }
        }

        riseRedContainer.setOnClickListener {

            // Mirror of the green handler: acts only when switching away from REGULAR.
            if (Config.INSTANCE.ticksColorSchema() == TicksColorSchema.REGULAR) {
                Config.INSTANCE.tickColorsSchema(TicksColorSchema.INVERSE)

                setupColorSwitch(
                    riseRedButton,
                    riseRedImage,
                    riseRedContainer,
                    riseGreenButton,
                    riseGreenImage,
                    riseGreenContainer
                )
            }
        }

    }

    /**
     * Checks the first trio, shows its image at full alpha and activates its container. Unchecks
     * the second trio, dims its image to 102 of 255 (40%) and deactivates its container. The order
     * of the arguments alone decides which option wins.
     */
    private fun setupColorSwitch(
        activeRadioButton: RadioButton,
        activeImage: ImageView,
        activeContainer: ConstraintLayout,
        inactiveRadioButton: RadioButton,
        inactiveImage: ImageView,
        inactiveContainer: ConstraintLayout
    ) {
        activeRadioButton.isChecked = true
        activeImage.imageAlpha = 255
        activeContainer.isActivated = true

        inactiveRadioButton.isChecked = false
        inactiveImage.imageAlpha = 102
        inactiveContainer.isActivated = false
    }

    companion object {
        @JvmStatic
        fun newInstance() = ImpactLocalizationSettingFragment()
    }
}
