// Stand-in for ML Kit text recognition (com.google.mlkit:text-recognition / text-recognition-chinese), which is not
// served for the JVM build: OCR is a device service here. Only the members OcrRecognizer calls; the recognizer
// reports every request as failed.
package com.google.mlkit.vision.text;

public class Text {
    public String getText() {
        return "";
    }

    // Result structure read by the TFT TextRecognizer (unnamed.RecognitionResult.from).
    public java.util.List<TextBlock> getTextBlocks() {
        return java.util.Collections.emptyList();
    }

    public static class TextBlock {
        public java.util.List<Line> getLines() {
            return java.util.Collections.emptyList();
        }
    }

    public static class Line {
        public String getText() {
            return "";
        }

        public android.graphics.Rect getBoundingBox() {
            return null;
        }

        public java.util.List<Element> getElements() {
            return java.util.Collections.emptyList();
        }
    }

    public static class Element {
        public String getText() {
            return "";
        }

        public android.graphics.Rect getBoundingBox() {
            return null;
        }
    }
}
