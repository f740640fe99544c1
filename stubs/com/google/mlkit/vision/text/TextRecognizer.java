// Stand-in for ML Kit text recognition (com.google.mlkit:text-recognition / text-recognition-chinese), which is not
// served for the JVM build: OCR is a device service here. Only the members OcrRecognizer calls; the recognizer
// reports every request as failed.
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

import java.io.Closeable;

public interface TextRecognizer extends Closeable {
    Task<Text> process(InputImage image);

    @Override
    void close();
}
