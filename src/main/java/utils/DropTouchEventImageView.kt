/*
 * Lets touches fall through this image to whatever lies behind or around it.
 */
package utils

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatImageView

/** An image view that never consumes touch events. */
class DropTouchEventImageView : AppCompatImageView {
    constructor(context: Context) : super(context)

    constructor(context: Context, attributes: AttributeSet?) : super(context, attributes)

    constructor(context: Context, attributes: AttributeSet?, defStyleAttr: Int) : super(context, attributes, defStyleAttr)

    /**
     * Because this returns false, the parent's handler gets the event, and click listeners set on
     * this view never fire.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean = false
}
