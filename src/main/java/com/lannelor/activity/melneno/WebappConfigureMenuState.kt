/*
 * maps each screen where the web app's configure menu can be shown to the message that opens or
 * closes it through the subscription. CLOSED keeps the defaults, so both calls do nothing and
 * return false. The two "open_configure" states share an open action but close differently.
 */
package com.lannelor.activity.melneno

enum class WebappConfigureMenuState {
    CLOSED,
    HOME_GENERAL {
        override fun tryOpen(subscription: WebDrivenSubscription): Boolean {
            return subscription.sendSimpleActionToWebapp("open_configure")
        }

        override fun tryClose(subscription: WebDrivenSubscription): Boolean {
            // the close counts as handled when the back press returns a non-null result.
            return subscription.sendBackPressToWebApp() != null
        }
    },
    HOME_SHORTCUTS {
        override fun tryOpen(subscription: WebDrivenSubscription): Boolean {
            return subscription.sendSimpleActionToWebapp("toggle_shortcuts_config")
        }

        override fun tryClose(subscription: WebDrivenSubscription): Boolean {
            // the cancel is sent, but false is reported whatever the web app does with it.
            subscription.sendHeaderActionToWebApp("COD_CONFIG_CANCEL")
            return false
        }
    },
    MARKETS_GENERAL {
        override fun tryOpen(subscription: WebDrivenSubscription): Boolean {
            return subscription.sendSimpleActionToWebapp("open_configure")
        }

        override fun tryClose(subscription: WebDrivenSubscription): Boolean {
            subscription.sendHeaderActionToWebApp("COD_CONFIG_CANCEL")
            return false
        }
    };

    /**
     * the defaults send nothing and report failure.
     */
    open fun tryOpen(subscription: WebDrivenSubscription): Boolean = false
    open fun tryClose(subscription: WebDrivenSubscription): Boolean = false
}
