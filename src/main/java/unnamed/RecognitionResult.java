/*
 * Plain copy of an OCR result as a three-level tree: blocks hold lines, lines hold words, and each
 * line and word keeps its own text and pixel bounds. from walks an ML Kit Text result once, depth
 * first, building new lists in source order, so the result no longer depends on ML Kit's text
 * types.
 */
package unnamed;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** OCR result of the TFT text recognizer: blocks of lines of words, each with its text and bounds. */
public final class RecognitionResult {
    public final String text;
    public final List<TextBlock> blocks;

    public RecognitionResult(String text, List<TextBlock> blocks) {
        // Only the top level guards null: text becomes "" and blocks becomes an empty list. A
        // non-null list is kept, not copied.
        this.text = text == null ? "" : text;
        this.blocks = blocks == null ? Collections.emptyList() : blocks;
    }

    public List<TextBlock> blocks() {
        return blocks;
    }

    public static final class TextBlock {
        public final List<TextLine> lines;

        public TextBlock(List<TextLine> lines) {
            // Stored as given, with no null check or copy; the same holds for the line and word
            // fields below.
            this.lines = lines;
        }

        public List<TextLine> lines() {
            return lines;
        }
    }

    public static final class TextLine {
        public final String text;
        public final Rect bounds;
        public final List<TextWord> words;

        public TextLine(String text, Rect bounds, List<TextWord> words) {
            this.text = text;
            this.bounds = bounds;
            this.words = words;
        }

        public String text() {
            return text;
        }

        public Rect bounds() {
            return bounds;
        }

        public List<TextWord> words() {
            return words;
        }
    }

    public static final class TextWord {
        public final String text;
        public final Rect bounds;

        public TextWord(String text, Rect bounds) {
            this.text = text;
            this.bounds = bounds;
        }

        public String text() {
            return text;
        }

        public Rect bounds() {
            return bounds;
        }
    }

    /** Copies an ML Kit text result. */
    public static RecognitionResult from(com.google.mlkit.vision.text.Text text) {
        List<TextBlock> blocks = new ArrayList<>();
        for (com.google.mlkit.vision.text.Text.TextBlock block : text.getTextBlocks()) {
            List<TextLine> lines = new ArrayList<>();
            for (com.google.mlkit.vision.text.Text.Line line : block.getLines()) {
                List<TextWord> words = new ArrayList<>();
                for (com.google.mlkit.vision.text.Text.Element element : line.getElements()) {
                    // Each ML Kit element becomes one word; its bounding Rect is referenced, not
                    // copied.
                    words.add(new TextWord(element.getText(), element.getBoundingBox()));
                }
                // Words are added before the line is built, so each line keeps its elements in
                // source order.
                lines.add(new TextLine(line.getText(), line.getBoundingBox(), words));
            }
            blocks.add(new TextBlock(lines));
        }
        // The full text comes from ML Kit's top-level string, not rebuilt from the lines.
        return new RecognitionResult(text.getText(), blocks);
    }
}
