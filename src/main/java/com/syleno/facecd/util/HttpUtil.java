/*
 * Crops faces into JPEG data URLs and asks the comparison server whether two faces match. The
 * server's address is the system property facecd.compare.url, by default on this machine.
 */
package com.syleno.facecd.util;

import android.util.Base64;

import com.alibaba.fastjson.JSONObject;

import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.Rect;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpUtil {
    public static final String DEFAULT_COMPARE_URL = "http://localhost:8765/face/compare";

    /**
     * @return the part of the RGBA mat inside rect as "data:image/jpg;base64,...", or "" when
     * that part is empty
     */
    public String FaceRoiToBase64(Mat mat, Rect rect) {
        int left = Math.max(rect.x, 0);
        int top = Math.max(rect.y, 0);
        int right = Math.min(rect.x + rect.width, mat.cols());
        int bottom = Math.min(rect.y + rect.height, mat.rows());
        if (right <= left || bottom <= top) {
            return "";
        }
        Mat bgr = new Mat();
        Imgproc.cvtColor(mat.submat(top, bottom, left, right), bgr, Imgproc.COLOR_RGBA2BGR);
        MatOfByte jpeg = new MatOfByte();
        Imgcodecs.imencode(".jpg", bgr, jpeg);
        bgr.release();
        return "data:image/jpg;base64," + Base64.encodeToString(jpeg.toArray(), Base64.NO_WRAP);
    }

    /**
     * POSTs {"idphoto": idPhoto, "face": face} to the comparison server.
     *
     * @return the reply body
     */
    public String FaceCompare(String idPhoto, String face) throws IOException {
        JSONObject body = new JSONObject();
        body.put("idphoto", idPhoto);
        body.put("face", face);
        URL url = new URL(System.getProperty("facecd.compare.url", DEFAULT_COMPARE_URL));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toJSONString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }
}
