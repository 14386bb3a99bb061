/*
 * Shows the user's application state in a bottom sheet with one message row and two action
 * buttons. The sheet copies the manager's state and data when it is constructed. onCreate decides
 * from that state whether the sheet can be cancelled, and onViewCreated refuses to render when the
 * state disallows UI. The adapter puts the message at position 0, a state-specific action at 1 and
 * a fixed action at 2. show() checks the manager's dialogShown flag, so no new sheet is created
 * while that flag is set.
 */
package com.lannelor.impact.userapplstatus

import android.app.Activity
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import com.lannelor.shared.R
import com.lannelor.shared.activity.login.LanguageManager
import com.lannelor.shared.app.BaseClient
import com.lannelor.shared.i18n.L
import com.lannelor.shared.ui.TwsBottomSheetDialogFragment
import com.lannelor.shared.ui.component.ChevronView
import com.lannelor.shared.util.BaseUIUtil
import com.lannelor.shared.util.TwsThemeUtils
import control.AllowedFeatures
import control.Control
import utils.BaseDeviceInfo
import utils.inflate

class UserApplicationStateBottomSheet : TwsBottomSheetDialogFragment() {

    /**
     * Filled from the inflated layout in onCreateViewGuarded; onViewCreated then attaches the
     * adapter to it.
     */
    private var buttonsHolder: RecyclerView? = null
    /**
     * Read once when the fragment is constructed. It picks the caption and hint of the fixed
     * button and whether tapping that button goes home or logs out.
     */
    private val allowOpenPendPlus = Control.instance().allowedFeatures().allowOpenPlusPend()
    /**
     * The snapshot is taken at construction. copy() is shallow, so the JSONObject in data is still
     * the one the manager holds.
     */
    val stateAndData = UserApplicationStateManager.instance.userStateAndData.copy()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A non-cancelable sheet ignores back presses and taps outside it, which leaves the button
        // handlers to close it.
        isCancelable = allowCancel(stateAndData.userAppState)
    }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ) =
        inflater.inflate(R.layout.impact_user_application_status, container, false).also {
            buttonsHolder = it.findViewById(R.id.buttons_holder)
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Throws instead of showing an empty sheet, so callers must check allowToShowUI before
        // calling show().
        if (!stateAndData.userAppState.allowToShowUI()) {
            throw IllegalArgumentException("Current user state doesn't allow to show UI")
        }
        buttonsHolder?.apply { adapter = UserApplicationButtonsAdapter(stateAndData) }
    }

    override fun loggerName() = "UserApplicationStateBottomSheet"

    private inner class UserApplicationButtonsAdapter(val stateAndData: UserApplicationStateAndData) : RecyclerView.Adapter<ViewHolder>() {

        /**
         * These are view-type ids that getItemViewType returns for each position.
         */
        private val FIXED_ACTION_BUTTON = 0
        private val VARIATIVE_ACTION_BUTTON = 1
        private val USER_MESSAGE = 2

        /**
         * Both button types share one layout, and the flag tells the holder whether it is the
         * fixed button. The message layout depends on the state: PENDING_TASKS gets an English or
         * non-English layout, and every other state gets a common one.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            when (viewType) {
                FIXED_ACTION_BUTTON, VARIATIVE_ACTION_BUTTON -> UserApplicationButtonViewHolder(
                    parent.inflate(R.layout.impact_user_application_status_button, false),
                    stateAndData.userAppState,
                    viewType == FIXED_ACTION_BUTTON)
                else -> UserApplicationMessageViewHolder(parent.inflate(when (stateAndData.userAppState) {
                    UserApplicationStateManager.UserApplicationState.PENDING_TASKS ->
                        if (LanguageManager.isEnglish()) R.layout.impact_user_application_status_pend_tasks_message_eng
                        else R.layout.impact_user_application_status_pend_tasks_message
                    else -> R.layout.impact_user_application_status_all_states_message
                }, false), stateAndData
                )
            }

        /**
         * Position 0 is the message row, which its holder fills in its init block, so only
         * positions 1 and 2 are bound here. The defaults describe the fixed button at position 2,
         * and position 1 overrides them with the state's own action. For example, with
         * allowOpenPendPlus false, position 2 shows the test-drive caption together with its hint.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            if (position > 0) {
                var icon = R.drawable.ic_pie_chart_l
                var caption = L.getString(if (allowOpenPendPlus)
                                              R.string.APPLICANT_USER_CONTINUE_WITH_EXISTING_ACCOUNT
                                          else
                                              R.string.APPLICANT_USER_TEST_DRIVE_1)
                var hint: String? = if (allowOpenPendPlus) null else
                    L.getString(R.string.APPLICANT_USER_TEST_DRIVE_HINT_1)

                if (position == 1) {
                    icon = R.drawable.impact_account_large_inverted
                    caption = stateAndData.userAppState.captionOfAction()
                    hint = stateAndData.userAppState.hintOfAction()
                }

                // When the fragment has no activity, the row stays unbound and an error is logged.
                activity?.also { activity ->
                    (holder as UserApplicationButtonViewHolder).setup(
                        activity, icon, caption, hint)
                }
                    ?: logger().err(".onBindViewHolder Can't setup ViewHolder. Activity is null")
            }
        }

        /**
         * With itemCount 3, position 0 maps to USER_MESSAGE, 2 to FIXED_ACTION_BUTTON and 1 to
         * VARIATIVE_ACTION_BUTTON.
         */
        override fun getItemViewType(position: Int) =
            when (position) {
                0 -> USER_MESSAGE
                itemCount - 1 -> FIXED_ACTION_BUTTON
                else -> VARIATIVE_ACTION_BUTTON
            }

        override fun getItemCount() = 3
    }

    /**
     * userAppState supplies the variable button's action. fixedActionButton selects the
     * background, the colors and the click behaviour.
     */
    private inner class UserApplicationButtonViewHolder(
        itemView: View,
        val userAppState: UserApplicationStateManager.UserApplicationState,
        val fixedActionButton: Boolean
    ) : ViewHolder(itemView) {

        val imageView: ImageView? = itemView.findViewById(R.id.buttonIcon)
        val captionView: TextView? = itemView.findViewById(R.id.buttonCaption)
        val hintView: TextView? = itemView.findViewById(R.id.buttonHint)
        val chevronView: ChevronView? = itemView.findViewById(R.id.chevron)

        fun setup(activity: Activity, icon: Int, caption: String, hint: String?) {
            imageView?.setImageResource(icon)
            captionView?.text = caption
            // A null hint hides the hint view. A non-null hint only sets the text, so its
            // visibility comes from the layout.
            if (hint == null) {
                hintView?.visibility = View.GONE
            } else {
                hintView?.text = hint
            }
            // Resolves the theme attribute to a drawable resource id. If resolution fails,
            // resourceId stays 0, and setBackgroundResource(0) clears the background.
            val bgAttr = if (fixedActionButton) R.attr.app_state_fixed_action_button_bg
            else R.attr.app_state_action_button_bg
            val outValue = TypedValue()
            context?.theme?.resolveAttribute(bgAttr, outValue, true)
            itemView.setBackgroundResource(outValue.resourceId)

            // In impact builds, dark theme or the fixed button gets textColorPrimary. A variable
            // button in light theme gets textColorPrimaryInverse. Other builds use a separate
            // theme attribute for each button kind.
            val textColor = if (AllowedFeatures.impactBuild()) {
                BaseUIUtil.getColorFromTheme(context, if (TwsThemeUtils.isDarkTheme(requireContext()) || fixedActionButton)
                    android.R.attr.textColorPrimary else android.R.attr.textColorPrimaryInverse)
            } else {
                val attr = if (fixedActionButton) R.attr.app_state_fixed_action_text_color
                else R.attr.app_state_action_text_color
                BaseUIUtil.getColorFromTheme(context, attr)
            }
            captionView?.setTextColor(textColor)
            hintView?.setTextColor(textColor)

            // In impact builds the chevron color depends only on dark theme, not on the button
            // kind.
            val chevronColor = if (AllowedFeatures.impactBuild()) {
                BaseUIUtil.getColorFromTheme(context, if (TwsThemeUtils.isDarkTheme(requireContext()))
                    android.R.attr.textColorPrimary else R.attr.impact_border)
            } else {
                BaseUIUtil.getColorFromTheme(context, if (fixedActionButton) R.attr.app_state_fixed_action_chevron_color
                else R.attr.app_state_action_chevron_color)
            }
            chevronView?.color(chevronColor)

            itemView.setOnClickListener {
                if (fixedActionButton) {
                    if (allowOpenPendPlus) {
                        BaseUIUtil.switchRootActivityToHomePage()
                    } else {
                        BaseClient.instance().loginSubscription().doLogout(false)
                    }
                } else {
                    // The flag is read before executeAction runs, so the decision to keep the
                    // sheet open uses its value from before the action.
                    val hsbcUi = AllowedFeatures.useHsbcUi()
                    userAppState.executeAction(activity)
                    // HSBC UI keeps the sheet open after the action
                    if (hsbcUi) {
                        return@setOnClickListener
                    }
                }

                // Reached by the fixed button and by the variable button when HSBC UI is off.
                dismiss()
            }
        }
    }

    /**
     * Fully populated at construction, because onBindViewHolder skips position 0.
     */
    private inner class UserApplicationMessageViewHolder(
        itemView: View, stateAndData: UserApplicationStateAndData
    ) : ViewHolder(itemView) {

        val tasksCountView: TextView? = itemView.findViewById(R.id.pending_tasks_count)
        val userMessageTextView: TextView? = itemView.findViewById(R.id.userMessage)

        init {
            // The message view is made visible only when the state supplies a message; otherwise
            // it keeps the layout's visibility.
            stateAndData.userAppState.message()?.also { message ->
                BaseUIUtil.visibleOrGone(userMessageTextView, true)
                userMessageTextView?.text = message
            }

            // The count is derived from the JSON data. A null count leaves the layout's text
            // unchanged, and the safe call skips layouts without a pending_tasks_count view.
            stateAndData.userAppState.tasksCounter(stateAndData.data)?.also { tasksCount ->
                tasksCountView?.text = tasksCount.toString()
            }
        }
    }

    companion object {

        private const val BOTTOM_SHEET_TAG = "UserApplStatusBottomSheetDlg"

        @JvmStatic
        fun show(childFragmentManager: FragmentManager) {
            // getAndSet(true) is atomic, so repeated or concurrent calls create at most one sheet
            // until dialogShown is set back to false.
            if (!UserApplicationStateManager.instance.dialogShown.getAndSet(true)) {
                UserApplicationStateBottomSheet().also {
                    it.show(childFragmentManager, BOTTOM_SHEET_TAG)
                }
            }
        }

        /**
         * The sheet is always cancelable when HSBC UI is off. Under HSBC UI it is cancelable only
         * for states whose isUIcancellable is true, or in daily and dev builds.
         */
        @JvmStatic
        fun allowCancel(state: UserApplicationStateManager.UserApplicationState) =
            !AllowedFeatures.useHsbcUi() || state.isUIcancellable() || BaseDeviceInfo.instance().isDailyOrDevBuild
    }
}
