// Stand-in for ML Kit text recognition (com.google.mlkit:text-recognition / text-recognition-chinese), which is not
// served for the JVM build: OCR is a device service here. Only the members OcrRecognizer calls; the recognizer
// reports every request as failed.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

public class InputImage {
    public final Bitmap bitmap;
    public final int rotationDegrees;

    private InputImage(Bitmap bitmap, int rotationDegrees) {
        this.bitmap = bitmap;
        this.rotationDegrees = rotationDegrees;
    }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        return new InputImage(bitmap, rotationDegrees);
    }
}
