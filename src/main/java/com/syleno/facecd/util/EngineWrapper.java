/*
 * The face engine as OpencvCamera uses it: init reads the settings (assets/engine.json) and the
 * face cascade that they name from the assets; detect finds the faces in a frame and scores each
 * one's liveness; Base2Mat decodes the reference photo into a Mat of the caller's.
 */
package com.syleno.facecd.util;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.util.Base64;

import com.mv.engine.FaceBox;
import com.mv.engine.LivenessScorer;

import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfRect;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.CascadeClassifier;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

public class EngineWrapper {
    public AssetManager assetManager;
    private CascadeClassifier classifier;
    private final LivenessScorer livenessScorer = new LivenessScorer();
    private double scaleFactor;
    private int minNeighbors;
    /** The smallest face that counts, as a share of the frame's shorter side. */
    private double minFaceRatio;

    /**
     * Loads OpenCV, the settings and the cascade.
     *
     * @return whether the cascade loaded
     */
    public boolean init() throws JSONException, IOException {
        if (!OpenCVLoader.initDebug()) {
            return false;
        }
        JSONObject settings;
        try (InputStream in = assetManager.open("engine.json")) {
            settings = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        scaleFactor = settings.getDouble("scaleFactor");
        minNeighbors = settings.getInt("minNeighbors");
        minFaceRatio = settings.getDouble("minFaceRatio");
        // CascadeClassifier reads only from a file, so the asset is copied out first.
        File cascade = File.createTempFile("cascade", ".xml");
        try (InputStream in = assetManager.open(settings.getString("cascade"))) {
            Files.copy(in, cascade.toPath(), StandardCopyOption.REPLACE_EXISTING);
            classifier = new CascadeClassifier(cascade.getAbsolutePath());
        } finally {
            cascade.delete();
        }
        return !classifier.empty();
    }

    /**
     * @return one FaceBox per face found, or null when there is none
     */
    public List<FaceBox> detect(Bitmap bitmap) {
        Mat rgba = new Mat();
        Mat gray = new Mat();
        Utils.bitmapToMat(bitmap, rgba);
        Imgproc.cvtColor(rgba, gray, Imgproc.COLOR_RGBA2GRAY);
        Imgproc.equalizeHist(gray, gray);
        int minSide = (int) (Math.min(gray.cols(), gray.rows()) * minFaceRatio);
        MatOfRect faces = new MatOfRect();
        classifier.detectMultiScale(gray, faces, scaleFactor, minNeighbors, 0,
                new Size(minSide, minSide), new Size());
        rgba.release();
        gray.release();
        if (faces.empty()) {
            return null;
        }
        List<FaceBox> faceBoxes = new ArrayList<>();
        for (Rect face : faces.toArray()) {
            int right = face.x + face.width;
            int bottom = face.y + face.height;
            faceBoxes.add(new FaceBox(face.x, face.y, right, bottom,
                    livenessScorer.score(bitmap, face.x, face.y, right, bottom)));
        }
        return faceBoxes;
    }

    /**
     * Decodes a raw Base64 image into the caller's Mat at matAddr, as RGBA like the camera frames.
     */
    public void Base2Mat(String base64, long matAddr) {
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        Mat bgr = Imgcodecs.imdecode(new MatOfByte(bytes), Imgcodecs.IMREAD_COLOR);
        // A second Java view of the caller's Mat; the caller frees it, so this one must not.
        Mat target = new Mat(matAddr) {
            @Override
            protected void finalize() {
            }
        };
        Imgproc.cvtColor(bgr, target, Imgproc.COLOR_BGR2RGBA);
        bgr.release();
    }
}
