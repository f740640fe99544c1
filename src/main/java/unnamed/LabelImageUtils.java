/*
 * Two helpers: one turns a short count string into a small integer, and the other cuts a fixed
 * region near the right end of a label bitmap and keeps only pixels in one warm, bright colour
 * band. It then renders those pixels enlarged on a white canvas. The bitmap path runs: crop the
 * region, binarize it into a temporary bitmap while tracking the bounding box of matches, trim to
 * that box, scale by three, then compose the output. Every intermediate bitmap is recycled in the
 * finally block.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

public abstract class LabelImageUtils {

    /**
     * Returns null for null text, for text failing either pattern check, or for values above 200;
     * otherwise it drops the first two characters and reads letters O and o as zeros before
     * parsing.
     */
    public static Integer parseCount(String countText) {
        if (countText == null) {
            return null;
        }
        String cleaned = countText
                .replaceAll("", "");
        if (!cleaned.matches("")) {
            return null;
        }
        String numberPart = cleaned
                .substring(2)
                .replace('O', '0')
                .replace('o', '0');
        if (!numberPart.matches("")) {
            return null;
        }
        int result = Integer.parseInt(numberPart);
        if (result <= 200) {
            return result;
        }
        return null;
    }

    public static Bitmap extractLabelBitmap(Bitmap labelBitmap) {
        if (labelBitmap == null) {
            return null;
        }
        if (labelBitmap.isRecycled()) {
            return null;
        }
        // Rejects bitmaps under 12 pixels tall or narrower than 1.6 times their height, since the
        // region below needs that much width to exist.
        if (labelBitmap.getHeight() < 12) {
            return null;
        }
        if (labelBitmap.getWidth() < labelBitmap.getHeight() * 1.6f) {
            return null;
        }
        int height = labelBitmap.getHeight();
        // The region spans from 1.65h to 0.95h in from the right edge and from 30% to 82% of the
        // height. Example: a 100×20 bitmap gives left 67, right 81, top 6 and bottom 16, which is
        // a 14×10 region.
        int leftCoord = Math.max(0, Math.round(
                labelBitmap.getWidth()
                        - 1.65f * height));
        int rightCoord = Math.min(labelBitmap.getWidth(), Math.round(
                labelBitmap.getWidth()
                        - .95f * height));
        int topCoord = Math.round(.30f * height);
        int bottomCoord = Math.round(.82f * height);
        if (rightCoord <= leftCoord || bottomCoord <= topCoord) {
            return null;
        }

        Bitmap fullTemp = Bitmap.createBitmap(
                rightCoord - leftCoord,
                bottomCoord - topCoord,
                Bitmap.Config.ARGB_8888
        );
        Bitmap cropped = null;
        Bitmap scaled = null;
        try {
            // The binarized pixels are written back into the temporary bitmap, while colours are
            // always read from the source at the region offset.
            Bitmap threshold = fullTemp;
            int minX = threshold.getWidth();
            int minY = fullTemp.getHeight();
            int maxX = -1;
            int maxY = -1;

            // Binarize the region and track the bounding box of matching pixels.
            for (int y = 0; y < fullTemp.getHeight(); y++) {
                for (int x = 0; x < fullTemp.getWidth(); x++) {
                    int pixel = labelBitmap.getPixel(leftCoord + x, topCoord + y);
                    // Despite its name, this test matches bright pixels whose red and green
                    // clearly exceed blue, such as a light yellow tone.
                    boolean darkText = Color.red(pixel) >= 180
                            && Color.green(pixel) >= 160
                            && Color.blue(pixel) >= 100
                            && Color.red(pixel) >= Color.blue(pixel) + 15
                            && Color.green(pixel) >= Color.blue(pixel) + 10;
                    threshold.setPixel(x, y, darkText ? Color.BLACK : Color.WHITE);
                    if (darkText) {
                        minX = Math.min(minX, x);
                        minY = Math.min(minY, y);
                        maxX = Math.max(maxX, x);
                        maxY = Math.max(maxY, y);
                    }
                }
            }

            // maxX is still -1 when nothing matched; matches spanning fewer than four rows are
            // also rejected.
            if (maxX < minX || (maxY - minY) < 3) {
                return null;
            }

            cropped = Bitmap.createBitmap(
                    threshold,
                    minX,
                    minY,
                    maxX - minX + 1,
                    maxY - minY + 1
            );
            // Filtering is off, so the 3× enlargement keeps hard black and white edges.
            scaled = Bitmap.createScaledBitmap(
                    cropped,
                    cropped.getWidth() * 3,
                    cropped.getHeight() * 3,
                    false
            );

            // Example: a 10×6 crop scales to 30×18, so pad is max(4, 3) = 4 and the output is 18 +
            // 12 = 30 pixels tall. The measured text width plus pad reserves a left strip for the
            // label.
            int pad = Math.max(4, scaled.getHeight() / 6);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.BLACK);
            paint.setTextSize(scaled.getHeight() * 1.25f);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            int labelWidth = Math.round(paint.measureText("")) + pad;
            Bitmap output = Bitmap.createBitmap(
                    scaled.getWidth() + labelWidth,
                    scaled.getHeight() + pad * 3,
                    Bitmap.Config.ARGB_8888
            );
            Canvas canvas = new Canvas(output);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(scaled, labelWidth - pad, pad, null);
            canvas.drawText("", pad / 2f, pad + scaled.getHeight(), paint);
            return output;
        } finally {
            // The identity checks stop a bitmap from being recycled twice if a create call handed
            // back its input; output is returned and never recycled here.
            if (scaled != null && scaled != cropped && scaled != fullTemp) {
                scaled.recycle();
            }
            if (cropped != null && cropped != fullTemp) {
                cropped.recycle();
            }
            fullTemp.recycle();
        }
    }
}
