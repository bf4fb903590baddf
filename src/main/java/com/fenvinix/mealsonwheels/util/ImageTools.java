package com.fenvinix.mealsonwheels.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Environment;

import com.fenvinix.mealsonwheels.viewcontroller.CameraActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ImageTools {

    /**
     * Returns a mutable copy by spilling the pixels to a file on external storage, recycling the
     * input, and reading them back into a fresh bitmap. This keeps only one copy in memory at a
     * time. Callers must not use the input bitmap afterwards. Exceptions are printed, and whatever
     * imgIn refers to at that point is returned.
     */
    public static Bitmap convertToMutable(Bitmap imgIn) {
        try {
            //this is the file going to use temporally to save the bytes.
            // This file will not be a image, it will store the raw image data.
            File file = new File(Environment.getExternalStorageDirectory() + File.separator + "temp.tmp");

            //Open an RandomAccessFile
            //Make sure you have added uses-permission
            // android:name="android.permission.WRITE_EXTERNAL_STORAGE"
            //into AndroidManifest.xml file
            RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");

            // get the width and height of the source bitmap.
            int width = imgIn.getWidth();
            int height = imgIn.getHeight();
            // The config is kept so the new bitmap has the same byte layout as the mapped data.
            Bitmap.Config type = imgIn.getConfig();

            //Copy the byte to the file
            FileChannel channel = randomAccessFile.getChannel();
            // The mapping is exactly the pixel buffer size. For example, 100x50 ARGB_8888 has 400
            // row bytes × 50 rows, which is 20000 bytes.
            MappedByteBuffer map = channel.map(FileChannel.MapMode.READ_WRITE, 0, imgIn.getRowBytes()*height);
            imgIn.copyPixelsToBuffer(map);
            //recycle the source bitmap, this will be no longer used.
            imgIn.recycle();
            System.gc();// try to force the bytes from the imgIn to be released

            //Create a new bitmap to load the bitmap again. Probably the memory will be available.
            imgIn = Bitmap.createBitmap(width, height, type);
            ((Buffer) map).position(0);
            //load it back from temporary
            imgIn.copyPixelsFromBuffer(map);
            //close the temporary file and channel , then delete that also
            channel.close();
            randomAccessFile.close();

            // delete the temporary file
            file.delete();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return imgIn;

    }

    /**
     * The long side is targeted at scaleSize with the aspect ratio kept. For example, 4000x3000 at
     * 1000 gives a short side of 750. Square images take the portrait branch, and a null bitmap
     * returns null.
     */
    public static Bitmap scaleAndResize(Bitmap bitmap, int scaleSize, int orientation) {
        Bitmap image = null;
        if (bitmap != null) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            float longSide;
            float shortSide;

            if (width > height) {
                longSide = width;
                shortSide = height;
            } else {
                longSide = height;
                shortSide = width;
            }

            float newShortSide = (float) scaleSize / longSide * shortSide;
            float widthRatio;
            float heightRatio;

            Matrix matrix = new Matrix();

            if (width > height) {
                //scale smallest side
                widthRatio = (float) scaleSize / width;
                heightRatio = newShortSide / height;
                matrix.postScale(widthRatio, heightRatio);

                // Orientation codes 0, 1 and any unknown value rotate 90 degrees, 2 rotates 180, 3
                // rotates 270, and 4 applies no rotation.
                switch (orientation) {
                    case 0:
                    case CameraActivity.PORTRAIT:
                        matrix.postRotate(90); // rotate the Bitmap 90 degrees clockwise
                        break;
                    case CameraActivity.LANDSCAPE_LEFT:
                        matrix.postRotate(180); // rotate the Bitmap 180 degrees clockwise
                        break;
                    case CameraActivity.UPSIDE_DOWN:
                        matrix.postRotate(270); // rotate the Bitmap 270 degrees clockwise
                        break;
                    case CameraActivity.LANDSCAPE_RIGHT:
                        // keep the scaled matrix without rotation
                        break;
                    default:
                        matrix.postRotate(90);
                        break;
                }
            } else {
                //scale largest side
                widthRatio = newShortSide / width;
                heightRatio = (float) scaleSize / height;
                matrix.postScale(widthRatio, heightRatio);
            }
            image = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        }

        return image;
    }


    /**
     * Draws the time in the lower-left corner of an ARGB_8888 copy and leaves the source
     * untouched. A null bitmap returns null. The date uses the default locale and time zone.
     */
    public static Bitmap addTimestamp(Bitmap bm, Date timestamp) {

        Bitmap image = null;
        if (bm != null) {
            String dateTime = new SimpleDateFormat("MM/dd/yyyy hh:mm a z").format(timestamp);

            image = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(image);

            Paint outlinePaint = new Paint();
            outlinePaint.setColor(Color.BLACK);
            outlinePaint.setTextSize(32);
            outlinePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
            outlinePaint.setStyle(Paint.Style.STROKE);
            outlinePaint.setStrokeWidth(4);

            Paint textPaint = new Paint();
            textPaint.setColor(Color.WHITE);
            textPaint.setTextSize(32);
            textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

            canvas.drawBitmap(bm, 0, 0, null);
            // The baseline sits 20 px above the bottom edge. Black stroked text is drawn one pixel
            // up-left of the white fill, so it reads as an outline on any background.
            int lineY = bm.getHeight() - 20;
            canvas.drawPoint(20, lineY, outlinePaint);
            canvas.drawText(dateTime, 23, lineY + 3, outlinePaint);
            canvas.drawText(dateTime, 24, lineY + 4, textPaint);

        }

        return image;
    }

    /**
     * Two passes: the first reads only the dimensions, and the second decodes with the computed
     * subsampling.
     */
    public static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    public static Bitmap decodeSampledBitmap(byte[] data, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /**
     * Returns the rounded ratio of the shorter side, or 1 when the image already fits. For
     * example, 4000x3000 into 1000x1000 gives a height ratio of 3 and a width ratio of 4. The
     * image is landscape, so the result is 3. The decoder rounds it down to a power of two, so 3
     * acts as 2.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);

            // Use the ratio of the shorter side as inSampleSize value
            if (width > height) {
                inSampleSize = heightRatio;
            } else {
                inSampleSize = widthRatio;
            }
        }

        int power2 = 1;
        while (inSampleSize > power2) {
            power2 *= 2;
        }

        if (power2 > 1) power2 /= 2;

        return inSampleSize;
    }

    /**
     * Raises the ratio by 0.5 until both sides fit, dividing by the current ratio on each pass, so
     * the divisions compound. For example, x=300 and maxX=100 go 300→300→200→100 and return 2.5.
     */
    public static float getScaleRatio(float x, float y, float maxX, float maxY) {
        float scaleRatio = 1.0f;

        while (x > maxX || y > maxY) {
            y = y / scaleRatio;
            x = x / scaleRatio;
            scaleRatio += 0.5;
        }

        return scaleRatio;

    }
}
