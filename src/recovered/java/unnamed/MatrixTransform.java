/*
 * Pairs a fixed Matrix with each request: apply casts the scope to MatrixRequest, throwing
 * ClassCastException for any other type, and passes both to a new kk2.a.
 */
package unnamed;

import android.graphics.Matrix;

public final class MatrixTransform implements Transform {
    public final Matrix matrix;

    public MatrixTransform(Matrix matrix) {
        this.matrix = matrix;
    }

    @Override
    public final Object apply(Object scope) {
        return new kk2.a((MatrixRequest) scope, this.matrix);
    }
}
