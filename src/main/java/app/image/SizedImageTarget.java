/*
 * Acts as a view-less target: it accepts every bitmap or drawable without showing it. It takes
 * width and height from the size source and returns the fixed image size it was built with.
 */
package app.image;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import imaging.ImageSize;
import imaging.ImageSizeSource;

public class SizedImageTarget implements ImageTarget {

    public final ImageSizeSource sizeSource;
    public final ImageSize imageSize;

    public SizedImageTarget(ImageSizeSource sizeSource, ImageSize imageSize) {
        this.sizeSource = sizeSource;
        this.imageSize = imageSize;
    }

    @Override
    public boolean setImageBitmap(Bitmap bitmap) {
        return true;
    }

    @Override
    public boolean setDrawable(Drawable drawable) {
        return true;
    }

    @Override
    public int getWidth() {
        return sizeSource.getWidth();
    }

    @Override
    public int getHeight() {
        return sizeSource.getHeight();
    }

    @Override
    public ImageSize getImageSize() {
        return imageSize;
    }

    @Override
    public int getId() {
        // Identity hash, since there is no view to derive an id from.
        return super.hashCode();
    }

    @Override
    public boolean isCleared() {
        // Never cleared, because there is no weakly held view that could disappear.
        return false;
    }

    @Override
    public View getView() {
        return null;
    }

}
