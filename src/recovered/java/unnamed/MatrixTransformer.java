/*
 * Wraps each input, which must be a RecognizedItem, in a MappedItem paired with the one matrix
 * given at construction.
 */
package unnamed;

import android.graphics.Matrix;

public final class MatrixTransformer implements Transform {
    public final Matrix matrix;

    public MatrixTransformer(Matrix matrix) {
        this.matrix = matrix;
    }

    @Override
    public final Object apply(Object obj) {
        return new RecognitionResult.MappedItem((RecognizedItem) obj, matrix);
    }
}
