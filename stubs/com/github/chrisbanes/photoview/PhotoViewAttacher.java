// Part of the PhotoView stand-in (see PhotoView): a PhotoView's zoom, as the pager keeps it when a
// picture replaces another: the view, its supp matrix, and applyMatrix to show the picture through
// that matrix.
package com.github.chrisbanes.photoview;

import android.graphics.Matrix;
import android.widget.ImageView;

public final class PhotoViewAttacher {
    public final ImageView imageView;
    public final Matrix suppMatrix = new Matrix();

    public PhotoViewAttacher(ImageView imageView) {
        this.imageView = imageView;
    }

    public void applyMatrix() {
        imageView.setImageMatrix(suppMatrix);
    }
}
