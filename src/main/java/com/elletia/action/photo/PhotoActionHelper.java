package com.elletia.action.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Files for photos: a new file for the camera to write into, and scaled-down copies of pictures
 * for upload and display.
 */
public class PhotoActionHelper {

    private static final int JPEG_QUALITY = 85;

    /**
     * Creates an empty JPEG file in the shared Pictures folder, under the app's name, for the
     * camera app to write the photo into (the caller holds WRITE_EXTERNAL_STORAGE).
     */
    public static File setUpPhotoFile(Context context) throws IOException {
        File albumDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
        if (!albumDir.isDirectory() && !albumDir.mkdirs()) {
            throw new IOException("cannot create " + albumDir);
        }
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return File.createTempFile("IMG_" + timeStamp + "_", ".jpg", albumDir);
    }

    /**
     * Writes a JPEG copy of the picture scaled to fit within maxWidth x maxHeight (never scaled
     * up) into the app's files, and returns the copy's path. The same picture and size always give
     * the same copy. Null when the picture cannot be read or written.
     */
    public static String resizeBitmap(Context context, String path, float maxWidth, float maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) return null;
        float scale = Math.min(1f, Math.min(maxWidth / options.outWidth, maxHeight / options.outHeight));
        // Decode at the largest power-of-two reduction that still leaves the target size, then
        // scale the rest of the way.
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (options.inSampleSize * 2 * scale <= 1f) {
            options.inSampleSize *= 2;
        }
        Bitmap decoded = BitmapFactory.decodeFile(path, options);
        if (decoded == null) return null;
        Bitmap resized = Bitmap.createScaledBitmap(decoded,
                Math.max(1, Math.round(options.outWidth * scale)), Math.max(1, Math.round(options.outHeight * scale)), true);

        File dir = new File(context.getFilesDir(), "resized");
        File out = new File(dir, Math.round(maxWidth) + "x" + Math.round(maxHeight) + "_"
                + Integer.toHexString(new File(path).getAbsolutePath().hashCode()) + ".jpg");
        if (!dir.isDirectory() && !dir.mkdirs()) return null;
        try (FileOutputStream stream = new FileOutputStream(out)) {
            resized.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, stream);
        } catch (IOException e) {
            return null;
        }
        return out.getAbsolutePath();
    }
}
