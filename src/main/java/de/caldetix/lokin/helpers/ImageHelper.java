package de.caldetix.lokin.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Files for camera photos, and photos decoded small enough to show and upload.
 */
public class ImageHelper {

    /** The longest side of a posting photo. */
    private static final int MAX_PHOTO_SIZE = 1024;

    /**
     * A new file in the app's pictures folder for the camera to write a photo into.
     */
    public static File createImageFile(Context context) {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        dir.mkdirs();
        return new File(dir, "JPEG_" + timeStamp + ".jpg");
    }

    /**
     * The photo upright and at most MAX_PHOTO_SIZE on its longest side.
     */
    public static Bitmap prepareImage(File file, boolean crop) throws IOException {
        return prepareImage(file, MAX_PHOTO_SIZE, MAX_PHOTO_SIZE, crop);
    }

    /**
     * The photo upright (as its EXIF orientation says) and scaled down to fit width x height;
     * with crop it is cut to the middle part of that shape and filled to exactly width x height.
     *
     * @throws IOException when the file can't be read as an image
     */
    public static Bitmap prepareImage(File file, int width, int height, boolean crop) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IOException("not an image: " + file);
        }

        // decode at the smallest power-of-two reduction that still covers the target size
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (bitmap == null) {
            throw new IOException("not an image: " + file);
        }

        Matrix matrix = new Matrix();
        switch (new ExifInterface(file.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.postRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.postRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.postRotate(270);
                break;
            default:
                break;
        }
        Bitmap upright = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        int w = upright.getWidth();
        int h = upright.getHeight();
        if (crop) {
            // the largest middle part with the target's shape
            float targetRatio = (float) width / height;
            int cropW = Math.min(w, Math.round(h * targetRatio));
            int cropH = Math.min(h, Math.round(w / targetRatio));
            Bitmap middle = Bitmap.createBitmap(upright, (w - cropW) / 2, (h - cropH) / 2, cropW, cropH);
            return Bitmap.createScaledBitmap(middle, width, height, true);
        }
        float scale = Math.min(1f, Math.min((float) width / w, (float) height / h));
        if (scale == 1f) {
            return upright;
        }
        return Bitmap.createScaledBitmap(upright, Math.round(w * scale), Math.round(h * scale), true);
    }
}
