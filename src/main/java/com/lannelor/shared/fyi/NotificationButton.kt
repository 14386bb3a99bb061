package com.lannelor.shared.fyi

import strings.StringUtils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.util.AttributeSet

import res.DrawableIds
import res.NotificationIds

import buttons.FyiBadgeButton

import connection.OfflineMode

import utils.ViewUtils

class NotificationButton : FyiBadgeButton {

    var hasAlert: Boolean = false
    var isOffline: Boolean = false
    var alertColor: Int = 0

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        initAlertColor()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initAlertColor()
    }

    private fun initAlertColor() {
        alertColor = ViewUtils.resolveColor(this, res.NotificationIds.alertColor)
    }

    override fun iconAttr(): Int = res.NotificationIds.fyiIconAttr

    override fun badgeBounds(width: Int, height: Int): Rect {
        // The badge occupies the area from three fifths of the badge width past the left padding
        // to the right padding.
        return Rect(paddingLeft + 3 * badgeRect.width() / 5, paddingTop,
                width - paddingRight, height - paddingBottom)
    }

    override fun updateBadge(width: Int, height: Int) {
        // Alert and offline states are read again on every update, so the badge text follows the
        // current status.
        hasAlert = !alertStatus().isClear()
        isOffline = !OfflineMode.instance().isConnected()

        val unreadString = unreadStatus().countText()
        // Offline wins over an alert, which wins over the unread count
        when {
            isOffline -> badge.setText(badgeRect, "IB")
            hasAlert -> badge.setText(badgeRect, "!")
            // When none of the three applies, the badge text is left as it was.
            StringUtils.isNotEmpty(unreadString) -> badge.setText(badgeRect, unreadString)
        }
    }

    override fun getIconDrawable() : Int {
        return res.DrawableIds.fyiIcon
    }

    /**
     * Recomputes both flags so the colour matches the current state even if updateBadge has not
     * run since the last change.
     */
    public override fun onDraw(canvas: Canvas) {
        hasAlert = !alertStatus().isClear()
        isOffline = !OfflineMode.instance().isConnected()
        canvas.drawBitmap(iconBitmap, iconSourceRect, iconRect, iconPaint)

        // Offline uses the normal badge colour even with an alert, matching the "IB" text shown in
        // that case.
        val backgroundColor = if (isOffline || !hasAlert)
            badgeColor
        else
            alertColor

        badge.draw(canvas, badgeRect.height(), paddingLeft, iconRect.top, backgroundColor)
    }
}
