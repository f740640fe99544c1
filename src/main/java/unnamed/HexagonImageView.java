/*
 * Draws the view's drawable cropped to a regular hexagon. onSizeChanged rebuilds the hexagon path
 * for the new size. onDraw turns the drawable into a bitmap, centre-crops it to the view with a
 * matrix, and fills the path through a clamped bitmap shader. The paint, path and matrix are
 * shared fields reused on every draw, so the shape shows only after a size change has built the
 * path. With no drawable, ordinary ImageView drawing is used.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class HexagonImageView extends AppCompatImageView {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Stays empty until onSizeChanged calls buildHexagonPath; drawing before that fills nothing.
     */
    public final Path path = new Path();
    public final Matrix matrix = new Matrix();

    public HexagonImageView(Context context) {
        this(context, null);
    }

    public HexagonImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HexagonImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    public final void initPaint() {
        this.paint.setAntiAlias(true);
        // Filtering smooths the bitmap when the shader scales it up or down.
        this.paint.setFilterBitmap(true);
    }

    @Override // android.view.View
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Rebuilding on every size change keeps the hexagon centred and sized to the current
        // bounds.
        buildHexagonPath(w, h);
    }

    @Override // android.widget.ImageView, android.view.View
    public void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            super.onDraw(canvas);
            return;
        }
        // A BitmapDrawable hands back its own bitmap; any other drawable is rendered into a new
        // bitmap on each draw.
        Bitmap tempBitmap = drawableToBitmap(drawable);
        if (tempBitmap == null || tempBitmap.isRecycled()) {
            return;
        }
        setupMatrix(tempBitmap);
        // CLAMP repeats edge pixels wherever the scaled bitmap does not reach.
        BitmapShader shader = new BitmapShader(tempBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(this.matrix);
        this.paint.setShader(shader);
        canvas.drawPath(this.path, this.paint);
    }

    public final void buildHexagonPath(int w, int h) {
        this.path.reset();
        float centerX = w / 2.0f;
        float centerY = h / 2.0f;
        // The shorter side sets the radius so the hexagon fits; a 200x100 view gives centre (100,
        // 50) and radius 50.
        float radius = Math.min(w, h) / 2.0f;
        int vertexCount = 6;
        float[] vertices = new float[vertexCount * 2];
        for (int i = 0; i < vertexCount; i++) {
            // The angles run -30, 30, 90 … 270 degrees, with y growing downward. This puts
            // vertices straight above and below the centre. With radius 50 the first vertex is at
            // (cx + 43.3, cy - 25).
            double angle = Math.toRadians((i * 60) - 30);
            vertices[i * 2] = (float) (centerX + (radius * Math.cos(angle)));
            vertices[(i * 2) + 1] = (float) (centerY + (radius * Math.sin(angle)));
        }
        this.path.moveTo(vertices[0], vertices[1]);
        for (int i = 1; i < 6; i++) {
            this.path.lineTo(vertices[i * 2], vertices[(i * 2) + 1]);
        }
        this.path.close();
    }

    private void setupMatrix(Bitmap bitmap) {
        float viewWidth = getWidth();
        float viewHeight = getHeight();
        float bitmapWidth = bitmap.getWidth();
        float bitmapHeight = bitmap.getHeight();
        this.matrix.reset();
        // Cross-multiplying compares the two aspect ratios without dividing. A bitmap wider than
        // the view is scaled to the view height and centred horizontally. A 400x200 bitmap in a
        // 100x100 view gives scale 0.5 and dx (100 - 200) / 2 = -50.
        if (bitmapWidth * viewHeight > bitmapHeight * viewWidth) {
            float scale = viewHeight / bitmapHeight;
            float dx = (viewWidth - (scale * bitmapWidth)) * 0.5f;
            this.matrix.setScale(scale, scale);
            this.matrix.postTranslate(dx, 0.0f);
            return;
        }
        // Otherwise the width sets the scale, and the overflow is cropped equally from top and
        // bottom.
        float scale2 = viewWidth / bitmapWidth;
        float dy = (viewHeight - (scale2 * bitmapHeight)) * 0.5f;
        this.matrix.setScale(scale2, scale2);
        this.matrix.postTranslate(0.0f, dy);
    }

    public final Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // A drawable without an intrinsic size (a colour, say) reports -1; it is drawn 1×1 and scaled.
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The bounds match the bitmap so the drawable fills all of it.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
}
