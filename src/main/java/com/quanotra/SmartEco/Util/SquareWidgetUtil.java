/*
 * Decodes an image file into a bitmap of exactly the requested size, cropping it to the
 * destination aspect ratio and scaling it to fit. loadScaledBitmap first reads only the file's
 * dimensions and picks a power-of-two sample size, so the decoder does not load far more pixels
 * than needed. It then computes a crop window offset toward the top or left rather than centred,
 * and applies a scale matrix through Bitmap.createBitmap. Every failure path logs a message and
 * returns null instead of throwing.
 */
package com.quanotra.SmartEco.Util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;

import java.io.File;

public class SquareWidgetUtil {

    private static String LOG_TAG = SquareWidgetUtil.class.getSimpleName();

    /**
     * Returns null when the requested size is not positive, the file is missing or not decodable,
     * or decoding fails. The assertions only fire when assertions are enabled, so the explicit
     * checks below still guard runs where they are off.
     */
    public static Bitmap loadScaledBitmap(final String filename, final int dstWidth, final int dstHeight) {
        assert (filename != null);
        assert (dstWidth > 0);
        assert (dstHeight > 0);
        Bitmap transformedBitmap = null;

        if (dstWidth <= 0 || dstHeight <= 0) {
            Logger.w(LOG_TAG, "Bad size for destination bitmap: " + dstWidth + " x " + dstHeight);
        } else if (new File(filename).isFile() == false) {
            Logger.w(LOG_TAG, "File " + filename + " does not exist");
        } else {
            //First determine the size of the source bitmap:
            int dstSampleSize = 1;
            BitmapFactory.Options bitmapFactoryOptionsSizeOnly = new BitmapFactory.Options();
            // A bounds-only decode fills outWidth and outHeight without allocating pixels. A file
            // the decoder cannot read leaves them non-positive, which the check just below
            // catches.
            bitmapFactoryOptionsSizeOnly.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filename, bitmapFactoryOptionsSizeOnly);
            int srcWidth = bitmapFactoryOptionsSizeOnly.outWidth;
            int srcHeight = bitmapFactoryOptionsSizeOnly.outHeight;
            if (srcWidth <= 0 || srcHeight <= 0) {
                Logger.w(LOG_TAG, "Bad size for source bitmap: " + srcWidth + " x " + srcHeight);
            } else if (srcWidth == dstWidth && srcHeight == dstHeight) {
                //Source is the same as the destination just use the file as is
                BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
                bitmapFactoryOptions.inDither = false;
                bitmapFactoryOptions.inPurgeable = true;
                bitmapFactoryOptions.inInputShareable = true;
                transformedBitmap = BitmapFactory.decodeFile(filename, bitmapFactoryOptions);
            } else {
                //Halve the source size while it still covers the destination, decoding with a larger sample size
                while (((srcWidth >> 1) >= dstWidth) && ((srcHeight >> 1) >= dstHeight)) {
                    srcWidth >>= 1;
                    srcHeight >>= 1;
                    dstSampleSize <<= 1;
                }

                //Place the crop closer to the top/left of the bitmap:
                final float srcAspect = (float) srcWidth / srcHeight;
                final float dstAspect = (float) dstWidth / dstHeight;
                int srcLeft;
                int srcRight;
                int srcTop;
                int srcBottom;
                if (srcAspect > dstAspect) {
                    //Not so tall and thin, crop out the vertical sides
                    srcTop = 0;
                    srcBottom = srcHeight;
                    int unscaledCroppedWidth = (srcHeight * dstWidth) / dstHeight;
                    // The 0.6 factor places the window at 60% of the centred offset, nearer the
                    // left edge. In the example, 250x200 has aspect 1.25, above 1.0, so the crop
                    // width is 200*200/200 = 200 and srcLeft is (int)(0.5*50*0.6) = 15, keeping
                    // columns 15 to 215.
                    srcLeft = (int) (0.5f * (srcWidth - unscaledCroppedWidth) * 0.6f);
                    srcRight = srcLeft + unscaledCroppedWidth;
                } else {
                    //Image is tall and thin, crop out top and bottom
                    srcLeft = 0;
                    srcRight = srcWidth;
                    int unscaledCroppedHeight = (srcWidth * dstHeight) / dstWidth;
                    // The same bias is applied vertically, keeping more of the top of a tall
                    // image.
                    srcTop = (int) (0.5f * (srcHeight - unscaledCroppedHeight) * 0.6f);
                    srcBottom = srcTop + unscaledCroppedHeight;
                }
                RectF src = new RectF(srcLeft, srcTop, srcRight, srcBottom);
                RectF dst = new RectF(0, 0, dstWidth, dstHeight);
                Matrix matrix = new Matrix();
                // FILL scales each axis on its own so the crop window lands exactly on the
                // destination rectangle. Because the crop already has the destination aspect
                // ratio, the two scales agree apart from integer rounding.
                if (matrix.setRectToRect(src, dst, Matrix.ScaleToFit.FILL) == false) {
                    Logger.e(LOG_TAG, "Unable to find matrix to transform " + src + " into " + dst);
                } else {
                    BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
                    // Decodes with the power-of-two sample size found by the loop, which is the
                    // scale the crop window above was computed on.
                    bitmapFactoryOptions.inSampleSize = dstSampleSize;
                    bitmapFactoryOptions.inDither = false;
                    bitmapFactoryOptions.inPurgeable = true;
                    bitmapFactoryOptions.inInputShareable = true;
                    Bitmap srcBitmap = BitmapFactory.decodeFile(filename, bitmapFactoryOptions);
                    if (srcBitmap == null) {
                        Logger.e(LOG_TAG, "BitmapFactory failed to decode file: " + filename);
                    } else {
                        int srcCropWidth = (srcRight - srcLeft);
                        int srcCropHeight = (srcBottom - srcTop);
                        try {
                            transformedBitmap = Bitmap.createBitmap(srcBitmap, srcLeft, srcTop, srcCropWidth, srcCropHeight, matrix, false);
                            // A size mismatch is only logged, and the bitmap is still returned
                            // rather than null.
                            if (transformedBitmap.getWidth() != dstWidth || transformedBitmap.getHeight() != dstHeight) {
                                Logger.e(LOG_TAG, "Transformed bitmap didn't have expected size.");
                                Logger.e(LOG_TAG, "  Wanted: " + dstWidth + " x " + dstHeight);
                                Logger.e(LOG_TAG, "  Got: " + transformedBitmap.getWidth() + " x " + transformedBitmap.getHeight());
                            }
                        } finally {
                            // The decoded full-size bitmap is recycled in finally unless it is the
                            // one returned, so it is released even when createBitmap throws.
                            if (srcBitmap != null && srcBitmap != transformedBitmap) {
                               srcBitmap.recycle();
                            }
                        }
                    }
                }
            }
        }
        return transformedBitmap;
    }

}
