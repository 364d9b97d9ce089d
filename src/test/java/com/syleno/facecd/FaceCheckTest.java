package com.syleno.facecd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.UnaryOperator;

import org.junit.After;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FaceCheckTest {
    static final String FACES = "target/test-faces/";
    static final String ASTRONAUT = FACES + "astronaut.png";
    /**
     * JUnit makes a new instance per test, so tips and answers start empty in every test.
     */
    final StartExample host = new StartExample();

    @After
    public void stop() {
        host.stop();
    }

    /**
     * Only headimg is set; each other key keeps whatever default the activity applies when it is
     * absent.
     */
    static JSONObject options(String headimg) throws Exception {
        JSONObject options = new JSONObject();
        options.put("headimg", StartExample.dataUrl(headimg));
        return options;
    }

    /**
     * Throws IndexOutOfBoundsException when the callback never ran, which fails the calling test.
     */
    JSONObject answer() {
        return (JSONObject) host.answers.get(0);
    }

    @Test
    public void sameFaceEndsWithCode200() throws Exception {
        host.startServer();
        OpencvCamera activity = host.start(options(ASTRONAUT), true);
        host.feed(ASTRONAUT);
        // The activity's result code is the module's REQUEST_CODE, not RESULT_OK.
        assertEquals(facecdModule.REQUEST_CODE, shadowOf(activity).getResultCode());
        assertEquals(200, answer().getIntValue("code"));
        assertEquals("人证核验成功", answer().getString("msg"));
        assertTrue(answer().getString("camearface").startsWith("data:image/jpg;base64,"));
        // The reference face is cut out of the PNG headimg as a JPEG.
        assertTrue(answer().getString("idcardface").startsWith("data:image/jpg;base64,/9j/"));
    }

    /** The astronaut photo changed by the given edit, as a temporary image file. */
    static String edited(UnaryOperator<Mat> edit) throws Exception {
        File file = File.createTempFile("face", ".png");
        file.deleteOnExit();
        // imread gives BGR, and imwrite takes the Mat that the edit returns, which may be a new
        // one.
        Imgcodecs.imwrite(file.getPath(), edit.apply(Imgcodecs.imread(ASTRONAUT)));
        return file.getPath();
    }

    @Test
    public void lightingAndSharpnessStopTheComparison() throws Exception {
        host.startServer();
        JSONObject options = options(ASTRONAUT);
        // Nothing here is meant to fail on liveness, so the three frames can only be stopped by
        // lighting and sharpness.
        options.put("livethreshold", 0);
        host.start(options, true);
        // Each channel becomes 0.6*v+150: 0 maps to 150 and 100 to 210, so the frame is bright.
        // The next edit scales by 0.3, so 255 falls to about 76.
        String bright = edited(m -> { m.convertTo(m, -1, 0.6, 150); return m; });
        String dark = edited(m -> { m.convertTo(m, -1, 0.3, 0); return m; });
        // With sigma 0, OpenCV derives the blur's sigma from the 15 by 15 kernel.
        String blurred = edited(m -> { Imgproc.GaussianBlur(m, m, new Size(15, 15), 0); return m; });
        for (String frame : new String[]{bright, dark, blurred}) {
            host.feed(frame);
            host.idle(1);
        }
        assertTrue(host.tips.contains("光线过强,请避免强光"));
        assertTrue(host.tips.contains("光线过暗,请到确保光线充足"));
        assertTrue(host.tips.contains("清晰度不足,请对焦相机取景框"));
        assertTrue(host.answers.isEmpty());
    }

    @Test
    public void anotherFaceIsRetriedThenEndsWithCode201() throws Exception {
        host.startServer();
        JSONObject options = options(FACES + "camera.png");
        // One retry: the first mismatch is tried again, and the second one ends the check.
        options.put("retries", 1);
        host.start(options, true);
        host.feed(ASTRONAUT);
        assertEquals("人证核验失败,将在3秒后重试!", host.tips.get(host.tips.size() - 1));
        // Three seconds pass, the wait that the tip announced, so the next frame is compared
        // again.
        host.idle(3);
        host.feed(ASTRONAUT);
        assertEquals(201, answer().getIntValue("code"));
        assertEquals("人证核验失败", answer().getString("msg"));
        assertTrue(answer().getDoubleValue("legibility") > 0);
        // No face is found in the grey reference photo, so the whole photo stands for it.
        assertEquals("data:image/jpg;base64," + options.getString("headimg").split(",")[1], answer().getString("idcardface"));
    }

    @Test
    public void serverDownIsRetriedWithoutUsingRetries() throws Exception {
        // No server is started, so the first comparison's connection fails.
        JSONObject options = options(ASTRONAUT);
        options.put("retries", 0);
        host.start(options, true);
        host.feed(ASTRONAUT);
        assertEquals("人证核验失败,将在3秒后重试!", host.tips.get(host.tips.size() - 1));
        assertTrue(host.answers.isEmpty());
        host.startServer();
        host.idle(3);
        // The earlier failure did not use up the zero retries, so this frame still ends with code
        // 200.
        host.feed(ASTRONAUT);
        assertEquals(200, answer().getIntValue("code"));
    }

    @Test
    public void errorCodeFromTheServerIsRetriedWithoutUsingRetries() throws Exception {
        host.startServer();
        // An empty file, so headimg holds no decodable image.
        File notAnImage = File.createTempFile("headimg", ".jpg");
        notAnImage.deleteOnExit();
        JSONObject options = options(notAnImage.getPath());
        options.put("mode", 0);
        options.put("retries", 0);
        host.start(options, true);
        host.feed(ASTRONAUT);
        assertEquals("人证核验失败,将在3秒后重试!", host.tips.get(host.tips.size() - 1));
        assertTrue(host.answers.isEmpty());
    }

    @Test
    public void noFaceReArmsThePromptsAndTwoFacesAreRefused() throws Exception {
        JSONObject options = options(ASTRONAUT);
        // LivenessScorer's scores lie in [0, 1], so a threshold of 2 can never be met.
        options.put("livethreshold", 2);
        host.start(options, true);
        host.feed(ASTRONAUT);
        assertEquals("活体检测失败", host.tips.get(host.tips.size() - 1));
        // A uniform grey frame has no face in it. The astronaut frame after it must show the
        // centring prompt a second time.
        host.feed(edited(m -> { m.setTo(new Scalar(128, 128, 128)); return m; }));
        host.feed(ASTRONAUT);
        assertEquals(2, Collections.frequency(host.tips, "请将人脸放置于屏幕中央保持不动"));
        host.feed(edited(m -> {
            // Two copies of the head side by side, 500 by 300 pixels.
            Mat head = m.submat(new Rect(100, 0, 250, 300));
            Mat two = new Mat();
            Core.hconcat(Arrays.asList(head, head), two);
            return two;
        }));
        assertEquals("多人脸,请确保画面中只有一个人", host.tips.get(host.tips.size() - 1));
        assertFalse(host.tips.contains("活体检测成功"));
    }

    @Test
    public void deniedCameraAsksAgainOrCloses() throws Exception {
        OpencvCamera activity = host.start(options(ASTRONAUT), false);
        // The camera permission was withheld, so the activity asks for it.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        String[] camera = {Manifest.permission.CAMERA};
        int[] denied = {PackageManager.PERMISSION_DENIED};
        activity.onRequestPermissionsResult(1, camera, denied);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("不开启相机权限,无法完成人证核验", shadowOf(dialog).getTitle().toString());
        // The request object is compared by identity, to show that a new request was made after
        // the positive button.
        Object asked = shadowOf(activity).getLastRequestedPermission();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle(0);
        assertFalse(asked == shadowOf(activity).getLastRequestedPermission());
        activity.onRequestPermissionsResult(1, camera, denied);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // idle(0) runs the finish posted by the negative button.
        host.idle(0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void buttonsSwitchTheCameraAndClose() throws Exception {
        OpencvCamera activity = host.start(options(ASTRONAUT), true);
        // In OpenCV's CameraBridgeViewBase, 98 is CAMERA_ID_FRONT and 99 is CAMERA_ID_BACK.
        assertEquals(98, (int) ReflectionHelpers.getField(activity.cameraBridgeViewBase, "mCameraIndex"));
        activity.findViewById(R.id.switch_camear).performClick();
        assertEquals(99, (int) ReflectionHelpers.getField(activity.cameraBridgeViewBase, "mCameraIndex"));
        activity.findViewById(R.id.onBack).performClick();
        assertTrue(activity.isFinishing());
    }
}
