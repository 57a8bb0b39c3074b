package app.qrcode;

import com.google.zxing.NotFoundException;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DetectorResult;
import com.google.zxing.common.GridSampler;

import com.google.zxing.common.detector.MathUtils;
import com.google.zxing.common.detector.WhiteRectangleDetector;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.zxing.ResultPoint;

/**
 * Locates a symbol from the four corners found by WhiteRectangleDetector. The two sides with the
 * fewest black/white transitions are taken as the solid edges, and the grid size comes from
 * transition counts along the other two.
 */
public final class QrCodeDetector {

    public final BitMatrix imageMatrix;
    public final WhiteRectangleDetector detector;

    /**
     * The WhiteRectangleDetector constructor may throw NotFoundException, which propagates, so no
     * instance exists without a detector.
     */
    public QrCodeDetector(BitMatrix imageMatrix) throws NotFoundException {
        this.imageMatrix = imageMatrix;
        this.detector = new WhiteRectangleDetector(imageMatrix);
    }

    /**
     * <p>Detects a code symbol in an image.</p>
     *
     * @return {@link DetectorResult} encapsulating results of detecting a symbol
     * @throws NotFoundException if no symbol can be found
     */
    public DetectorResult detect() throws NotFoundException {
        // The indexes 0 to 3 below expect exactly four corners.
        ResultPoint[] cornerPoints = detector.detect();

        ResultPoint pointZero = cornerPoints[0];
        ResultPoint pointOne = cornerPoints[1];
        ResultPoint pointTwo = cornerPoints[2];
        ResultPoint pointThree = cornerPoints[3];

        // The sides are 0-1, 0-2, 1-3 and 2-3, so corners 0 and 3 are opposite, as are 1 and 2.
        List<Transition> transitions = new ArrayList<>(4);
        transitions.add(transitionsBetween(pointZero, pointOne));
        transitions.add(transitionsBetween(pointZero, pointTwo));
        transitions.add(transitionsBetween(pointOne, pointThree));
        transitions.add(transitionsBetween(pointTwo, pointThree));

        // Sort by number of transitions; the two sides with the fewest transitions come first
        Collections.sort(transitions, new TransitionComparator());

        // Collections.sort is stable, so tied counts keep the order in which the sides were added.
        Transition firstSide = transitions.get(0);
        Transition secondSide = transitions.get(1);

        // Count how often each corner is an end of those two sides
        Map<ResultPoint, Integer> pointCount = new HashMap<>();
        incrementCount(pointCount, firstSide.getFrom());
        incrementCount(pointCount, firstSide.getTo());
        incrementCount(pointCount, secondSide.getFrom());
        incrementCount(pointCount, secondSide.getTo());

        ResultPoint endPointOne = null;
        ResultPoint sharedPoint = null;
        ResultPoint endPointTwo = null;
        // The shared corner gets count 2 and the two far ends get 1. If the two lowest sides are
        // opposite each other, every corner counts 1, sharedPoint stays null and the check below
        // throws. HashMap order makes the choice of endPointOne arbitrary.
        for (Map.Entry<ResultPoint, Integer> entry : pointCount.entrySet()) {
            ResultPoint point = entry.getKey();
            int value  = entry.getValue();
            if (value == 2) {
                // the corner shared by both sides
                sharedPoint = point;
            } else {
                if (endPointOne == null) {
                    endPointOne = point;
                } else {
                    endPointTwo = point;
                }
            }
        }

        if (endPointOne == null || sharedPoint == null || endPointTwo == null) {
            throw NotFoundException.getNotFoundInstance();
        }

        ResultPoint[] pointList = new ResultPoint[]{endPointOne, sharedPoint, endPointTwo};
        // Reorders the array in place; the three names below depend on the order it leaves.
        ResultPoint.orderBestPatterns(pointList);

        ResultPoint bottomRight = pointList[0];
        ResultPoint bottomLeft = pointList[1];
        ResultPoint topLeft = pointList[2];

        // The corner that is not an end of either side
        ResultPoint topRight;
        // Estimated only from the outer rectangle, so it is corrected below.
        if (!pointCount.containsKey(pointZero)) {
            topRight = pointZero;
        } else if (!pointCount.containsKey(pointOne)) {
            topRight = pointOne;
        } else if (!pointCount.containsKey(pointTwo)) {
            topRight = pointTwo;
        } else {
            topRight = pointThree;
        }

        int transitionsWidth = transitionsBetween(topLeft, topRight).getTransitions();
        int transitionsHeight = transitionsBetween(bottomRight, topRight).getTransitions();

        // An odd count is rounded up to even, then 2 is added: 9 transitions give 12 and 0 gives
        // 2, so the result is always even and at least 2.
        int dimensionTop = transitionsWidth;
        if ((transitionsWidth & 0x01) == 1) {
            // it can't be odd, so, round... up?
            dimensionTop += 1;
        }
        dimensionTop += 2;

        int dimensionSide = transitionsHeight;
        if ((transitionsHeight & 0x01) == 1) {
            // it can't be odd, so, round... up?
            dimensionSide += 1;
        }
        dimensionSide += 2;

        BitMatrix bits;
        ResultPoint correctedTopRight;

        // Sides that differ by less than a factor of 1.75 are treated as a square symbol
        if (dimensionTop * 4 < dimensionSide * 7 && dimensionSide * 4 < dimensionTop * 7) {
            // The matrix is square

            int dimension = Math.min(dimensionSide, dimensionTop);
            // The test above accepts 12 and 20 (48 < 140, 80 < 84) but rejects 12 and 22 (88 >=
            // 84). A null correction keeps the estimated corner.
            correctedTopRight =
                    findAlignmentPoint(bottomLeft, bottomRight, topLeft, topRight, dimension);
            if (correctedTopRight != null) {
                topRight = correctedTopRight;
            }

            // Redetermine the dimension using the corrected top right point
            int correctedResult = Math.max(transitionsBetween(topLeft, topRight).getTransitions(), transitionsBetween(bottomRight, topRight).getTransitions());
            // This adds 1, not 2, then rounds odd up to even: a largest count of 13 gives 14, and
            // 14 gives 16.
            correctedResult ++;
            if ((correctedResult & 0x01) == 1) {
                correctedResult ++;
            }
            dimension = correctedResult;

            bits = sampleGrid(imageMatrix, topLeft, bottomLeft, bottomRight, topRight, dimension, dimension);
        } else {
            // The matrix is rectangular

            correctedTopRight =
                    findAlignmentPointRect(bottomLeft, bottomRight, topLeft, topRight, dimensionTop, dimensionSide);
            if (correctedTopRight != null) {
                topRight = correctedTopRight;
            }

            // These are recounted against the corrected corner. Odd counts round up to even, but
            // no 2 is added here, so 11 gives 12.
            transitionsWidth = transitionsBetween(topLeft, topRight).getTransitions();
            transitionsHeight = transitionsBetween(bottomRight, topRight).getTransitions();
            if ((transitionsWidth & 0x01) == 1) {
                // it can't be odd, so, round... up?
                transitionsWidth++;
            }
            if ((transitionsHeight & 0x01) == 1) {
                // it can't be odd, so, round... up?
                transitionsHeight++;
            }
            bits = sampleGrid(imageMatrix,
                    topLeft,
                    bottomLeft,
                    bottomRight,
                    topRight,
                    transitionsWidth,
                    transitionsHeight);
        }

        return new DetectorResult(bits, new ResultPoint[]{topLeft, bottomLeft, bottomRight, topRight});

    }

    public static void incrementCount(Map<ResultPoint, Integer> pointCount, ResultPoint point) {
        Integer value = pointCount.get(point);
        pointCount.put(point, value == null ? 1 : 1 + value);
    }

    /**
     * Calculates a corrected position of the top right corner of a square matrix.
     * Returns null if neither candidate lies inside the image.
     *
     * @param bottomLeft  bottom left coordinates of the matrix
     * @param bottomRight bottom right coordinates of the matrix
     * @param topLeft     top left coordinates of the matrix
     * @param topRight    top right coordinates of the matrix
     * @param dimension   matrix size in modules
     */
    public final ResultPoint findAlignmentPoint(ResultPoint bottomLeft,
                                                ResultPoint bottomRight,
                                                ResultPoint topLeft,
                                                ResultPoint topRight,
                                                int dimension) {

        // tempRatio is pixels per module along the bottom edge, and ratioX/ratioY form the unit
        // direction from topLeft to topRight. corr1 moves topRight one module further along the
        // top edge and corr2 one module along the right edge. A distance of 0 makes the float
        // division give NaN or infinity, which isInside rejects.
        float tempRatio = distance(bottomLeft, bottomRight) / (float) dimension;
        int topLength = distance(topLeft, topRight);
        float ratioX = (topRight.getX() - topLeft.getX()) / topLength;
        float ratioY = (topRight.getY() - topLeft.getY()) / topLength;
        ResultPoint corr1 = new ResultPoint(topRight.getX() + ratioX * tempRatio, topRight.getY() + ratioY * tempRatio);

        tempRatio = distance(bottomLeft, topLeft) / (float) dimension;
        int rightLength = distance(bottomRight, topRight);
        ratioX = (topRight.getX() - bottomRight.getX()) / rightLength;
        ratioY = (topRight.getY() - bottomRight.getY()) / rightLength;
        ResultPoint corr2 = new ResultPoint(topRight.getX() + ratioX * tempRatio, topRight.getY() + ratioY * tempRatio);

        if (!isInside(corr1)) {
            if (isInside(corr2)) {
                return corr2;
            }
            return null;
        }
        if (!isInside(corr2)) {
            return corr1;
        }

        // Prefer the candidate whose two sides have the more similar transition counts
        int diffOne = Math.abs(transitionsBetween(topLeft, corr1).getTransitions()
                - transitionsBetween(bottomRight, corr1).getTransitions());
        int diffTwo = Math.abs(transitionsBetween(topLeft, corr2).getTransitions()
                - transitionsBetween(bottomRight, corr2).getTransitions());

        // Ties go to corr1.
        return diffOne <= diffTwo ? corr1 : corr2;

    }

    /**
     * Calculates a corrected position of the top right corner of a rectangular matrix.
     * Returns null if neither candidate lies inside the image.
     *
     * @param bottomLeft  bottom left coordinates of the matrix
     * @param bottomRight bottom right coordinates of the matrix
     * @param topLeft     top left coordinates of the matrix
     * @param topRight    top right coordinates of the matrix
     * @param dimensionT  Top matrix size in modules
     * @param dimensionS  Side matrix size in modules
     */

    public final ResultPoint findAlignmentPointRect(ResultPoint bottomLeft,
                                                    ResultPoint bottomRight,
                                                    ResultPoint topLeft,
                                                    ResultPoint topRight,
                                                    int dimensionT,
                                                    int dimensionS) {

        // Same construction as findAlignmentPoint, but each edge uses its own expected dimension
        // for module size.
        float tempRatio = distance(bottomLeft, bottomRight) / (float) dimensionT;
        int topLength = distance(topLeft, topRight);
        float ratioX = (topRight.getX() - topLeft.getX()) / topLength;
        float ratioY = (topRight.getY() - topLeft.getY()) / topLength;
        ResultPoint corr1 = new ResultPoint(topRight.getX() + ratioX * tempRatio, topRight.getY() + ratioY * tempRatio);

        tempRatio = distance(bottomLeft, topLeft) / (float) dimensionS;
        int rightLength = distance(bottomRight, topRight);
        ratioX = (topRight.getX() - bottomRight.getX()) / rightLength;
        ratioY = (topRight.getY() - bottomRight.getY()) / rightLength;
        ResultPoint corr2 = new ResultPoint(topRight.getX() + ratioX * tempRatio, topRight.getY() + ratioY * tempRatio);

        if (!isInside(corr1)) {
            if (isInside(corr2)) {
                return corr2;
            }
            return null;
        }
        if (!isInside(corr2)) {
            return corr1;
        }

        // Prefer the candidate whose transition counts best match the expected dimensions
        int errorOne = Math.abs(dimensionT - transitionsBetween(topLeft, corr1).getTransitions())
                + Math.abs(dimensionS - transitionsBetween(bottomRight, corr1).getTransitions());
        int errorTwo = Math.abs(dimensionT - transitionsBetween(topLeft, corr2).getTransitions())
                + Math.abs(dimensionS - transitionsBetween(bottomRight, corr2).getTransitions());

        // Ties go to corr1.
        return errorOne <= errorTwo ? corr1 : corr2;

    }

    /**
     * Counts the number of black/white transitions between two points, using something like Bresenham's algorithm.
     */
    public final Transition transitionsBetween(ResultPoint from, ResultPoint to) {
        // The casts truncate toward zero, so whole pixels are sampled.
        int fromX = (int) from.getX();
        int fromY = (int) from.getY();
        int toX = (int) to.getX();
        int toY = (int) to.getY();

        // For steep lines x and y are swapped so the loop steps along the longer axis, one sample
        // per step; the reads swap them back.
        boolean steep = Math.abs(toY - fromY) > Math.abs(toX - fromX);
        if (steep) {
            int temp = fromX;
            fromX = fromY;
            fromY = temp;

            temp = toX;
            toX = toY;
            toY = temp;
        }

        int dx = Math.abs(toX - fromX);
        int dy = Math.abs(toY - fromY);
        int error = -dx / 2;
        int xstep = fromX < toX ? 1 : -1;
        int ystep = fromY < toY ? 1 : -1;

        int transitions = 0;
        // The start pixel sets the initial colour, so the first sample never counts; from equal to
        // to gives 0.
        boolean inBlack = imageMatrix.get(steep ? fromY : fromX, steep ? fromX : fromY);
        // The loop ends before reaching toX, so the end pixel itself is never sampled.
        for (int x = fromX, y = fromY; x != toX; x += xstep) {
            boolean isBlack = imageMatrix.get(steep ? y : x, steep ? x : y);
            if (isBlack != inBlack) {
                transitions++;
                inBlack = isBlack;
            }

            error += dy;
            if (error > 0) {
                // Stops early rather than step the minor axis past its target.
                if (y == toY) {
                    break;
                }
                y += ystep;
                error -= dx;
            }
        }

        return new Transition(from, to, transitions);
    }

    /**
     * NaN and infinite coordinates fail these comparisons and are outside; upper bounds are
     * exclusive.
     */
    public final boolean isInside(ResultPoint point) {
        return point.getX() >= 0 && point.getX() < imageMatrix.getWidth()
                && point.getY() > 0 && point.getY() < imageMatrix.getHeight();
    }

    /**
     * Converted to int via MathUtils.round; callers divide by the result, so it may be 0.
     */
    public static int distance(ResultPoint a, ResultPoint b) {
        return MathUtils.round(ResultPoint.distance(a, b));
    }

    /**
     * Samples the symbol's modules from the image according to its corners and dimension.
     *
     * @param image       source image
     * @param topLeft     corner point
     * @param bottomLeft  corner point
     * @param bottomRight corner point
     * @param topRight    corner point
     * @param dimensionX  dimension to be used
     * @param dimensionY  dimension to be used
     * @return Matrix containing the sampled bits
     * @throws NotFoundException when sampling fails due to points outside of the image
     */
    public static BitMatrix sampleGrid(BitMatrix image,
                                       ResultPoint topLeft,
                                       ResultPoint bottomLeft,
                                       ResultPoint bottomRight,
                                       ResultPoint topRight,
                                       int dimensionX,
                                       int dimensionY) throws NotFoundException {

        // Maps module centres, 0.5 to dimension - 0.5, onto the image corners in the same TL, TR,
        // BR, BL order; dimension 12 spans centres 0.5 to 11.5.
        GridSampler sampler = GridSampler.getInstance();
        return sampler.sampleGrid(image, dimensionX, dimensionY,
                0.5F, 0.5F,
                dimensionX - 0.5F, 0.5F,
                dimensionX - 0.5F, dimensionY - 0.5F,
                0.5F, dimensionY - 0.5F,
                topLeft.getX(), topLeft.getY(),
                topRight.getX(), topRight.getY(),
                bottomRight.getX(), bottomRight.getY(),
                bottomLeft.getX(), bottomLeft.getY());
    }

    /**
     * Immutable record of one counted line: its endpoints and transition count.
     */
    public static final class Transition {

        public final ResultPoint from;
        public final ResultPoint to;
        public final int transitions;

        public Transition(ResultPoint from, ResultPoint to, int transitions) {
            this.from = from;
            this.to = to;
            this.transitions = transitions;
        }

        public ResultPoint getFrom() {
            return from;
        }

        public ResultPoint getTo() {
            return to;
        }

        public int getTransitions() {
            return transitions;
        }

        @Override
        public String toString() {
            return from + "/" + to + '/' + transitions;
        }
    }

    public static final class TransitionComparator implements Comparator<Transition>, Serializable {
        public TransitionComparator() {
        }

        @Override
        public int compare(Transition a, Transition b) {
            // Sorts ascending. Counts are non-negative and bounded by line length, so the
            // subtraction cannot overflow.
            return a.getTransitions() - b.getTransitions();
        }
    }
}
