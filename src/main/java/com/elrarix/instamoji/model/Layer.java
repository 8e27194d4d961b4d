/*
 * Holds one placed image: its drawable, the bitmap that is drawn, and the matrix that positions,
 * rotates and scales that bitmap on the canvas.
 */
package com.elrarix.instamoji.model;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;

public class Layer {
    public BitmapDrawable drawable;
    public Bitmap bitmap;

    // This matrix contains information about all transformation matrixes,
    // which origin layer had.
    public Matrix matrix;

    public Layer(BitmapDrawable drawable, Matrix matrix) {
        // The bitmap is taken from the drawable, so the drawable must not be null.
        this(drawable, drawable.getBitmap(), matrix);
    }

    public Layer(BitmapDrawable drawable, Bitmap bitmap, Matrix matrix) {
        this.drawable = drawable;
        this.bitmap = bitmap;
        this.matrix = matrix;
    }

    /**
     * Clears references. Doesn't recycle drawable or bitmap.
     */
    public void destroy() {
        this.drawable = null;
        this.bitmap = null;
        this.matrix = null;
    }

    /**
     * The matrix is copied, so transforming the duplicate leaves the original in place; the
     * drawable is shared.
     */
    public Layer duplicate() {
        Bitmap newBitmap = Bitmap.createBitmap(bitmap);
        Matrix newMatrix = new Matrix(matrix);
        return new Layer(drawable, newBitmap, newMatrix);
    }
}
