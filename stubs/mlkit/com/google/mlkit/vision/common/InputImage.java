/*
 * Stand-in for ML Kit here: ML Kit's recognisers are native Android code that can't load on the
 * JVM that hosts the app, so stubs/mlkit gives the members Cola calls and hands the work on to
 * tesseract (text) and ZXing (QR). This one holds the picture handed to a reader.
 */
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public final class InputImage {
    private final Bitmap bitmap;

    private InputImage(Bitmap bitmap) { this.bitmap = bitmap; }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        if (rotationDegrees == 0) return new InputImage(bitmap);
        Matrix m = new Matrix();
        m.postRotate(rotationDegrees);
        return new InputImage(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true));
    }

    /** The picture upright, for the stand-in readers. */
    public Bitmap bitmap() { return bitmap; }
}
