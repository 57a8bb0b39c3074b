/*
 * Renders zxing Data Matrix symbols, square and rectangular, as images with a white margin. Then
 * checks that QrCodeDetector returns exactly the module grid and finds each of the four outer
 * corners within one module. A blank image must throw NotFoundException.
 */
package app.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DetectorResult;
import com.google.zxing.datamatrix.DataMatrixWriter;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;
import java.util.Collections;
import org.junit.Test;

public class QrCodeDetectorTest {
  private static final int MODULE = 4;
  private static final int MARGIN = 12;

  /** Draws each module of the symbol as a MODULE-pixel square, inside a white margin. */
  private static BitMatrix draw(BitMatrix symbol) {
    // For a 10 by 10 symbol the image is 10 * 4 + 2 * 12 = 64 pixels a side, and module (x, y)
    // fills the square starting at (12 + 4x, 12 + 4y).
    BitMatrix image = new BitMatrix(symbol.getWidth() * MODULE + 2 * MARGIN, symbol.getHeight() * MODULE + 2 * MARGIN);
    for (int y = 0; y < symbol.getHeight(); y++) {
      for (int x = 0; x < symbol.getWidth(); x++) {
        if (symbol.get(x, y)) {
          image.setRegion(MARGIN + x * MODULE, MARGIN + y * MODULE, MODULE, MODULE);
        }
      }
    }
    return image;
  }

  private static void near(float x, float y, ResultPoint p) {
    // Allows up to MODULE pixels off on each axis, so a corner may sit anywhere within one module
    // of the drawn edge.
    assertTrue(p + " near (" + x + "," + y + ")", Math.abs(p.getX() - x) <= MODULE && Math.abs(p.getY() - y) <= MODULE);
  }

  @Test
  public void samplesTheModulesAndCornersOfSquareAndRectangularSymbols() throws Exception {
    for (SymbolShapeHint shape : new SymbolShapeHint[] {SymbolShapeHint.FORCE_SQUARE, SymbolShapeHint.FORCE_RECTANGLE}) {
      String text = "melrefen " + shape;
      // Width and height 0 let the writer use its smallest size, one matrix cell per module, so
      // the symbol is the bare module grid.
      BitMatrix symbol = new DataMatrixWriter().encode(text, BarcodeFormat.DATA_MATRIX, 0, 0,
          Collections.singletonMap(EncodeHintType.DATA_MATRIX_SHAPE, shape));

      DetectorResult found = new QrCodeDetector(draw(symbol)).detect();

      // Only an exact module-for-module match passes, so any sampling row or column that is out of
      // line fails.
      assertEquals(shape.toString(), symbol, found.getBits());
      float right = MARGIN + symbol.getWidth() * MODULE;
      float bottom = MARGIN + symbol.getHeight() * MODULE;
      ResultPoint[] corners = found.getPoints(); // top left, bottom left, bottom right, top right
      near(MARGIN, MARGIN, corners[0]);
      near(MARGIN, bottom, corners[1]);
      near(right, bottom, corners[2]);
      near(right, MARGIN, corners[3]);
    }
  }

  @Test
  public void anImageWithoutASymbolIsNotFound() throws Exception {
    QrCodeDetector detector = new QrCodeDetector(new BitMatrix(60, 60));
    assertThrows(NotFoundException.class, detector::detect);
  }
}
