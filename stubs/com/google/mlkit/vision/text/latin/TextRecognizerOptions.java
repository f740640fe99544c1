// Stand-in for ML Kit text recognition (com.google.mlkit:text-recognition / text-recognition-chinese), which is not
// served for the JVM build: OCR is a device service here. Only the members OcrRecognizer calls; the recognizer
// reports every request as failed.
package com.google.mlkit.vision.text.latin;

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface;

public class TextRecognizerOptions implements TextRecognizerOptionsInterface {
    public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions();
}
