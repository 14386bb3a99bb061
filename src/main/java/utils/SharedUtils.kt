package utils

import AlvoVik.IBKey

import account.AccountAnnotateData

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.icu.util.Currency
import android.net.Uri
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.lannelor.activity.tradelaunchpad.TradeLaunchpadUtils
import com.lannelor.ibkey.model.IBKeyPlatformAccessor
import com.lannelor.shared.R
import com.lannelor.shared.i18n.L
import com.lannelor.shared.interfaces.SharedFactory
import com.lannelor.shared.persistent.Config
import com.lannelor.shared.ssoserver.AssoAuthenticator
import com.lannelor.shared.uar.UARDataManager
import com.lannelor.shared.ui.AccountAnnotateFieldUtil
import com.lannelor.shared.util.BaseUIUtil
import com.lannelor.shared.web.RestWebAppDataHolder
import com.connection.util.BaseUtils
import com.ib.ibkey.model.IbKeyBaseTransactionModel

import contract.ContractInfo
import contract.SecType

import control.Control
import control.IRecordListener
import control.LinksCache
import control.Record
import control.Side

import java.util.Locale

import com.lannelor.shared.app.BaseTwsPlatform

import links.ILinksProcessor
import links.LinkData
import links.LinkType
import links.LinksDescriptor

import mktdata.FlagsHolder
import mktdata.MktDataField

abstract class SharedUtils {

    companion object {
        /**
         * Creates a new view and sets up its structure by finding and assigning values to the child views.
         * @param context The context to inflate the view and child views from.
         * @param iconResId The resource ID of the icon to be used for the config item.
         * @param title The title text to be set for the config item.
         * @param subtitle The subtitle text to be set for the config item. The subtitle is always visible.
         * @param isEnabled   true/false, to change alpha and enable/disable the view.
         * @param onClick The action to be performed when the config item is clicked.
         * @return The newly inflated and set up view.
         */

        fun createAndSetupConfigItem(
            context: Context,
            iconResId: Int,
            title: String,
            subtitle: String,
            isEnabled: Boolean,
            onClick: () -> Unit
        ): View {
            // Inflating with a null parent means layout params from the XML root are not applied
            // until the view is added to a container.
            val view: View = LayoutInflater.from(context).inflate(R.layout.page_config_item, null)
            view.findViewById<ImageView>(R.id.item_icon).apply {
                visibility = View.VISIBLE
                setImageResource(iconResId)
                imageTintList = ColorStateList.valueOf(BaseUIUtil.getColorFromTheme(context, android.R.attr.textColorPrimary))
            }
            view.findViewById<TextView>(R.id.item_title).apply {
                text = title
            }
            view.findViewById<TextView>(R.id.item_subtitle).apply {
                text = subtitle
                visibility = View.VISIBLE
            }
            view.apply {
                 setOnClickListener { onClick() }

                 this.isEnabled = isEnabled
                 // A disabled item is dimmed to a quarter opacity; the click listener is still
                 // attached, and the disabled state is what stops it firing.
                 alpha = if (isEnabled) 1f else 0.25f
            }
            return view
        }

        /**
         * Setup annotation icon with clickable container
         * @param annotationIcon View for annotation 
         * @param annotationContainer container for navigation
         * @param annotateData annotate data object
         * @param screen screen name for analytics
         */
        fun setupAnnotationIconWithClickableContainer(
            annotationIcon: ImageView?,
            annotationContainer: View?,
            annotateData: AccountAnnotateData?,
            screen: String = "Portfolio"
        ) {
            // Both views are required; nothing is changed when either is missing.
            annotationIcon ?: return
            annotationContainer ?: return

            // The icon shows only for a positive condition, yet the click listener and icon image
            // are still set for any non-null data; clickability is what gates the click.
            val hasAnnotation = annotateData != null && annotateData.condition() > 0
            annotationIcon.visibility = if (hasAnnotation) View.VISIBLE else View.GONE

            if (annotateData != null) {
                annotationContainer.setOnClickListener {
                    AccountAnnotateFieldUtil.onAnnotationClick(annotateData, screen, "")
                }
                AccountAnnotateFieldUtil.setAnnotationIconImage(annotationIcon, annotateData.condition())
            }
            annotationContainer.isClickable = hasAnnotation
        }

        /**
         * Makes the first occurrence of boldPartOfMsg within wholeMsg bold.
         */
        fun addBoldSpan(
            spannableStringBuilder: SpannableStringBuilder,
            wholeMsg: String,
            boldPartOfMsg: String
        ) {
            val startIndex = wholeMsg.indexOf(boldPartOfMsg)

            // Nothing is styled when the bold part is absent. Indices come from wholeMsg, so the
            // builder is expected to hold that same text.
            if (startIndex != -1) {
                val endIndex = startIndex + boldPartOfMsg.length
                spannableStringBuilder.setSpan(
                    StyleSpan(Typeface.BOLD),
                    startIndex,
                    endIndex,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }

        /**
         * Adds a drawable span to the given SpannableStringBuilder at the position of " X ".
         * @param spannableStringBuilder The SpannableStringBuilder to add the drawable span to.
         * @param drawable The drawable to be added as a span.
         * @param wholeMsg The whole message that contains " X ".
         */
        fun addDrawableSpan(
            spannableStringBuilder: SpannableStringBuilder,
            drawable: Drawable?,
            wholeMsg: String
        ) {
            if (drawable == null)
                return
            // ImageSpan draws with the drawable's bounds, so a drawable with no bounds set would
            // draw at zero size.
            drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight) //set the correct size
            val index = wholeMsg.indexOf(" X ")
            // The image replaces only the "X" between the two spaces, so the spaces stay as
            // padding. If " X " is not in wholeMsg, indexOf gives -1 and the span covers 0 to 1.
            spannableStringBuilder.setSpan(ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), index + 1, index + 2,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        /**
         * Opens the link described by the given LinksDescriptor.
         * @param linksDescriptor The LinksDescriptor describing the link to open.
         */
        @JvmStatic
        fun openLink(linksDescriptor: LinksDescriptor) {
            val type: LinkType = linksDescriptor.linkType() ?: return
            val linkType: String = type.linkType()
            if (BaseUtils.isNull(linkType)) return

            // Load from Cache and filter the needed link
            // else - request from server and then load and filter the needed link!
            val list: List<LinkData>? = LinksCache.instance().cache()[linkType] as List<LinkData>?
            // On a cache miss the links are requested and opened on the UI thread, since the
            // callback may arrive on another thread and openUrl starts an activity.
            if (list == null) {
                UARDataManager.getOrRequestLinks(linkType, object : ILinksProcessor {
                    override fun onLinks(links: MutableMap<*, *>) {
                        BaseTwsPlatform.invokeInUIThread {
                            openLinkIfPresent(
                                linksDescriptor,
                                links[linkType] as List<LinkData>? ?: emptyList())
                        }
                    }

                    override fun fail(reason: String?) {
                        S.err("Failed to get links for $linkType. Reason: " + BaseUtils.notNull(
                            reason))
                    }
                })
            } else {
                openLinkIfPresent(linksDescriptor, list)
            }
        }

        /**
         * Opens the link with the given ID, if present in the list of links.
         * @param linksDescriptor The LinksDescriptor describing the link to open.
         * @param links The list of links to search in.
         */
        fun openLinkIfPresent(
            linksDescriptor: LinksDescriptor,
            links: List<LinkData>
        ) {
            val id: String = linksDescriptor.linkId() ?: return
            // if link with specified id is present - open it
            for (ld: LinkData in links) if (ld.id() != null && ld.id() == id) openUrl(ld)
        }

        /**
         * Opens the URL for the given LinkData.
         * @param linkData The LinkData to open the URL for.
         */
        fun openUrl(linkData: LinkData) {
            // Both the url and a header are required; a link missing either is ignored.
            val baseUrl = linkData.url() ?: return
            val title = linkData.header() ?: return

            // With no activity on top there is nothing to start from, so the link is dropped.
            val activity: Activity = SharedFactory.topMostActivity() ?: return
            val scheme = Uri.parse(linkData.url())?.scheme
            // HTTPS links open in the in-app web view with SSO authentication skipped; any other
            // scheme goes through the SSO browser flow.
            if (BaseLinkUtil.isHTTPSLink(scheme)) {
                val intent = Intent(activity, SharedFactory.getClassProvider().gen2WebViewActivity)
                intent.putExtra("com.lannelor.activity.webapp.url.data", RestWebAppDataHolder()
                    .title(title)
                    .baseUrl(baseUrl)
                    .skipSsoAuthentication(true))
                S.log("BaseLinksLogic.openInternalBrowser: $baseUrl", true)
                activity.startActivity(intent)
            } else {
                AssoAuthenticator.openBrowserForSSOLink(activity, baseUrl, title)
            }
        }

        /**
         * Checks whether an app's 2FA challenge can be generated.
         * @return true if the app is activated and the UUID has not changed, otherwise false.
         */
        fun canGenerateTwoFactorChallenge() : Boolean {
            val hasUuidChanged : Boolean = Config.INSTANCE.isUuidChanged()
            // Generation needs an activated app and an unchanged UUID; a changed UUID blocks it
            // even when the app is activated.
            return if (IBKey.isAppActivatedLite(IbKeyBaseTransactionModel.moreLogs(),IBKeyPlatformAccessor(SharedFactory.getTwsApp().instance()))) {
                !hasUuidChanged
            } else {
                false
            }
        }

        /**
         * Gets the formatted currency symbol and amount.
         *
         * @param currencyCode The currency code.
         * @param amountWithSuffix The amount with suffix.
         * @param appendPlusSign Whether to append a plus sign.
         * @return The formatted currency symbol and amount.
         */
        @JvmStatic
        @JvmOverloads
        fun getFormattedCurrencySymbolAndAmount(
            currencyCode: String?,
            amountWithSuffix: String?,
            appendPlusSign: Boolean = false
        ) : CharSequence {
            // A null or empty amount yields an empty LTR-wrapped value rather than a bare symbol.
            if (amountWithSuffix == null) {
                return BaseUIUtil.forceLTRTextDirection("")
            }

            if (amountWithSuffix.isEmpty()) {
                return BaseUIUtil.forceLTRTextDirection("")
            }

            // The localized not-available text is passed through unchanged, so it never gets a
            // sign or a currency symbol.
            if (BaseUtils.equals(amountWithSuffix, L.getString(R.string.N_A))) {
                return BaseUIUtil.forceLTRTextDirection(amountWithSuffix)
            }

            var result: String? = null

            val amountWithSuffixBuilder = StringBuilder()
            for (char in amountWithSuffix) {
                if (char.isDigit()) {
                    amountWithSuffixBuilder.append(char)
                }
            }
            val digits = amountWithSuffixBuilder.toString()
            // When the amount has no digit at all, or only zeros, no sign is shown, so "-0.00"
            // renders as "0.00" and a zero never gets a plus sign. An all-zero amount counts as
            // zero, e.g. "0.00" gives digits "000".
            val isZero = digits.all { it == '0' }
            // Sign is read from the raw string's first character, so a leading '-' is stripped
            // from the display text and re-added through firstSymbol; any other prefix stays
            // inside absAmount.
            val negative = amountWithSuffix[0] == '-'
            val absAmount = if (negative) amountWithSuffix.substring(1) else amountWithSuffix
            // Minus wins over the plus sign; the plus sign is used only when appendPlusSign is set
            // and the amount is neither zero nor negative.
            val firstSymbol = if (isZero) "" else if (negative) "-" else if (appendPlusSign) "+" else ""

            try {
                val currency = Currency.getInstance(currencyCode)
                val currencySymbol = currency.getSymbol(Locale.getDefault(Locale.Category.FORMAT))
                // If getSymbol returns null, the fallback already holds the sign and amount, so it
                // is longer than one character and the amount ends up printed twice.
                var tradingValuePostFix: String = currencySymbol ?: (firstSymbol + absAmount)

                // A one-character symbol goes before the amount (e.g. "-" + "$" + "12.50" gives
                // "-$12.50"); a longer symbol goes after it with a space (e.g. "12.50 CHF").
                result = if (tradingValuePostFix.length == 1) {
                    firstSymbol + tradingValuePostFix + absAmount
                } else {
                    firstSymbol + absAmount + " " + tradingValuePostFix
                }
            } catch (e: Exception) {
                result = firstSymbol + absAmount
            }

            // ensure price value layout direction is always LTR
            return BaseUIUtil.forceLTRTextDirection(result)
        }

        /**
         * Returns the color corresponding to the given side character.
         *
         * @param sideChar the side character (can be null)
         * @param context the context to retrieve the color from
         * @return the color corresponding to the given side character
         */
        @JvmStatic
        fun getColorBySide(sideChar: Char?, context: Context): Int {
            val colorAttr = when (sideChar) {
                'B', 'I'    -> R.attr.fg_blue_100
                'S', 'D'    -> R.attr.fg_red_100
                else        -> R.attr.fg_primary
            }
            return BaseUIUtil.getColorFromTheme(context, colorAttr)
        }

        /**
         * Colors the first (longest) occurrence of the side's name or trade action name in the text.
         */
        @JvmStatic
        fun colorSideOfDescription(context: Context, text: String?, side: Side?): SpannableString {
            val out = SpannableString(BaseUtils.notNull(text))

            // With no side, the text is returned uncolored; null text becomes an empty string.
            side ?: return out

            // The longer name is tried first so that when one name contains the other, the whole
            // word is colored. Matching ignores case and stops at the first match.
            listOfNotNull(side.name(), side.tradeActionName()).sortedByDescending { it.length }.forEach { action ->
                out.indexOf(action, 0, true).takeIf { it != -1 }?.let {
                    val color = getColorBySide(side.code(), context)
                    out.setSpan(ForegroundColorSpan(color), it, it + action.length, 0)
                    return out
                }
            }
            return out
        }


        /**
         * Determines if the current screen is in portrait mode and is not a tablet.
         *
         * @param context The context in which to check the screen orientation and size.
         * @return `true` if the screen is in portrait mode and is not a tablet, `false` otherwise.
         */
        fun isPortraitAndNotTablet(context: Context): Boolean {
            return BaseUIUtil.isPortraitMode(context) && !BaseUIUtil.isTablet()
        }

        /**
         * Generates a spannable string for daily P&L and percentage changes.
         *
         * This function takes two optional string parameters, `dailyPnlValue` and `dailyPnlChange`,
         * formats them, and returns a `SpannableStringBuilder` with colorized text based on the values.
         *
         * @param context The application context used to retrieve the color resources.
         * @param dailyPnlValue The daily P&L value as a string, can be null.
         * @param dailyPnlChange The daily P&L percentage change as a string, can be null.
         * @return A `SpannableStringBuilder` containing the formatted and colored P&L and percentage change.
         *
         * The function performs the following steps:
         * 1. Initializes an empty `spb` of type `SpannableStringBuilder`.
         * 2. If `dailyPnlValue` is not null, formats it using `getFormattedCurrencySymbolAndAmount`
         *    and appends it to `spb`. The appended text is colored with the market text color of the value.
         * 3. If `dailyPnlChange` is not null and not blank:
         *    - Appends a space to `spb`.
         *    - Formats `dailyPnlChange` and appends it within parentheses to `spb`.
         *    - Colors the appended text with the market text color of the change.
         * 4. Returns the `spb` object.
         */
        fun getDailyPnlAndPercSpannable(
            context: Context,
            dailyPnlValue: String?,
            dailyPnlChange: String?
        ): SpannableStringBuilder {
            val spb = SpannableStringBuilder("")
            if (dailyPnlValue != null) {
                // A null currency code makes the formatter fall back to sign plus amount, so only
                // the plus or minus sign is added here.
                val pnl : CharSequence = getFormattedCurrencySymbolAndAmount(null, dailyPnlValue, true)
                spb.append(pnl)
                spb.setSpan(ForegroundColorSpan(BaseUIUtil.getMarketTextColor(dailyPnlValue, context)), 0, pnl.length, 0)
            }
            // A blank change is skipped so no empty "()" is shown.
            if (dailyPnlChange != null && dailyPnlChange.trim().isNotEmpty()) {
                val start: Int = spb.length
                spb.append(" ")
                val dailyPnlPerc : CharSequence = getFormattedCurrencySymbolAndAmount(null, dailyPnlChange, true)
                // The change is wrapped in parentheses, e.g. "+1.2%" becomes "(+1.2%)".
                spb.append("(" + dailyPnlPerc + ")")
                // The span starts one past the saved length so the separating space stays
                // uncolored while the parentheses take the change color.
                spb.setSpan(
                    ForegroundColorSpan(BaseUIUtil.getMarketTextColor(dailyPnlChange, context)),
                    start + 1, spb.length, 0
                )
            }
            return spb
        }

        /**
         * Returns a short symbol for the given record.
         * @param record The record to generate the short symbol for.
         * @return a short symbol for the given record.
         */
        fun getShortSymbol(record: Record): String {
            return getShortSymbol(record.secTypeObj(), record.contractDescription1(), record.underlying())
        }

        /**
         * Returns a short symbol based on the SecType and symbols provided.
         * @param secType The SecType of the contract.
         * @param symbol1 The first symbol, used for CASH instruments.
         * @param symbol2 a fallback symbol
         * @return a short symbol based on the SecType and symbols provided.
         */
        @JvmStatic
        fun getShortSymbol(secType: SecType, symbol1: String?, symbol2: String?): String {
           return  when(secType) {
                // CASH instruments use the first description; all other types use the underlying.
                // A null value becomes an empty string.
                SecType.CASH -> symbol1 ?: ""
                else -> symbol2 ?: ""
            }
        }

        /**
         * Returns a formatted last price with change for the given record.
         * @param record The record to generate the formatted last price with change for.
         * @param context The context to use for retrieving resources.
         * @return a formatted last price with change for the given record.
         */
        fun getFormattedLastPriceWithChange(record: Record?, context: Context) : SpannableStringBuilder {
            val spb = SpannableStringBuilder("")
            if (record == null) return spb

            val lastPrice = TradeLaunchpadUtils.lastPrice(record)
            if (BaseUtils.isNotNull(lastPrice)) {
                spb.append(lastPrice)
                val showMode = BaseUIUtil.getMktDataShowMode(record, record.getExchangeOrListingExchange(), false)

                val fgColorMof = BaseUIUtil.getShowModeFgColor(showMode, -1, true, context)
                // -1 is passed as the default and means no show-mode color, so no span is added.
                if (fgColorMof != -1)
                    spb.setSpan(ForegroundColorSpan(fgColorMof), 0, spb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

                val colorMOF = BaseUIUtil.getShowModeBgColor(showMode, -1, true, context)
                if (colorMOF != -1)
                    spb.setSpan(BackgroundColorSpan(colorMOF), 0, spb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            val changePrice  = record.changePrice()
            if (changePrice?.isNotEmpty() == true) {
                spb.append(" ")
                val formattedChangePrice = BaseUIUtil.forceLTRTextDirection(BaseUIUtil.createPipsPrice(changePrice, record.priceRenderingHint(), false))
                spb.append(formattedChangePrice)
                spb.setSpan(
                    ForegroundColorSpan(BaseUIUtil.changeTextColor(record.mktDataAvailability(), changePrice, context)),
                    spb.length-formattedChangePrice!!.length,
                    spb.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            val pctChange = TradeLaunchpadUtils.changeTextWithHalted(record)
            if (pctChange?.isNotEmpty() == true) {
                val formattedPctChange = BaseUIUtil.forceLTRTextDirection(pctChange)
                val pctChangeStr = (" (" + formattedPctChange + ")")
                spb.append(pctChangeStr)
                spb.setSpan(
                    ForegroundColorSpan(BaseUIUtil.changeTextColor(record.mktDataAvailability(), pctChange, context)),
                    spb.length-pctChangeStr.length,
                    spb.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            return spb
        }


        /**
         * Returns a formatted string with the given short symbol and exchange.
         * If the short symbol already ends with the exchange, that suffix is removed from it.
         * The exchange will be appended to the short symbol with a space in between, and styled as secondary text.
         * If the short symbol is blank, an empty string will be returned.
         *
         * @param shortSymbol the short symbol to format
         * @param exchange the exchange to append to the short symbol
         * @param context the context to use for retrieving resources
         * @return a formatted string with the given short symbol and exchange
         */
        fun getFormattedSymbolExchange(shortSymbol: String?, exchange: CharSequence?,
                                               context: Context): SpannableStringBuilder {
            var spb = SpannableStringBuilder("")
            if(shortSymbol.isNullOrBlank()) return spb
            spb.append(shortSymbol)
            spb.setSpan(StyleSpan(Typeface.BOLD), spb.length - shortSymbol.length, spb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            if (!exchange.isNullOrBlank()) {
                // if the symbol already ends with the exchange - remove it from the symbol
               if(spb.endsWith(exchange)){
                   spb = SpannableStringBuilder(spb.subSequence(0, spb.length - exchange.length))
               }
                spb.append(" ")
                spb.append(exchange)
                // style exchange as secondary text
                spb.setSpan(
                    ForegroundColorSpan(
                        BaseUIUtil.getColorFromTheme(
                            context,
                            R.attr.fg_tertiary
                        )),
                    spb.length - exchange.length,
                    spb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                spb.setSpan(
                    RelativeSizeSpan(0.75f),
                    spb.length - exchange.length,
                    spb.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            return spb
        }

        /**
         * Fetches the exchange timezone related to a given Instrument.
         * If the timezone is not yet available, the record is subscribed and the callback is invoked once it arrives.
         * If timezone is already available, call the callback immediately.
         * @param conIdEx contract identification information
         * @param callback A block to be executed when the exchange timezone is available. The block receives the exchange timezone as a String.
         */
        fun getExchangeTimeZoneForConIdEx(conIdEx: String, callback: (String) -> Unit) {
            val record = Control.instance().getRecord(conIdEx)
            val timezone = record.exchangeTimezone()
            if (timezone == null) {
                // The listener asks only for the timezone field and unsubscribes on the first
                // non-null value, so the callback runs at most once per subscription.
                record.subscribe( object : IRecordListener {
                    override fun flags(): FlagsHolder {
                        return FlagsHolder(MktDataField.EXCHANGE_TIMEZONE)
                    }
                    override fun onRecordChanged(record: Record) {
                        val exchangeTimezone = record.exchangeTimezone()
                        if(exchangeTimezone != null) {
                            record.unsubscribe(this, true, true)
                            callback(exchangeTimezone)
                        }
                    }
                })
            } else {
                // When the timezone is already known the callback runs synchronously on the
                // calling thread.
                callback(timezone)
            }
        }

        /**
         * Extracts and returns the file name from a given URL.
         * @param url The URL to extract the file name from.
         * @return The file name extracted from the URL.
         */
        fun getFileNameFromUrl(url: String): String {
            // The query string is cut before the last slash is found, e.g. "a/b/file.pdf?x=1" gives
            // "file.pdf". A URL with no slash is returned whole, minus any query.
            return url.substringBefore("?")
                .substringAfterLast("/")
        }

        fun getLongSymbolFromRecord(record: Record): String {
            return ContractInfo.getDescription(
                record.conidExchObj(),
                record.secType(),
                record.underlying(),
                record.contractDescription1(),
                record.contractDescription2(),
                record.contractDescription4(),
                record.companyName(),
                record.isEventTrading
            ).toString()
        }
    }
}
