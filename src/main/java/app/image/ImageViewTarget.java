/*
 * Adapts an ImageView to ImageTarget while holding it only through a weak reference. Each method
 * fetches the view first and returns false, zero or null once the view has been collected. Width
 * and height are resolved through a fallback chain: the measured size, then the layout parameter,
 * then the view's max size.
 */
package app.image;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import imaging.ImageSize;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

import logging.Logger;

public class ImageViewTarget implements ImageTarget {

    /**
     * Weak, so this target does not keep a detached view alive; every access goes through get()
     * and must handle null.
     */
    public Reference<ImageView> viewRef;

    /**
     * When false, the measured size is skipped and sizing starts from the layout parameters.
     */
    public boolean useLayoutSize;

    public ImageViewTarget(ImageView imageView) {
        this(imageView, true);
    }

    public ImageViewTarget(ImageView imageView, boolean useLayoutSize) {
        this.viewRef = new WeakReference<>(imageView);
        this.useLayoutSize = useLayoutSize;
    }

    @Override
    public boolean setImageBitmap(Bitmap bitmap) {
        ImageView imageView = viewRef.get();
        if (imageView != null) {
            imageView.setImageBitmap(bitmap);
            return true;
        }
        return false;
    }

    @Override
    public boolean setDrawable(Drawable drawable) {
        ImageView imageView = viewRef.get();
        if (imageView != null) {
            imageView.setImageDrawable(drawable);
            return true;
        }
        return false;
    }

    @Override
    public int getWidth() {
        ImageView imageView = viewRef.get();
        if (imageView != null) {
            ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
            // The measured width is used only with layout sizing on and a width that is not
            // WRAP_CONTENT; otherwise 0 forces the fallbacks below.
            int imageViewWidth = useLayoutSize
                    && layoutParams != null
                    && layoutParams.width != ViewGroup.LayoutParams.WRAP_CONTENT ?
                    imageView.getWidth() : 0;
            // MATCH_PARENT (-1) and WRAP_CONTENT (-2) are negative, so copying them here still
            // leaves the next check to fall back to getMaxWidth.
            if (imageViewWidth <= 0 && layoutParams != null) {
                imageViewWidth = layoutParams.width;
            }
            if (imageViewWidth <= 0) {
                imageViewWidth = imageView.getMaxWidth();
            }
            Logger.info("width = " + imageViewWidth);
            return imageViewWidth;
        }
        return 0;
    }

    @Override
    public int getHeight() {
        ImageView imageView = viewRef.get();
        if (imageView != null) {
            ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
            // Same chain as getWidth, using the height values.
            int imageViewHeight = useLayoutSize
                    && layoutParams != null
                    && layoutParams.height != ViewGroup.LayoutParams.WRAP_CONTENT ?
                    imageView.getHeight() : 0;
            if (imageViewHeight <= 0 && layoutParams != null) {
                imageViewHeight = layoutParams.height;
            }
            if (imageViewHeight <= 0) {
                imageViewHeight = imageView.getMaxHeight();
            }
            Logger.info("height = " + imageViewHeight);
            return imageViewHeight;
        }
        return 0;
    }

    @Override
    public ImageSize getImageSize() {
        ImageView imageView = viewRef.get();
        if (imageView != null) {
            return ImageSize.fromView(imageView);
        }
        return null;
    }

    @Override
    public int getId() {
        ImageView imageView = viewRef.get();
        // After the view is collected, the id switches to this target's own identity hash, so one
        // target can report two different ids over its life.
        return imageView == null ? super.hashCode() : imageView.hashCode();
    }

    @Override
    public boolean isCleared() {
        // True only once the ImageView has been garbage-collected.
        return viewRef.get() == null;
    }

    @Override
    public ImageView getView() {
        return viewRef.get();
    }
}
