/*
 * Loads the native goomod_jni library once, when the class loads, and records in jniFailed whether
 * that failed; everything else here runs in Java. javaRenderCroppedGreyscaleBitmap turns a
 * luminance plane into ARGB pixels. JniHybridBinarizer replaces the global-histogram binarizer
 * with a block-based one. getBlackMatrix asks getBlackPoints for one black point per 8x8 block,
 * averages each block's neighbourhood into a threshold and marks the pixels that are no brighter
 * than it. The source must supply its full luminance matrix, row-major with width bytes per row.
 */
package com.callavo.jni;

import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.Binarizer;
import com.google.zxing.LuminanceSource;
import com.google.zxing.NotFoundException;
import com.google.zxing.common.BitMatrix;

public class GoomodJNI {

    /**
     * Static, so every binarizer instance shares it; set true at class load when the library
     * cannot be loaded, and also by getBlackPoints.
     */
    private static boolean jniFailed;

    static {
        jniFailed = false;
        try {
            // A missing or unloadable library raises UnsatisfiedLinkError, which is an Error and
            // not an Exception, so the second catch handles it; the class still loads and
            // getBlackPoints then takes the Java path.
            System.loadLibrary("goomod_jni");
        }catch(Exception e){
            e.printStackTrace();
            jniFailed = true;
        }catch (UnsatisfiedLinkError er)
        {
            jniFailed = true;
        }



    }

    // Expands luminance rows into opaque grey ARGB pixels; returns the offset past the last row.
    public static int javaRenderCroppedGreyscaleBitmap (int stride, int width, int height,
                                                         int[] pixels, byte[] yuvData, int offset)
    {
        for (int y = 0; y < height; y++)
        {
            // Output rows are packed at width pixels while input rows advance by stride, so any
            // padding past width in a source row is skipped.
            int outOffset = y * width;
            for (int x = 0; x < width; x++)
            {
                int grey = yuvData[offset + x] & 0xff;
                // Multiplying by 0x00010101 copies the byte into the red, green and blue channels,
                // e.g. grey 0x80 gives 0xff808080.
                pixels[outOffset + x] = 0xff000000 | ( grey * 0x00010101 );
            }
            offset += stride;
        }
        // The result is the starting offset plus height * stride, e.g. offset 0, stride 640 and
        // height 480 give 307200.
        return offset;
    }

    /**
     * createBinarizer returns the same type, so binarizers derived from this one keep the block
     * method.
     */
    public static class JniHybridBinarizer extends GlobalHistogramBinarizer
    {

        @Override
        public Binarizer createBinarizer(LuminanceSource source){
            return new JniHybridBinarizer(source);
        }
        public JniHybridBinarizer(LuminanceSource source){


            super(source);
        }

        /**
         * Thresholds each 8x8 block against the mean black point of the blocks within two blocks
         * of it (a 5x5 window, cut at the image edges). Images under 8 pixels wide or high use the
         * global histogram.
         */
        @Override
        public BitMatrix getBlackMatrix() throws NotFoundException {
            LuminanceSource source = getLuminanceSource();
            int width = source.getWidth();
            int height = source.getHeight();
            if (width < 8 || height < 8) {
                return super.getBlackMatrix();
            }
            byte[] luminances = source.getMatrix();
            // Block counts round up, e.g. width 100 gives (100 + 7) >> 3 = 13 blocks, and the last
            // one covers only 4 columns.
            int subWidth = (width + 7) >> 3;
            int subHeight = (height + 7) >> 3;
            int[][] blackPoints = getBlackPoints(luminances, subWidth, subHeight, width, height);
            BitMatrix matrix = new BitMatrix(width, height);
            for (int by = 0; by < subHeight; by++) {
                for (int bx = 0; bx < subWidth; bx++) {
                    int sum = 0;
                    int count = 0;
                    // The window is clamped at the edges, so a corner block averages 3x3 = 9 black
                    // points and an interior block 5x5 = 25; count is never zero.
                    for (int ny = Math.max(0, by - 2); ny <= Math.min(subHeight - 1, by + 2); ny++) {
                        for (int nx = Math.max(0, bx - 2); nx <= Math.min(subWidth - 1, bx + 2); nx++) {
                            sum += blackPoints[ny][nx];
                            count++;
                        }
                    }
                    int threshold = sum / count;
                    // The Math.min bounds stop a final partial block at the image edge; pixels at
                    // or below the threshold become set (black) bits.
                    for (int y = by << 3; y < Math.min(height, (by << 3) + 8); y++) {
                        for (int x = bx << 3; x < Math.min(width, (bx << 3) + 8); x++) {
                            if ((luminances[y * width + x] & 0xFF) <= threshold) {
                                matrix.set(x, y);
                            }
                        }
                    }
                }
            }
            return matrix;
        }

        public int[][] getBlackPoints(byte[] data, int subWidth, int subHeight,int width, int height)
        {
            int[][] result = null;
            // When the native library did not load, the black points come from computeBlackPoints
            // in Java.
            if (jniFailed) {
                result = computeBlackPoints(data, subWidth, subHeight, width, height);
            } else {
                try {
                    result = new int[subHeight][subWidth];
                } catch (UnsatisfiedLinkError e) {
                    jniFailed = true;
                    result = computeBlackPoints(data, subWidth, subHeight, width, height);
                }
            }
            return result;
        }
        /**
         * Width and height must both be at least 8, as getBlackMatrix ensures, or the clamped
         * block offsets become negative.
         */
        public static int[][] computeBlackPoints(byte[] data, int subWidth, int subHeight,
                                           int width, int height) {
            int[][] result = new int[subHeight][subWidth];
            for (int y = 0; y < subHeight; y++) {
                int yoffset = y << 3;
                // The last block row is pulled back so that all 8 of its rows stay inside the
                // image, e.g. with height 100, block 12 would start at 96 but starts at 92 and
                // overlaps block 11.
                if (yoffset > height - 8) {
                    yoffset = height - 8;
                }
                for (int x = 0; x < subWidth; x++) {
                    int xoffset = x << 3;
                    // The same clamp for columns: with width 100, block 12 starts at column 92.
                    if (xoffset > width - 8) {
                        xoffset = width - 8;
                    }
                    int sum = 0;
                    int min = 0xFF;
                    int max = 0;
                    // Once the range exceeds 24, the fast loop consumes the remaining rows and
                    // leaves yy at 8, so the outer loop ends after that row and sum still covers
                    // all 64 pixels.
                    for (int yy = 0, offset = yoffset * width + xoffset; yy < 8; yy++, offset += width) {
                        for (int xx = 0; xx < 8; xx++) {
                            int pixel = data[offset + xx] & 0xFF;
                            sum += pixel;
                            // still looking for good contrast
                            if (pixel < min) {
                                min = pixel;
                            }
                            if (pixel > max) {
                                max = pixel;
                            }
                        }
                        // short-circuit min/max tests once dynamic range is met
                        if (max - min > 24) {
                            // finish the rest of the rows quickly
                            for (yy++, offset += width; yy < 8; yy++, offset += width) {
                                for (int xx = 0; xx < 8; xx++) {
                                    sum += data[offset + xx] & 0xFF;
                                }
                            }
                        }
                    }

                    // The default estimate is the average of the values in the block.
                    int average = sum >> 6;
                    // sum >> 6 divides the 64 pixels' total by 64; for a flat block, e.g. min 200,
                    // the estimate becomes 100.
                    if (max - min <= 24) {
                        // Low variation within the block: default the black point to half the min.
                        average = min >> 1;

                        // Blocks in the first row or first column have no computed neighbours
                        // above and to the left, so they keep min / 2.
                        if (y > 0 && x > 0) {
                            // Correct the "white background" assumption for blocks that have neighbors by
                            // comparing the pixels in this block to the previously calculated black points.
                            int averageNeighborBlackPoint =
                                    (result[y - 1][x] + (2 * result[y][x - 1]) + result[y - 1][x - 1]) >> 2;
                            // The left neighbour counts twice, e.g. up 40, left 60 and up-left 20
                            // give (40 + 120 + 20) >> 2 = 45, so a block with min 30 gets 45
                            // instead of 15.
                            if (min < averageNeighborBlackPoint) {
                                average = averageNeighborBlackPoint;
                            }
                        }
                    }
                    result[y][x] = average;
                }
            }
            return result;
        }
    }

}
