/*
 * The uni-app module that the host calls: its JS method hands the options to OpencvCamera through
 * the static ParamString and starts the activity for a result; onActivityResult passes the
 * activity's "respond" JSON on to the JS callback.
 */
package com.syleno.facecd;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class facecdModule extends UniModule {
    /** Request code of the activity start, and the result code that OpencvCamera returns. */
    public static final int REQUEST_CODE = 1000;

    private UniJSCallback callback;

    /**
     * @param options headimg (required), cameraindex, retries, mode, definition, livethreshold
     */
    @UniJSMethod(uiThread = true)
    public void startFaceCheck(JSONObject options, UniJSCallback callback) {
        this.callback = callback;
        OpencvCamera.ParamString = options.toJSONString();
        Activity activity = (Activity) mUniSDKInstance.getContext();
        activity.startActivityForResult(new Intent(activity, OpencvCamera.class), REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE && data != null && data.hasExtra("respond") && callback != null) {
            callback.invoke(JSON.parseObject(data.getStringExtra("respond")));
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
