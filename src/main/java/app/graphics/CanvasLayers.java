/*
 * Thin static wrappers over Canvas.saveLayerAlpha, plus a callback type for code that draws onto a
 * canvas.
 */
package app.graphics;

import android.graphics.Canvas;
import android.graphics.RectF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class CanvasLayers {

    /**
     * Returns the canvas save count, which callers pass to restoreToCount to composite the layer.
     */
    public static int saveLayerAlpha(@NonNull Canvas canvas, float left, float top, float right, float bottom, int alpha) {
        return canvas.saveLayerAlpha(left, top, right, bottom, alpha);
    }

    /**
     * A null bounds makes the layer cover the whole canvas.
     */
    public static int saveLayerAlphaRect(@NonNull Canvas canvas, @Nullable RectF bounds, int alpha) {
        return canvas.saveLayerAlpha(bounds, alpha);
    }

    public interface CanvasDrawer {

        void draw(@NonNull Canvas canvas);
    }
}
