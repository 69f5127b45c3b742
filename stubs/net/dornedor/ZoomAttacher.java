// Part of the PhotoView stand-in (stubs/com/github/chrisbanes/photoview): a PhotoView's zoom, as
// the pager keeps it when a picture replaces another: the view, its supp matrix, and applyMatrix
// to show the picture through that matrix.
package net.dornedor;

import android.graphics.Matrix;
import android.widget.ImageView;

public final class ZoomAttacher {
    public final ImageView imageView;
    public final Matrix suppMatrix = new Matrix();

    public ZoomAttacher(ImageView imageView) {
        this.imageView = imageView;
    }

    public void applyMatrix() {
        imageView.setImageMatrix(suppMatrix);
    }
}
