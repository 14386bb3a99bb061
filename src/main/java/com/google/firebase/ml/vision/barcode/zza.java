/*
 * Runs barcode recognition on frames passed in through object wrappers, using one BarhopperV2
 * engine that start() creates and stop() closes. zzb unwraps a Frame and recognizes either from
 * its bitmap or from grayscale bytes sized by the metadata. It then maps each result's corner
 * points through the metadata matrix and returns the results wrapped as zzb adapters. The
 * recognition options are set once at construction from the options parcel's format value.
 */
package com.google.firebase.ml.vision.barcode;

import android.graphics.Matrix;
import android.graphics.Point;
import android.util.Log;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.firebase_ml.zzsb;
import com.google.android.gms.vision.Frame;
import com.google.android.libraries.barhopper.Barcode;
import com.google.android.libraries.barhopper.BarhopperV2;
import com.google.android.libraries.barhopper.RecognitionOptions;
import com.google.firebase.ml.vision.barcode.internal.BarcodeDetectorOptionsParcel;
import com.google.firebase.ml.vision.barcode.internal.IBarcodeDetector;

import java.util.ArrayList;
import java.util.List;

final class zza extends IBarcodeDetector.zza {
    private final RecognitionOptions zzbpd = new RecognitionOptions();
    /**
     * Null until start() or the first detection; stop() closes it and resets it to null, so a
     * later start() builds a fresh engine.
     */
    private BarhopperV2 zzbpe;

    public zza(BarcodeDetectorOptionsParcel optionsParcel) {
        this.zzbpd.setBarcodeFormats(optionsParcel.zzbps);
    }

    @Override
    public final void start() {
        if (this.zzbpe != null) {
            Log.w("BarcodeDetectorImpl", "Barcode engine has been started already.");
        } else {
            this.zzbpe = new BarhopperV2();
            this.zzbpe.create();
        }
    }

    @Override
    public final IObjectWrapper zzb(IObjectWrapper objectWrapper, zzsb frameMetadata) {
        // Detection without start() still works, because the engine is created here on demand,
        // with only a warning logged.
        if (this.zzbpe == null) {
            Log.w("BarcodeDetectorImpl", "Start method should be called first before detection.");
            this.zzbpe = new BarhopperV2();
            this.zzbpe.create();
        }

        Frame frame = (Frame) ObjectWrapper.unwrap(objectWrapper);
        Barcode[] barcodes;
        if (frame.getBitmap() != null) {
            barcodes = this.zzbpe.recognize(frame.getBitmap(), this.zzbpd);
        } else {
            // Grayscale path: the frame's bytes are read with the width and height taken from the
            // metadata, not from the frame.
            barcodes = this.zzbpe.recognize(frameMetadata.width, frameMetadata.height, frame.getGrayscaleImageData().array(), this.zzbpd);
        }

        List<com.google.firebase.ml.vision.barcode.internal.zzd> resultList = new ArrayList();
        Matrix matrix = frameMetadata.zzqo();
        int count = barcodes.length;

        for (int index = 0; index < count; ++index) {
            Barcode barcodeResult = barcodes[index];
            float[] coordinates;
            int i;
            // Corners are remapped only when both the corner points and a matrix exist; otherwise
            // the barcode keeps its points as recognized. The buffer holds eight floats, an x and
            // a y for up to four corners.
            if (barcodeResult.cornerPoints != null && matrix != null) {
                coordinates = new float[8];

                for (i = 0; i < barcodeResult.cornerPoints.length; ++i) {
                    coordinates[i * 2] = (float) barcodeResult.cornerPoints[i].x;
                    coordinates[i * 2 + 1] = (float) barcodeResult.cornerPoints[i].y;
                }

                matrix.mapPoints(coordinates);
                // i now holds the rotation offset used to shift the corner order
                i = frameMetadata.rotation;

                // Mapped corner j is written into corner (j + rotation) mod length, which rotates
                // the corner order. For example, with four corners and rotation 1, mapped corner 0
                // lands in slot 1 and mapped corner 3 in slot 0. The Point objects are changed in
                // place, so the zzb built below sees the new coordinates.
                for (int j = 0; j < barcodeResult.cornerPoints.length; ++j) {
                    Point point = barcodeResult.cornerPoints[(j + i) % barcodeResult.cornerPoints.length];
                    point.x = (int) coordinates[j * 2];
                    point.y = (int) coordinates[j * 2 + 1];
                }
            }

            resultList.add(new zzb(barcodeResult));
        }

        return ObjectWrapper.wrap(resultList);
    }

    @Override
    public final void stop() {
        if (this.zzbpe != null) {
            this.zzbpe.close();
            this.zzbpe = null;
        }

    }
}
