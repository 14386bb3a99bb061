package com.lannelor.camera

import android.hardware.Camera
import com.google.android.gms.common.images.Size

/** Pair of camera preview size and optional picture size.
 */
class CameraSizePair(previewSize: Camera.Size, pictureSize: Camera.Size?) {

    val preview: Size
    val picture: Size?

    init {
        // Copies the camera sizes into plain Size values, so later code does not keep the
        // Camera.Size objects.
        preview = Size(previewSize.width, previewSize.height)
        // No picture size stays null.
        picture = if (pictureSize != null) Size(pictureSize.width, pictureSize.height) else null
    }
}
