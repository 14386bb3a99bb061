/*
 * Adapts a Barcode result to zzd by reading its bounding box, raw value, format and value format
 * straight from the wrapped object, so changes made to that object later show through.
 */
package com.google.firebase.ml.vision.barcode;

import android.graphics.Rect;

import com.google.android.libraries.barhopper.Barcode;
import com.google.firebase.ml.vision.barcode.internal.zzd;

final class zzb implements zzd {
    private final Barcode zzbpi;

    public zzb(Barcode barcode) {
        this.zzbpi = barcode;
    }

    @Override
    public final Rect getBoundingBox() {
        return this.zzbpi.getBoundingBox();
    }

    @Override
    public final String getRawValue() {
        return this.zzbpi.rawValue;
    }

    @Override
    public final int getFormat() {
        return this.zzbpi.format;
    }

    @Override
    public final int getValueType() {
        return this.zzbpi.valueFormat;
    }
}
