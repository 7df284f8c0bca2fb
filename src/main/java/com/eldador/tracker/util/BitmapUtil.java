package com.eldador.tracker.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtil {

    public enum ScaleMode {
        CROP, FIT
    }

    /**
     * Uses integer division, so the factor truncates and is 0 when the source is smaller than the
     * target; the decoder treats values below 1 as 1. FIT divides along the dominant side, CROP
     * along the other. For example, 4000x2000 into 1000x1000 gives FIT 4 and CROP 2.
     */
    public static int calcScaleFactor(int orgWidth, int orgHeight,
                                      int width, int height, ScaleMode mode) {

        int retVal = 0;
        // Original aspect ratio.
        float aspectRatio = (float) orgWidth / orgHeight;
        // Target aspect ratio.
        float screenRatio = (float) width / height;
        if (mode == ScaleMode.FIT) {
            retVal = aspectRatio > screenRatio ? (orgWidth / width)
                    : (orgHeight / height);
        } else {
            retVal = aspectRatio > screenRatio ? (orgHeight / height)
                    : (orgWidth / width);
        }
        return retVal;
    }

    /**
     * Reads outWidth/outHeight, so call after a bounds-only decode.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and
            // width
            final int heightRatio = Math.round((float) height / reqHeight);
            final int widthRatio = Math.round((float) width / reqWidth);

            // Choose the smallest ratio as inSampleSize value, this will
            // guarantee
            // a final image with both dimensions larger than or equal to the
            // requested height and width.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        // This offers some additional logic in case the image has a strange
        // aspect ratio. For example, a panorama may have a much larger
        // width than height. In these cases the total pixels might still
        // end up being too large to fit into memory. So we need to
        // guarantee the inSampleSize is sufficiently large.
        final float totalPixels = width * height;

        // Anything more than 2x the requested pixels we will sample down
        // further
        final float totalReqPixelsCap = reqWidth * reqHeight * 2;

        // Example: 4000x3000 with a 1000x1000 request gives ratios 3 and 4, so 3. Then 12M/9 ≈
        // 1.33M is within the 2M cap, so the value stays 3.
        while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
            inSampleSize++;
        }

        return inSampleSize;
    }

    /**
     * The caller owns both bitmaps; orgBitmap is not recycled here.
     */
    public static Bitmap scaleBitmap(
            Bitmap orgBitmap, int width, int height, ScaleMode mode) {

        Rect srcRect = getSourceRect(
                orgBitmap.getWidth(), orgBitmap.getHeight(), width, height, mode);
        Rect destRect = getDestRect(
                orgBitmap.getWidth(), orgBitmap.getHeight(), width, height, mode);
        Bitmap dest = Bitmap.createBitmap(
                destRect.width(), destRect.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dest);

        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(orgBitmap, srcRect, destRect, paint);
        return dest;
    }

    /**
     * The first pass reads only bounds. The decoder rounds inSampleSize down to a power of two, so
     * the result is only near the target size.
     */
    public static Bitmap decodeScaledBitmap(
            String filePath, int width, int height, ScaleMode mode) {
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, bmOptions);
        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = calcScaleFactor(
                bmOptions.outWidth, bmOptions.outHeight, width, height, mode);
        return BitmapFactory.decodeFile(filePath, bmOptions);
    }

    /**
     * Fits the image within 1024x1024 keeping its aspect ratio, applies EXIF rotation, writes JPEG
     * quality 80 and returns the absolute path, or null when the image cannot be read or saved.
     * For example, 3000x2000 gives ratio 1.5, so 1024x682.
     */
    public static String resizeAndSaveImage(String srcFilePath,String destFilePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();

        options.inJustDecodeBounds = true;
        // This is a bounds-only decode: bitmap is null here, and only options.out* are filled.
        Bitmap bitmap = BitmapFactory.decodeFile(srcFilePath, options);

        int actualHeight = options.outHeight;
        int actualWidth = options.outWidth;
        float imgRatio = (float) actualWidth / (float) actualHeight;
        float maxRatio = (float) 1024 / (float) 1024;

        int neededWidth = 1024, neededHeight = 1024;

        if (actualHeight > 1024.0f || actualWidth > 1024.0f) {

            if (imgRatio < maxRatio) {

                // adjust width according to maxHeight
                imgRatio = 1024.0f / (float) actualHeight;
                neededWidth = (int) (imgRatio * actualWidth);
                neededHeight = 1024;

            } else if (imgRatio > maxRatio) {
                // adjust height according to maxWidth
                imgRatio = 1024.0f / (float) actualWidth;
                neededHeight = (int) (imgRatio * actualHeight);
                neededWidth = 1024;
            } else {
                neededHeight = 1024;
                neededWidth = 1024;
            }
        } else {
            // small enough already, keep the original size
            neededWidth = actualWidth;
            neededHeight = actualHeight;
        }

        // This must run before inJustDecodeBounds is cleared, while outWidth/outHeight still hold
        // the full size.
        options.inSampleSize = calculateInSampleSize(options, neededWidth,
                neededHeight);
        options.inJustDecodeBounds = false;
        options.inDither = false;
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inTempStorage = new byte[16 * 1024];


        try {
            //load the bitmap from its path
            bitmap = BitmapFactory.decodeFile(srcFilePath, options);
        } catch (OutOfMemoryError exception) {
            exception.printStackTrace();

        }
        if (bitmap == null)
            return null;
        Bitmap scaledBitmap = null;

        try {
            scaledBitmap = Bitmap.createBitmap(neededWidth, neededHeight,
                    Bitmap.Config.RGB_565);
        } catch (OutOfMemoryError exception) {
            exception.printStackTrace();
        }
        if (scaledBitmap == null) {
            bitmap.recycle();
            return null;
        }


        // After the second decode, outWidth/outHeight hold the sampled size. For 3000x2000 the
        // sample 3 rounds down to 2, giving 1500x1000, so ratioX is 1024/1500.
        float ratioX = neededWidth / (float) options.outWidth;
        float ratioY = neededHeight / (float) options.outHeight;
        float middleX = neededWidth / 2.0f;
        float middleY = neededHeight / 2.0f;

        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);

        // The bitmap is drawn centred and scaled about the centre, so it fills the neededWidth x
        // neededHeight canvas.
        Canvas canvas = new Canvas(scaledBitmap);
        canvas.setMatrix(scaleMatrix);
        canvas.drawBitmap(bitmap, middleX - bitmap.getWidth() / 2,
                middleY - bitmap.getHeight() / 2, new Paint(
                        Paint.FILTER_BITMAP_FLAG));

        // The pixels are already drawn into scaledBitmap, so the decoded source is no longer
        // needed.
        if (null != bitmap)
            bitmap.recycle();

        // check the rotation of the image and display it properly
        ExifInterface exif;
        try {
            exif = new ExifInterface(srcFilePath);

            // Only EXIF values 6, 3 and 8 rotate, by 90, 180 and 270 degrees. A missing tag reads
            // as 0 and leaves the image unrotated.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            Matrix matrix = new Matrix();
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                matrix.postRotate(90);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                matrix.postRotate(180);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                matrix.postRotate(270);
            }
            scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0,
                    scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix,
                    true);
        } catch (IOException exception) {
            exception.printStackTrace();
        }

        FileOutputStream writer = null;
        File destFile = new File(destFilePath);
        String path = destFile.getAbsolutePath();
        try {
            writer = new FileOutputStream(path);
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 80, writer);
            writer.close();
        } catch (IOException exception) {
            exception.printStackTrace();
            return null;
        }

        return path;

    }

    /**
     * CROP keeps the centred region with the target aspect ratio; FIT keeps the whole source. For
     * example, 4000x2000 into 1000x1000 gives the rect 1000,0 to 3000,2000.
     */
    public static Rect getSourceRect(int orgWidth, int orgHeight,
                                     int width, int height, ScaleMode mode) {

        Rect src;
        if (mode == ScaleMode.CROP) {
            float screenRatio = (float) width / height;
            if ((float) orgWidth / orgHeight > screenRatio) {
                int cropWidth = (int) (orgHeight * screenRatio);
                int offset = (orgWidth - cropWidth) / 2;
                src = new Rect(offset, 0, cropWidth + offset, orgHeight);
            } else {
                int cropHeight = (int) (orgWidth / screenRatio);
                int offset = (orgHeight - cropHeight) / 2;
                src = new Rect(0, offset, orgWidth, cropHeight + offset);
            }
        } else {
            src = new Rect(0, 0, orgWidth, orgHeight);
        }
        return src;
    }

    /**
     * FIT shrinks one side to keep the source aspect ratio, so 4000x2000 into 1000x1000 gives
     * 1000x500. CROP fills the whole target.
     */
    public static Rect getDestRect(int orgWidth, int orgHeight,
                                   int width, int height, ScaleMode mode) {

        Rect dest;
        if (mode == ScaleMode.FIT) {
            float aspectRatio = (float) orgWidth / orgHeight;
            float screenRatio = (float) width / height;
            if (aspectRatio > screenRatio) {
                // top/bottom matting
                dest = new Rect(0, 0, width, (int) (width / aspectRatio));
            } else {
                // left/right matting
                dest = new Rect(0, 0, (int) (aspectRatio * height), height);
            }
        } else {
            dest = new Rect(0, 0, width, height);
        }
        return dest;
    }
}
