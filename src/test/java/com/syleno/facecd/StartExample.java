/*
 * The start example: plays the uni-app host's part under Robolectric and no more. It grants (or,
 * with -Dgrant=false, withholds) the camera permission, starts the comparison server stand-in on
 * this machine (not with -Dserver=false), calls facecdModule's JS method with the options given on the command line, runs
 * the activity that the module started, feeds it camera frames made from image files, hands the
 * activity's result back to onActivityResult, and prints each tip and the JSON that the callback
 * received. The tests drive the same host through its methods. Command: see the README.
 */
package com.syleno.facecd;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.syleno.facecd.util.HttpUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import device.CameraFeed;
import io.dcloud.feature.uniapp.UniSDKInstance;
import server.CompareServer;

@RunWith(RobolectricTestRunner.class)
public class StartExample {
    /** Each text that face_check_tip showed, in order. */
    final List<String> tips = new ArrayList<>();
    /** What the JS callback received. */
    final List<Object> answers = new ArrayList<>();
    CompareServer server;
    facecdModule module;
    ActivityController<OpencvCamera> camera;

    @Test
    public void start() throws Exception {
        JSONObject options = new JSONObject();
        options.put("headimg", dataUrl(System.getProperty("headimg")));
        for (String key : new String[]{"cameraindex", "retries", "mode", "definition", "livethreshold"}) {
            if (System.getProperty(key) != null) {
                options.put(key, Double.valueOf(System.getProperty(key)));
            }
        }
        if (!"false".equals(System.getProperty("server"))) {
            startServer();
        }
        start(options, !"false".equals(System.getProperty("grant")));
        for (String frame : System.getProperty("frames", "").split(",")) {
            if (!frame.isEmpty() && !camera.get().isFinishing()) {
                feed(frame);
                idle(3);
            }
        }
        tips.forEach(tip -> System.out.println("tip: " + tip));
        System.out.println("callback: " + (answers.isEmpty() ? "(none)" : answers.get(0)));
    }

    /** An image file as a data URL, as the host's page would give it. */
    static String dataUrl(String imageFile) throws IOException {
        return "data:image/png;base64," + Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get(imageFile)));
    }

    void startServer() throws IOException {
        server = new CompareServer(System.getProperty("facecd.compare.url", HttpUtil.DEFAULT_COMPARE_URL));
    }

    @After
    public void stop() {
        if (camera != null) {
            camera.pause().stop().destroy();
        }
        if (server != null) {
            server.stop();
        }
    }

    /** Calls the JS method from a host activity and starts the activity that it asked for. */
    OpencvCamera start(JSONObject options, boolean grant) {
        CameraFeed.install();
        Application application = RuntimeEnvironment.getApplication();
        if (grant) {
            shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
        } else {
            shadowOf(application).denyPermissions(Manifest.permission.CAMERA);
        }
        Activity host = Robolectric.setupActivity(Activity.class);
        module = new facecdModule();
        module.mUniSDKInstance = new UniSDKInstance(host);
        module.startFaceCheck(options, answers::add);
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        camera = Robolectric.buildActivity(OpencvCamera.class, intent).create();
        TextView tip = camera.get().findViewById(R.id.face_check_tip);
        tip.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                tips.add(s.toString());
            }
        });
        camera.start().resume().visible();
        CameraFeed.surfaceReady(camera.get().cameraBridgeViewBase);
        idle(0);
        return camera.get();
    }

    /** One camera frame; waits for the comparison that it may start, then runs the main thread. */
    void feed(String imageFile) throws InterruptedException {
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        CameraFeed.feed(camera.get().cameraBridgeViewBase, imageFile);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread)) {
                thread.join(30000);
            }
        }
        idle(0);
    }

    /** Lets the main thread run the given seconds, then hands a result to the module as the host does. */
    void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        ShadowActivity activity = shadowOf(camera.get());
        if (camera.get().isFinishing() && answers.isEmpty() && activity.getResultIntent() != null) {
            module.onActivityResult(facecdModule.REQUEST_CODE, activity.getResultCode(), activity.getResultIntent());
        }
    }
}
