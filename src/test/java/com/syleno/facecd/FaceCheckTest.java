package com.syleno.facecd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.function.UnaryOperator;

import org.junit.After;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FaceCheckTest {
    static final String FACES = "target/test-faces/";
    static final String ASTRONAUT = FACES + "astronaut.png";
    final StartExample host = new StartExample();

    @After
    public void stop() {
        host.stop();
    }

    static JSONObject options(String headimg) throws Exception {
        JSONObject options = new JSONObject();
        options.put("headimg", StartExample.dataUrl(headimg));
        return options;
    }

    JSONObject answer() {
        return (JSONObject) host.answers.get(0);
    }

    @Test
    public void sameFaceEndsWithCode200() throws Exception {
        host.startServer();
        OpencvCamera activity = host.start(options(ASTRONAUT), true);
        host.feed(ASTRONAUT);
        assertEquals(facecdModule.REQUEST_CODE, shadowOf(activity).getResultCode());
        assertEquals(200, answer().getIntValue("code"));
        assertEquals("人证核验成功", answer().getString("msg"));
        assertTrue(answer().getString("camearface").startsWith("data:image/jpg;base64,"));
        assertTrue(answer().containsKey("idcardface"));
    }

    /** The astronaut photo changed by the given edit, as a temporary image file. */
    static String edited(UnaryOperator<Mat> edit) throws Exception {
        File file = File.createTempFile("face", ".png");
        file.deleteOnExit();
        Imgcodecs.imwrite(file.getPath(), edit.apply(Imgcodecs.imread(ASTRONAUT)));
        return file.getPath();
    }

    @Test
    public void lightingAndSharpnessStopTheComparison() throws Exception {
        host.startServer();
        JSONObject options = options(ASTRONAUT);
        options.put("livethreshold", 0);
        host.start(options, true);
        String bright = edited(m -> { m.convertTo(m, -1, 0.6, 150); return m; });
        String dark = edited(m -> { m.convertTo(m, -1, 0.3, 0); return m; });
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
}
