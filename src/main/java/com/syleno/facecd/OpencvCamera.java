/*
 * Runs a camera-based identity check: each preview frame is rotated and passed to a face detector,
 * and a single face that meets the liveness threshold is cropped and sent to a remote comparison
 * against a reference ID face. The camera thread (onCameraFrame) and a background thread
 * (faceCheck) only post numbered messages to a main-thread Handler. That Handler updates the
 * on-screen tip, flips the gate flags that decide which stage the next frame may run, and finishes
 * the activity with a JSON result. The static ParamString must be set before the activity starts,
 * because onCreate reads all settings and the reference photo from it.
 */
package com.syleno.facecd;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mv.engine.FaceBox;
import com.syleno.facecd.util.EngineWrapper;
import com.syleno.facecd.util.HttpUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.CameraBridgeViewBase;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.CascadeClassifier;

public class OpencvCamera extends FragmentActivity implements CameraBridgeViewBase.CvCameraViewListener2 {
    CameraBridgeViewBase cameraBridgeViewBase;
    Mat mRgba;
    /**
     * Rotated copy of the current frame; detection and face cropping both read this buffer, while
     * the unrotated mRgba is what is displayed.
     */
    Mat mRgbaRotated;
    CascadeClassifier classifier;
    private static final String TAG = "OpencvCameraActivity";
    /**
     * JSON settings read once in onCreate; "headimg" is required, and the other keys fall back to
     * the field defaults below.
     */
    public static String ParamString;
    private final String[] permissions = {Manifest.permission.CAMERA};
    private static final int PERMISSIONS_READ_CAMERA = 1;
    /**
     * Holds CAMERA_ID_FRONT or CAMERA_ID_BACK, the index passed to setCameraIndex; onCameraFrame
     * picks the rotation from it and the switch button toggles it.
     */
    private int mCameraId;
    /**
     * Gate for the liveness and comparison stage: while false, frames still detect faces but skip
     * faceCheck. The Handler closes it on 4100 and reopens it on retry, on 8193 or when a crop
     * comes back empty.
     */
    private Boolean CutOutFlag = true;
    /**
     * Each CheckNNNN flag lets one stage post its message only while true; the Handler sets it
     * false on receipt (Check1005 is also closed by the comparison thread itself). Because the
     * flip happens on the main thread, frames handled before that can post the same message again.
     */
    private Boolean Check1001 = true;
    private Boolean Check1002 = true;
    private Boolean Check1003 = true;
    private Boolean Check1004 = true;
    private Boolean Check1005 = true;
    private Boolean Check1006 = true;
    /**
     * Decremented before each retry decision, so the default of 3 allows three retries: failures
     * leave 2, 1 and 0, and the fourth failure reaches -1 and ends the check.
     */
    private int retries = 3; // 失败自动重试 默认为3次
    private int mode = 1;// 区别种类 1为证件照 0为无证件照
    private  int mCameraIndex = 0; // 相机索引 默认为0

    private double definition = 100D; // 清晰度 默认100
    private float liveThreshold = 0.95F;// 真人阈值 默认0.95

    EngineWrapper engineWrapper;
    /**
     * Cropped camera face from the match that succeeded; it is put into the result only when mode
     * is not 0.
     */
    String CameraFaceBase64;
    /**
     * Reference face sent to the comparison; in mode 0 it is taken directly from headimg,
     * otherwise onCameraFrame rebuilds it from IdCardBase64 on every frame.
     */
    String IDPhoto;
    String IdCardBase64;
    /**
     * Sharpness of the last face checked (see clarity); it is copied into every failure result.
     */
    private double legibility= 0;    //人像清晰度

    private TextView faceCheckTip;

    /**
     * Checks only the current grant state and never prompts; openCamera does the prompting.
     */
    public static boolean getPermissionCamera(Activity context) {
        int hasCameraPermission = ContextCompat.checkSelfPermission(context,
                Manifest.permission.CAMERA);
        if (hasCameraPermission == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    /**
     * 调用HTTP 获取人脸特征比较
     * @param frame 摄影机人脸Mat
     * @param faceBox 检测到的人脸框
     */
    private  synchronized void faceCheck(Mat frame, FaceBox faceBox) {
        // The face box edges become the crop rectangle; the Rect spans from the top-left corner to
        // the bottom-right corner.
        Point topLeft = new Point(faceBox.getLeft(), faceBox.getTop());
        Point bottomRight = new Point(faceBox.getRight(), faceBox.getBottom());
        Rect rect = new Rect(topLeft, bottomRight);

            // The crop and the HTTP comparison run off the camera thread, so results come back
            // only as Handler messages. synchronized covers only starting the thread, not the
            // thread's work.
            new Thread(() -> {
                HttpUtil util = new HttpUtil();
                //截取rect区域的人脸并转为Base64
                    String faceRoiToBase64 = util.FaceRoiToBase64(frame, rect);
                    // An empty crop reopens CutOutFlag from this background thread, so a later
                    // frame can try again without any message being posted.
                    if (faceRoiToBase64.isEmpty()){
                         CutOutFlag = true;
                         return;
                    }
                    try {
                        // The grey face must be neither too bright nor too dark (12291, 12292) and
                        // at least as sharp as definition (12294); else no comparison starts.
                        Mat grayFace = new Mat();
                        Imgproc.cvtColor(frame.submat(rect), grayFace, Imgproc.COLOR_RGBA2GRAY);
                        int light = brightness(grayFace);
                        if (light != 1) {
                            handler.sendEmptyMessage(light == 2 ? 12291 : 12292);
                            return;
                        }
                        legibility = clarity(grayFace);
                        if (legibility < definition) {
                            handler.sendEmptyMessage(12294);
                            return;
                        }
                        // Check1005 lets one comparison run at a time: the first thread to find it
                        // open closes it under the lock, and the retry paths (4103 with retries
                        // left, and 16385) set it back after 3 seconds.
                        boolean compare;
                        synchronized (OpencvCamera.this) {
                            compare = Check1005;
                            Check1005 = false;
                        }
                        if (compare){
                            Message msg = new Message();
                            msg.what = 4101;
                            msg.obj = "开始人证核验,请稍候...";
                            handler.sendMessage(msg);
                            // The reply must be JSON with an integer "code". If "code" is missing,
                            // unboxing it for the == 200 test throws, which lands in the catch and
                            // posts 16385.
                            JSONObject jsonObject = JSONObject.parseObject(util.FaceCompare(IDPhoto, faceRoiToBase64));
                            // With code 200, data "1" is a match (4102) and anything else is a
                            // mismatch (4103). A code other than 200 is a comparison error (16385).
                            if (jsonObject.getInteger("code") == 200) {
                                //人证核验 一致 并且为首次执行
                                if (Objects.equals(jsonObject.getString("data"), "1")) {
                                    // Check1006 stops a second match from storing another face or
                                    // posting 4102 again after the first success.
                                    if (Check1006){
                                        CameraFaceBase64 = faceRoiToBase64;
                                        Message resultMsg = new Message();
                                        resultMsg.what = 4102;
                                        handler.sendMessage(resultMsg);

                                    }
                                }// 如果人脸不匹配 重新核验
                                else {
                                    Message resultMsg = new Message();
                                    resultMsg.what = 4103;
                                    handler.sendMessage(resultMsg);



                                }
                            } else {
                                handler.sendEmptyMessage(16385);
                            }
                        }
                    }catch (Exception e){
                        // Any failure in the crop, the request or the parsing is reported as
                        // 16385, which re-arms the comparison after 3 seconds without using up
                        // retries.
                        Message msg = new Message();
                        msg.what = 16385;
                        handler.sendMessage(msg);
                        e.getStackTrace();
                    }
            }).start();
    }



    //人脸亮度检测
    private static int brightness(Mat srcFace){
        // Classifies lighting by comparing how far the mean is from mid-grey (128) with the mean
        // absolute spread around that mean. It returns 2 for too bright, 3 for too dark and 1
        // otherwise. The input must be a single-channel image with values 0 to 255, because each
        // value is used as a histogram index.
        int bnum = 256;
        int[] histogram = new int[bnum];
        for (int i = 0; i < bnum; i++) {
            histogram[i] = 0;
        }
        float bmean = 0;
        for (int i = 0; i < srcFace.rows(); i++) {
            for (int j = 0; j < srcFace.cols(); j++) {
                double[] pixel = srcFace.get(i, j);
                // pixel is a fresh array from get, so shifting it by 128 only feeds the running
                // mean; the histogram below reads the pixel again, unshifted.
                pixel[0] = pixel[0] - 128;
                bmean += pixel[0];
                histogram[(int) srcFace.get(i, j)[0]]++;
            }
        }
        // Example with pixels 100, 100, 200, 200: the shifted sum is -28-28+72+72 = 88, so bmean =
        // 22.
        bmean /= (srcFace.rows() * srcFace.cols());
        float meanOffset = Math.abs(bmean);
        float spread = 0;
        for (int i = 0; i < bnum; i++) {
            // Sums |value - 128 - bmean| over the histogram. For the example above each term is
            // 50, giving 200, which divides to a spread of 50.
            spread += Math.abs(i - 128 - bmean) * histogram[i];
        }
        spread = Math.abs(spread / (srcFace.rows() * srcFace.cols()));
        // Example: 22 / 50 = 0.44, which is below 1, so the result is 1. A ratio of 1 or more
        // means the offset from mid-grey is at least as large as the spread, and the sign of bmean
        // then picks too bright or too dark.
        float ratio = meanOffset / spread;
        if (ratio >= 1.0) {
            if (bmean > 0) {
                return 2;//过亮
            } else {
                return 3;//过暗
            }
        }else {
            return 1;//无异常
        }
    }

    //人脸清晰度检测 返回拉普拉斯方差
    private static double clarity(Mat grayFace){
        // Sharpness is the variance of the Laplacian (second-derivative) response, computed in
        // 64-bit floats. Higher values mean more edges.
        Mat laplacian = new Mat();
        Imgproc.Laplacian(grayFace, laplacian, CvType.CV_64F);

        MatOfDouble mean = new MatOfDouble();
        MatOfDouble stdDev = new MatOfDouble();
        Core.meanStdDev(laplacian, mean, stdDev);

        // meanStdDev returns a standard deviation, so it is squared to get the variance; for
        // example, a deviation of 12 gives 144.
        double clarity = Math.pow(stdDev.get(0, 0)[0], 2);
        laplacian.release();
        return clarity;
    }

    //处理检测流程消息 更新提示并返回核验结果
    @SuppressLint("HandlerLeak")
    public final Handler handler = new Handler(Looper.getMainLooper()) {
        // Runs on the main looper, so it is the only place that touches faceCheckTip. Codes
        // 409x/410x mark stage progress, 1228x report frame problems, 8193 means no face was found
        // and 16385 means the comparison threw or did not answer code 200.
        @Override
        public void handleMessage(Message msg) {
            // Each progress code clears its own Check flag, so the same tip is not posted again on
            // later frames.
            if (msg.what == 4097){
                    Check1001 = false;
                    faceCheckTip.setTextColor(Color.parseColor("#FFFFFF"));
                    faceCheckTip.setText("请将人脸放置于屏幕中央保持不动");
            }else if (msg.what == 4098){
                    Check1002 = false;
                    faceCheckTip.setTextColor(Color.parseColor("#FFFFFF"));
                    faceCheckTip.setText("人脸检测成功");
            }else if (msg.what == 4099){
                    Check1003 = false;
                    faceCheckTip.setTextColor(Color.parseColor("#FFFFFF"));
                    faceCheckTip.setText("活体检测...");
            }else if (msg.what == 4100){
                    Check1004 = false;
                    // A passed liveness check also closes CutOutFlag, so later frames stop
                    // starting new comparisons while one is in flight.
                    CutOutFlag = false;
                    faceCheckTip.setTextColor(Color.parseColor("#FFFFFF"));
                    faceCheckTip.setText("活体检测成功");
            }else if (msg.what == 4101){
                    Check1005 = false;
                    faceCheckTip.setTextColor(Color.parseColor("#FFFFFF"));
                    faceCheckTip.setText("开始人证核验,请稍候...");
            }else if (msg.what == 4102){
                    Check1006 = false;
                    faceCheckTip.setTextColor(Color.parseColor("#FFFFFF"));
                    faceCheckTip.setText("人证核验成功");
                    // The result is returned as a JSON string in the "respond" extra, with
                    // facecdModule.REQUEST_CODE passed as the result code. Mode 0 returns only
                    // code and msg, and other modes add both face images.
                    final JSONObject objResult = new JSONObject();
                    if (mode == 0){
                        objResult.put("code",200);
                        objResult.put("msg","人证核验成功");
                    }else{
                        objResult.put("code",200);
                        objResult.put("msg","人证核验成功");
                        objResult.put("idcardface",IDPhoto);
                        objResult.put("camearface",CameraFaceBase64);
                    }
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("respond", JSONObject.toJSONString(objResult));
                    OpencvCamera.this.setResult(facecdModule.REQUEST_CODE, resultIntent);
                    finish();
            }else if (msg.what == 4103){
                    Log.i("retries", "retries: " + retries);
                    // The counter is decremented before it is tested, so retries reaching exactly
                    // 0 still gives one more attempt.
                    retries--;
                    // The delayed callback reopens only the comparison gates (CutOutFlag, 1005 and
                    // 1006). Detection and liveness prompts are not shown again.
                    if (retries >= 0) {
                        faceCheckTip.setTextColor(Color.parseColor("#FF0000"));
                        faceCheckTip.setText("人证核验失败,将在3秒后重试!");
                        //3秒后重新开始核验
                        new Handler(Looper.getMainLooper(), new Handler.Callback() {
                            @Override
                            public boolean handleMessage(@NonNull Message message) {
                                CutOutFlag = true;
                                Check1005 = true;
                                Check1006 = true;
                                return true;
                            }
                        }).sendEmptyMessageDelayed(0, 3000L);
                    } else {
                        faceCheckTip.setTextColor(Color.parseColor("#FF0000"));
                        faceCheckTip.setText("人证核验失败!");
                        // When retries are used up, the activity finishes with code 201 and the
                        // last legibility value; modes other than 0 also return the ID face.
                        final JSONObject res = new JSONObject();
                        //跳转方法 返回
                        if (mode == 0){
                            res.put("code",201);
                            res.put("msg","人证核验失败");
                            res.put("legibility",legibility);
                        }else {
                            res.put("code",201);
                            res.put("msg","人证核验失败");
                            res.put("idcardface", IDPhoto);
                            res.put("legibility",legibility);
                        }
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra("respond", JSONObject.toJSONString(res));
                        OpencvCamera.this.setResult(facecdModule.REQUEST_CODE, resultIntent);
                        finish();
                    }
            }else if (msg.what == 12289){
                // Resetting Check1003 lets the liveness-running tip show again on the next frame
                // that tries.
                Check1003 = true;
                faceCheckTip.setTextColor(Color.parseColor("#FF0033"));
                faceCheckTip.setText("活体检测失败");
            }else if (msg.what == 12290){
                faceCheckTip.setTextColor(Color.parseColor("#FF0033"));
                faceCheckTip.setText("多人脸,请确保画面中只有一个人");
                // The delayed callback does nothing and returns true, so the warning stays until
                // another message replaces the tip.
                new Handler(Looper.getMainLooper(), new Handler.Callback() {
                    @Override
                    public boolean handleMessage(@NonNull Message message) {

                        return true;
                    }
                }).sendEmptyMessageDelayed(0, 3000L);
            }else if (msg.what == 12291){
                faceCheckTip.setTextColor(Color.parseColor("#FF0033"));
                faceCheckTip.setText("光线过强,请避免强光");
                new Handler(Looper.getMainLooper(), new Handler.Callback() {
                    @Override
                    public boolean handleMessage(@NonNull Message message) {
                        // After one second, the detection, liveness and cut-out gates are reopened
                        // so the whole sequence can start over; the same reset follows each of the
                        // three lighting and focus messages below.
                        CutOutFlag = true;
                        Check1001 = true;
                        Check1002 = true;
                        Check1003 = true;
                        return true;
                    }
                }).sendEmptyMessageDelayed(0, 1000L);
            }else if (msg.what == 12292){
                faceCheckTip.setTextColor(Color.parseColor("#FF0033"));
                faceCheckTip.setText("光线过暗,请到确保光线充足");
                new Handler(Looper.getMainLooper(), new Handler.Callback() {
                    @Override
                    public boolean handleMessage(@NonNull Message message) {
                        CutOutFlag = true;
                        Check1001 = true;
                        Check1002 = true;
                        Check1003 = true;
                        return true;
                    }
                }).sendEmptyMessageDelayed(0, 1000L);
            }else if (msg.what == 12293){
                faceCheckTip.setTextColor(Color.parseColor("#FF0033"));
                faceCheckTip.setText("亮度检测失败");
                new Handler(Looper.getMainLooper(), new Handler.Callback() {
                    @Override
                    public boolean handleMessage(@NonNull Message message) {
                        CutOutFlag = true;
                        Check1001 = true;
                        Check1002 = true;
                        Check1003 = true;
                        return true;
                    }
                }).sendEmptyMessageDelayed(0, 1000L);
            }else if (msg.what == 12294){
                faceCheckTip.setTextColor(Color.parseColor("#FF0033"));
                faceCheckTip.setText("清晰度不足,请对焦相机取景框");
                new Handler(Looper.getMainLooper(), new Handler.Callback() {
                    @Override
                    public boolean handleMessage(@NonNull Message message) {
                        CutOutFlag = true;
                        Check1001 = true;
                        Check1002 = true;
                        Check1003 = true;
                        return true;
                    }
                }).sendEmptyMessageDelayed(0, 1000L);
            }else if (msg.what == 8193){
                // With no face in view, the first two prompts are re-armed only if they were
                // already shown, and the comparison gate is reopened, so a returning face restarts
                // the prompts.
                if (!Check1001){
                    Check1001 = true;
                    Check1002 = true;
                }
                if (!CutOutFlag) CutOutFlag = true;
            }else if (msg.what == 16385){
                // Same 3-second re-arm as a mismatch, but retries is not decremented, so
                // comparison errors never end the check.
                faceCheckTip.setTextColor(Color.parseColor("#FF0033"));
                faceCheckTip.setText("人证核验失败,将在3秒后重试!");
                //3秒后重新开始核验
                new Handler(Looper.getMainLooper(), new Handler.Callback() {
                    @Override
                    public boolean handleMessage(@NonNull Message message) {
                        CutOutFlag = true;
                        Check1005 = true;
                        Check1006 = true;
                        return true;
                    }
                }).sendEmptyMessageDelayed(0, 3000L);
            }
        }
    };


    //OpenCV加载完成回调 开启相机预览
    BaseLoaderCallback baseLoaderCallback= new BaseLoaderCallback(this) {
        // The view is enabled only on SUCCESS; any other status goes to the base class handling.
        @Override
        public void onManagerConnected(int status) {
            switch (status){
                case LoaderCallbackInterface.SUCCESS:{
                    Log.d(TAG, "onManagerConnected: Opencv loaded");
                    cameraBridgeViewBase.enableView();
                    break;
                }
                default:{
                    super.onManagerConnected(status);
                    break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Engine setup failures are only logged, so the activity continues even if init did not
        // succeed.
        engineWrapper = new EngineWrapper();
        engineWrapper.assetManager = getAssets();
        try {
            boolean ok = engineWrapper.init();
            Log.d(TAG, "onCreate: engine init status " + ok);
        } catch (JSONException | IOException e) {
            e.printStackTrace();
            Log.d(TAG, "onCreate: engine init Error" + e.getMessage());
        }
        // Every key except headimg is optional. Key names are matched exactly, for example
        // "livethreshold" in lowercase.
        JSONObject paramString = JSON.parseObject(OpencvCamera.ParamString);
        //解析 key:value
        if (paramString.containsKey("cameraindex"))
            mCameraIndex = paramString.getInteger("cameraindex");
        if (paramString.containsKey("retries"))
            retries = paramString.getInteger("retries");
        if (paramString.containsKey("mode"))
            mode = paramString.getInteger("mode");
        if (paramString.containsKey("definition"))
            definition = paramString.getDoubleValue("definition");
        if (paramString.containsKey("livethreshold"))
            liveThreshold = paramString.getFloatValue("livethreshold");
        // In mode 0, headimg is used as the comparison image as given. In other modes it must
        // contain a comma, and only the text after the first comma is kept as raw Base64 for
        // decoding.
        if (mode == 0) {
            IDPhoto = paramString.getString("headimg");
        } else {
            IdCardBase64 = paramString.getString("headimg").split(",")[1];
        }
        setContentView(R.layout.activity_opencv_camera);
        faceCheckTip = findViewById(R.id.face_check_tip);
        cameraBridgeViewBase = findViewById(R.id.camera_surface);
        getWindow().setStatusBarColor(Color.parseColor("#2960F7"));
        //调用openCamera方法 开启相机
        openCamera();
        //设置背景 透明度
        findViewById(R.id.switch_camear).getBackground().setAlpha(100);
        // The view must be disabled before the index changes and enabled again afterwards, so the
        // preview restarts on the other camera. The toggle also changes which rotation
        // onCameraFrame applies.
        findViewById(R.id.switch_camear).setOnClickListener( view -> {
            cameraBridgeViewBase.disableView();
            if (mCameraId == CameraBridgeViewBase.CAMERA_ID_FRONT) {
                mCameraId = CameraBridgeViewBase.CAMERA_ID_BACK;
                cameraBridgeViewBase.setCameraIndex(CameraBridgeViewBase.CAMERA_ID_BACK);
            } else {
                mCameraId = CameraBridgeViewBase.CAMERA_ID_FRONT;
                cameraBridgeViewBase.setCameraIndex(CameraBridgeViewBase.CAMERA_ID_FRONT);
            }
            cameraBridgeViewBase.enableView();
        });
        findViewById(R.id.onBack).setOnClickListener( view -> {
            finish();
        });
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSIONS_READ_CAMERA) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // getCameraViewList wraps the single view; each view must be told that permission
                // was granted before openCamera can enable it.
                List<? extends CameraBridgeViewBase> cameraViews = getCameraViewList(cameraBridgeViewBase);
                if (cameraViews == null) {
                    finish();
                    return;
                }
                for (CameraBridgeViewBase cameraBridgeViewBase : cameraViews) {
                    if (cameraBridgeViewBase != null) {
                        Log.d(TAG, "onRequestPermissionsResult: 相机预览开启成功");
                        //permission was granted
                        cameraBridgeViewBase.setCameraPermissionGranted();
                    }
                }
                // On a grant, the camera is opened again, because openCamera returned early when
                // permission was missing.
                openCamera();
            } else {
                //权限被拒绝 提示用户开启权限
                new  AlertDialog.Builder( this )
                        .setTitle("不开启相机权限,无法完成人证核验")
                        .setPositiveButton("立即开启", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //重新申请相机权限
                                ActivityCompat.requestPermissions(OpencvCamera.this, new String[]{Manifest.permission.CAMERA}, PERMISSIONS_READ_CAMERA);
                            }
                        })
                        .setNegativeButton("禁止", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //关闭相机预览并退出
                                if (cameraBridgeViewBase != null) {
                                    cameraBridgeViewBase.disableView();
                                }
                                finish();
                            }
                        })
                        .show();
                }
        }else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Protected so a subclass can supply more views. Here it always returns a list holding only
     * the given view.
     */
    protected List<? extends CameraBridgeViewBase> getCameraViewList(CameraBridgeViewBase cameraBridgeViewBase) {
        return Collections.singletonList(cameraBridgeViewBase);
    }

    private void openCamera() {
        // Without permission this only starts the request and returns; onRequestPermissionsResult
        // calls it again after a grant.
        if (!getPermissionCamera(this)) {
            ActivityCompat.requestPermissions(this, permissions, PERMISSIONS_READ_CAMERA);
            return;
        }

        // A cameraindex of 0 selects the front camera, and any other value the back camera.
        if (mCameraIndex == 0){
            mCameraId = CameraBridgeViewBase.CAMERA_ID_FRONT;
            cameraBridgeViewBase.setCameraIndex(CameraBridgeViewBase.CAMERA_ID_FRONT);
        } else {
            mCameraId = CameraBridgeViewBase.CAMERA_ID_BACK;
            cameraBridgeViewBase.setCameraIndex(CameraBridgeViewBase.CAMERA_ID_BACK);
        }
        cameraBridgeViewBase.setVisibility(View.VISIBLE);
        // The view starts only once told of the grant, also when it was granted before.
        cameraBridgeViewBase.setCameraPermissionGranted();
        cameraBridgeViewBase.setCvCameraViewListener(this);
        // Limiting preview frames to 640x480 keeps the work per frame down, since every frame is
        // converted to a Bitmap and run through detection.
        cameraBridgeViewBase.setMaxFrameSize(640, 480);
        if (cameraBridgeViewBase != null) {
            cameraBridgeViewBase.enableView();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // When the OpenCV libraries load directly, the callback is invoked by hand with SUCCESS,
        // but only once permission exists. Otherwise the asynchronous loader calls the same
        // callback later.
        if (OpenCVLoader.initDebug()){
            Log.d(TAG, "onResume: Opencv initialized");
            if (!getPermissionCamera(this)) {return;}
            baseLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
        }else {
            Log.d(TAG, "onResume: Opencv not initialized");
            OpenCVLoader.initAsync("3.4.2", this, baseLoaderCallback);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The preview is stopped on every pause, and onResume enables it again through the loader
        // callback.
        if (cameraBridgeViewBase != null){
            cameraBridgeViewBase.disableView();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (cameraBridgeViewBase != null){
            cameraBridgeViewBase.disableView();
        }
    }

    //相机预览启动时创建Mat
    @Override
    public void onCameraViewStarted(int width, int height) {
        // These initial buffers are sized from the view; mRgba is replaced by each frame's own Mat
        // in onCameraFrame.
        mRgba = new Mat(width, height, CvType.CV_8UC1);
        mRgbaRotated = new Mat(width, height, CvType.CV_8UC1);
    }

    @Override
    public void onCameraViewStopped() {
        // Releases the native memory of both buffers. mRgba at this point refers to the last
        // frame's Mat.
        mRgba.release();
        mRgbaRotated.release();
    }



    //相机帧回调 在这里进行人脸检测 返回的Mat会被渲染显示
    @Override
    public Mat onCameraFrame(CameraBridgeViewBase.CvCameraViewFrame inputFrame) {
        // Runs on the camera thread, so everything here communicates with the UI only through
        // handler messages.
        mRgba = inputFrame.rgba();
        // In modes other than 0, the reference photo is decoded and cropped again on every frame.
        // The first detected box supplies IDPhoto; a null detection result falls back to the full
        // image as a data URL, and an empty list leaves IDPhoto unchanged.
        if (mode > 0) {
            Mat idPhoto = new Mat();
            engineWrapper.Base2Mat(IdCardBase64, idPhoto.getNativeObjAddr());
            Bitmap bmp = Bitmap.createBitmap(idPhoto.width(), idPhoto.height(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(idPhoto, bmp, true);
            List<FaceBox> faceBoxes = engineWrapper.detect(bmp);
            Utils.bitmapToMat(bmp, idPhoto);
            if (faceBoxes != null) {
                for (FaceBox faceBox : faceBoxes) {
                    Point topLeft = new Point(faceBox.getLeft(), faceBox.getTop());
                    Point bottomRight = new Point(faceBox.getRight(), faceBox.getBottom());
                    Rect rect = new Rect(topLeft, bottomRight);
                    IDPhoto = new HttpUtil().FaceRoiToBase64(idPhoto, rect);
                    break;
                }
            } else IDPhoto = "data:image/jpg;base64," + IdCardBase64;
        }
        // The two branches differ only in the rotation passed to Core.rotate (clockwise here,
        // counterclockwise below) and in the matToBitmap call; the detection and liveness flow is
        // the same in both.
        if (mCameraId== CameraBridgeViewBase.CAMERA_ID_BACK){
            if (Check1001) {
                Message msg = new Message();
                msg.what = 4097;
                msg.obj = "人脸检测...";
                handler.sendMessage(msg);
            }
            Core.rotate(mRgba, mRgbaRotated, Core.ROTATE_90_CLOCKWISE);
            Bitmap bmp = Bitmap.createBitmap(mRgbaRotated.width(), mRgbaRotated.height(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(mRgbaRotated, bmp, false);
            List<FaceBox> faceBoxes = engineWrapper.detect(bmp);
            // A null list means no face was found (8193). A list with exactly one face continues,
            // and any other size, including an empty list, is reported as multiple faces (12290).
            if (faceBoxes != null) {

                if (faceBoxes.size() == 1){
                    if (Check1002){
                        Message msg = new Message();
                        msg.what = 4098;
                        msg.obj = "人脸检测成功";
                        handler.sendMessage(msg);
                    }

                    // Only while CutOutFlag is open does the frame run the liveness check and
                    // possibly start a comparison.
                    if (CutOutFlag){
                        if (Check1003){
                            Message msg = new Message();
                            msg.what = 4099;
                            msg.obj = "活体检测...";
                            handler.sendMessage(msg);
                        }

                        // With exactly one box, this loop runs once. For example, with
                        // liveThreshold 0.95 a confidence of 0.97 passes and starts faceCheck,
                        // while 0.90 posts 12289.
                        for (FaceBox faceBox : faceBoxes) {
                            //活体检测返回的值不小于设定的阈值 则成功检测人脸 否则重新检测
                            if (faceBox.getConfidence() >= liveThreshold) {
                                if (Check1004){
                                    Message msg = new Message();
                                    msg.what = 4100;
                                    msg.obj = "活体检测成功";
                                    handler.sendMessage(msg);
                                }

                                // Passes a copy of mRgbaRotated and the detected box; the crop is
                                // made later on faceCheck's thread, after the next frame has
                                // rotated into mRgbaRotated.
                                faceCheck(mRgbaRotated.clone(),faceBox); // 调用HTTP 获取人脸特征比较
                                break;
                            }
                            // Reached only when the confidence is below the threshold, because a
                            // passing box breaks out of the loop first.
                            Message msg = new Message();
                            msg.what = 12289;
                            msg.obj = "活体检测失败";
                            handler.sendMessage(msg);
                        }
                    }
                }
                // 多人脸
                else {
                    Message msg = new Message();
                    msg.what = 12290;
                    msg.obj = "多人脸,请确保画面中只有一个人";
                    handler.sendMessage(msg);
                }
            }else {
                Message msg = new Message();
                msg.obj = "人脸检测失败";
                msg.what = 8193;
                handler.sendMessage(msg);
            }
        }
        else {
            if (Check1001){
                Message msg = new Message();
                msg.what = 4097;
                msg.obj = "人脸检测...";
                handler.sendMessage(msg);
            }

            // This is the branch for the front camera, after the switch button or for a cameraindex
            // of 0.
            Core.rotate(mRgba,mRgbaRotated, Core.ROTATE_90_COUNTERCLOCKWISE); // 逆时针旋转90度
            Bitmap bmp = Bitmap.createBitmap(mRgbaRotated.width(), mRgbaRotated.height(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(mRgbaRotated, bmp);
            List<FaceBox> faceBoxes = engineWrapper.detect(bmp);
            if ((faceBoxes != null)) {
                if (faceBoxes.size() == 1){
                    if (Check1002){
                        Message msg = new Message();
                        msg.what = 4098;
                        msg.obj = "人脸检测成功";
                        handler.sendMessage(msg);
                    }

                    if (CutOutFlag){
                        if (Check1003){
                            Message msg = new Message();
                            msg.what = 4099;
                            msg.obj = "活体检测...";
                            handler.sendMessage(msg);
                        }

                        for (FaceBox faceBox : faceBoxes) {
                            //活体检测返回的值不小于设定的阈值 则成功检测人脸 否则重新检测
                            if (faceBox.getConfidence() >= liveThreshold) {
                                if (Check1004){
                                    Message msg = new Message();
                                    msg.what = 4100;
                                    msg.obj = "活体检测成功";
                                    handler.sendMessage(msg);
                                }

                                faceCheck(mRgbaRotated.clone(),faceBox); // 调用HTTP 获取人脸特征比较
                                break;
                            }
                            Message msg = new Message();
                            msg.what = 12289;
                            msg.obj = "活体检测失败";
                            handler.sendMessage(msg);
                        }
                    }
                } // 多人脸
                else {
                    Message msg = new Message();
                    msg.what = 12290;
                    msg.obj = "多人脸,请确保画面中只有一个人";
                    handler.sendMessage(msg);
                }

            }else {
                Message msg = new Message();
                msg.obj = "人脸检测失败";
                msg.what = 8193;
                handler.sendMessage(msg);
            }
        }
        // The unrotated frame is returned for display, so the preview does not show the rotation
        // used for detection.
        return mRgba;
    }
}
