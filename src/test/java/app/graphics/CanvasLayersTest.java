/*
 * Checks that CanvasLayers' helpers each push one layer and return the save count from before the
 * push, also when the bounds rectangle is null.
 */
package app.graphics;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CanvasLayersTest {

  @Test
  public void eachLayerIsSavedOnTheCanvasAndGivesTheCountToRestoreTo() {
    Canvas canvas = new Canvas(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
    int before = canvas.getSaveCount();

    int first = CanvasLayers.saveLayerAlpha(canvas, 0, 0, 10, 10, 128);
    int second = CanvasLayers.saveLayerAlphaRect(canvas, new RectF(5, 5, 15, 15), 64);
    int third = CanvasLayers.saveLayerAlphaRect(canvas, null, 255);

    assertEquals(before, first);
    assertEquals(before + 1, second);
    assertEquals(before + 2, third);
    assertEquals(before + 3, canvas.getSaveCount());
    // Restoring to second's value, before + 1, pops the second and third layers and leaves that
    // count.
    canvas.restoreToCount(second);
    assertEquals(second, canvas.getSaveCount());
  }
}
