// Stand-in for ML Kit text recognition (com.google.mlkit:text-recognition / text-recognition-chinese), which is not
// served for the JVM build: OCR is a device service here. Only the members OcrRecognizer calls; the recognizer
// reports every request as failed.
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Tasks;

public final class TextRecognition {
    public static TextRecognizer getClient(TextRecognizerOptionsInterface options) {
        return new TextRecognizer() {
            @Override
            public com.google.android.gms.tasks.Task<Text> process(com.google.mlkit.vision.common.InputImage image) {
                return Tasks.forException(new UnsupportedOperationException("ML Kit text recognition is not available"));
            }

            @Override
            public void close() {
            }
        };
    }
}
