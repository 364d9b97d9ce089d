package com.syleno.facecd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.alibaba.fastjson.JSONObject;

import org.junit.After;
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
}
