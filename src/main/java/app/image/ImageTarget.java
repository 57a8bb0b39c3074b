/*
 * Declares an image destination that accepts a bitmap or drawable, reports its size and identity,
 * and says whether it is cleared.
 */
package app.image;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import imaging.ImageSize;

public interface ImageTarget {
    boolean setImageBitmap(Bitmap bitmap);

    boolean setDrawable(Drawable drawable);

    int getWidth();

    int getHeight();

    ImageSize getImageSize();

    int getId();

    boolean isCleared();

    View getView();
}
