/*
 * Stand-in for the JNI part of OpenCV's org.opencv.android.Utils, whose phone library cannot load
 * off a phone: a Robolectric shadow (robolectric.properties names it) that does the same pixel
 * copies in Java. Bitmaps hold ARGB ints; Mats are 8-bit with 1 (grey), 3 (RGB) or 4 (RGBA)
 * channels, and bitmapToMat always gives RGBA. Alpha is copied as it is: the frames here are
 * opaque, so premultiplying changes nothing.
 */
package device;

import android.graphics.Bitmap;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Utils.class)
public class ShadowUtils {

    @Implementation
    protected static void bitmapToMat(Bitmap bmp, Mat mat, boolean unPremultiplyAlpha) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int[] argb = new int[width * height];
        bmp.getPixels(argb, 0, width, 0, 0, width, height);
        byte[] rgba = new byte[argb.length * 4];
        for (int i = 0; i < argb.length; i++) {
            rgba[4 * i] = (byte) (argb[i] >> 16);
            rgba[4 * i + 1] = (byte) (argb[i] >> 8);
            rgba[4 * i + 2] = (byte) argb[i];
            rgba[4 * i + 3] = (byte) (argb[i] >>> 24);
        }
        mat.create(height, width, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }

    @Implementation
    protected static void matToBitmap(Mat mat, Bitmap bmp, boolean premultiplyAlpha) {
        int channels = mat.channels();
        Mat continuous = mat.isContinuous() ? mat : mat.clone();
        byte[] data = new byte[(int) mat.total() * channels];
        continuous.get(0, 0, data);
        int[] argb = new int[(int) mat.total()];
        for (int i = 0; i < argb.length; i++) {
            int r = data[i * channels] & 0xFF;
            int g = channels >= 3 ? data[i * channels + 1] & 0xFF : r;
            int b = channels >= 3 ? data[i * channels + 2] & 0xFF : r;
            int a = channels == 4 ? data[i * channels + 3] & 0xFF : 0xFF;
            argb[i] = a << 24 | r << 16 | g << 8 | b;
        }
        bmp.setPixels(argb, 0, mat.cols(), 0, 0, mat.cols(), mat.rows());
    }
}
