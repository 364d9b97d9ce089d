/*
 * Stand-in for the phone's camera (a device, not rebuilt). It gives Robolectric's shadow camera a
 * back camera (index 0) and a front one (index 1), tells the camera view that its surface exists,
 * and feeds the real view frames made from image files, through the view's own preview callback
 * as the camera driver would: each photo is turned the way the sensor would see it, fitted into
 * the preview's size and converted to the preview's YUV format.
 */
package device;

import android.graphics.ImageFormat;
import android.hardware.Camera;

import org.opencv.android.CameraBridgeViewBase;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

public final class CameraFeed {
    private CameraFeed() {
    }

    /** Call before the activity starts. */
    public static void install() {
        ShadowCamera.clearCameraInfo();
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            ShadowCamera.addCameraInfo(id, info);
        }
    }

    /** The view's surface appears, as it does once the window is shown. */
    public static void surfaceReady(CameraBridgeViewBase view) {
        view.surfaceChanged(view.getHolder(), 0, view.getWidth(), view.getHeight());
    }

    /** The camera that the view has open, or null. */
    public static Camera openCamera(CameraBridgeViewBase view) {
        return ReflectionHelpers.getField(view, "mCamera");
    }

    /**
     * Sends one frame made from the image file to the open camera and waits until the view's
     * camera thread has handed it to the listener.
     */
    public static void feed(CameraBridgeViewBase view, String imageFile) throws InterruptedException {
        Camera camera = openCamera(view);
        if (camera == null) {
            throw new IllegalStateException("the camera view has no open camera");
        }
        Mat photo = Imgcodecs.imread(imageFile, Imgcodecs.IMREAD_COLOR);
        if (photo.empty()) {
            throw new IllegalArgumentException("cannot read image " + imageFile);
        }
        // The activity turns back-camera frames clockwise and front-camera frames the other way.
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(ShadowCamera.getLastOpenedCameraId(), info);
        Core.rotate(photo, photo, info.facing == Camera.CameraInfo.CAMERA_FACING_BACK
                ? Core.ROTATE_90_COUNTERCLOCKWISE : Core.ROTATE_90_CLOCKWISE);
        Camera.Size size = camera.getParameters().getPreviewSize();
        final int WIDTH = size.width;
        final int HEIGHT = size.height;
        double scale = Math.min((double) WIDTH / photo.cols(), (double) HEIGHT / photo.rows());
        Mat fitted = new Mat();
        Imgproc.resize(photo, fitted, new Size(Math.round(photo.cols() * scale), Math.round(photo.rows() * scale)));
        Mat frame = Mat.zeros(HEIGHT, WIDTH, CvType.CV_8UC3);
        fitted.copyTo(frame.submat(new Rect((WIDTH - fitted.cols()) / 2, (HEIGHT - fitted.rows()) / 2,
                fitted.cols(), fitted.rows())));
        Mat yv12 = new Mat();
        Imgproc.cvtColor(frame, yv12, Imgproc.COLOR_BGR2YUV_YV12);
        byte[] data = new byte[WIDTH * HEIGHT * 3 / 2];
        yv12.get(0, 0, data);
        if (camera.getParameters().getPreviewFormat() == ImageFormat.NV21) {
            // YV12 keeps the V plane, then the U plane; NV21 interleaves them as V, U pairs.
            byte[] nv21 = data.clone();
            int luma = WIDTH * HEIGHT;
            int quarter = luma / 4;
            for (int i = 0; i < quarter; i++) {
                nv21[luma + 2 * i] = data[luma + i];
                nv21[luma + 2 * i + 1] = data[luma + quarter + i];
            }
            data = nv21;
        }
        Shadows.shadowOf(camera).invokePreviewCallback(data);
        Thread worker = ReflectionHelpers.getField(view, "mThread");
        for (int quiet = 0; quiet < 3; ) {
            Thread.sleep(5);
            boolean ready = ReflectionHelpers.getField(view, "mCameraFrameReady");
            Thread.State state = worker == null ? Thread.State.TERMINATED : worker.getState();
            boolean idle = state == Thread.State.WAITING || state == Thread.State.TERMINATED;
            quiet = !ready && idle ? quiet + 1 : 0;
        }
    }
}
