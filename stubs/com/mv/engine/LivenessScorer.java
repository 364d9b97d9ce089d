/*
 * Stand-in for the face engine's liveness model (not served). The score comes from the face's own
 * pixels: s is the share of pixels in the middle of the face box whose colour lies in the usual
 * skin range (YCbCr: 133 <= Cr <= 173, 77 <= Cb <= 127), and the score is 1 - (1 - s)^2. A
 * colour face in daylight scores about 0.95 or more; a black-and-white photo, or a face under
 * strongly coloured light, scores near 0.
 */
package com.mv.engine;

import android.graphics.Bitmap;

public class LivenessScorer {

    public float score(Bitmap bitmap, int left, int top, int right, int bottom) {
        // The middle half of the box holds skin, eyes and mouth, and little hair or background.
        int w = right - left;
        int h = bottom - top;
        int x0 = Math.max(0, left + w / 4);
        int y0 = Math.max(0, top + h / 4);
        int x1 = Math.min(bitmap.getWidth(), right - w / 4);
        int y1 = Math.min(bitmap.getHeight(), bottom - h / 4);
        if (x1 <= x0 || y1 <= y0) {
            return 0F;
        }
        int[] pixels = new int[(x1 - x0) * (y1 - y0)];
        bitmap.getPixels(pixels, 0, x1 - x0, x0, y0, x1 - x0, y1 - y0);
        int skin = 0;
        for (int pixel : pixels) {
            int r = (pixel >> 16) & 0xFF;
            int g = (pixel >> 8) & 0xFF;
            int b = pixel & 0xFF;
            double cr = 128 + 0.5 * r - 0.4187 * g - 0.0813 * b;
            double cb = 128 - 0.1687 * r - 0.3313 * g + 0.5 * b;
            if (cr >= 133 && cr <= 173 && cb >= 77 && cb <= 127) {
                skin++;
            }
        }
        double share = (double) skin / pixels.length;
        return (float) (1 - (1 - share) * (1 - share));
    }
}
