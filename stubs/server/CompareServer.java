/*
 * Stand-in for the face comparison server, which cannot be had here: a small HTTP server on this
 * machine. POST /face/compare takes {"idphoto": ..., "face": ...}, each a JPEG or PNG as a data
 * URL or raw Base64. Both faces are greyed, resized to 64x64, evened out (histogram equalisation)
 * and compared by normalised correlation; a score of at least THRESHOLD is the same face. It
 * replies {"code":200,"data":"1"} for the same face, {"code":200,"data":"0"} for another, and
 * {"code":400,"msg":...} for input it cannot read. Alone: see the README.
 */
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class CompareServer {
    public static final double THRESHOLD = 0.5;
    private final HttpServer server;

    /** Starts serving at the address of the URL, which must be on this machine. */
    public CompareServer(String url) throws IOException {
        URL address = new URL(url);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(address.getHost()), address.getPort()), 0);
        server.createContext(address.getPath(), this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject reply = new JSONObject();
        try {
            JSONObject request = JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            double score = similarity(face(request.getString("idphoto")), face(request.getString("face")));
            reply.put("code", 200);
            reply.put("data", score >= THRESHOLD ? "1" : "0");
            reply.put("score", score);
        } catch (RuntimeException e) {
            reply.put("code", 400);
            reply.put("msg", "unreadable input: " + e.getMessage());
        }
        byte[] body = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Mat face(String image) {
        String base64 = image.substring(image.indexOf(',') + 1);
        Mat gray = Imgcodecs.imdecode(new MatOfByte(Base64.getMimeDecoder().decode(base64)), Imgcodecs.IMREAD_GRAYSCALE);
        if (gray.empty()) {
            throw new IllegalArgumentException("not an image");
        }
        Mat small = new Mat();
        Imgproc.resize(gray, small, new Size(64, 64), 0, 0, Imgproc.INTER_AREA);
        Imgproc.equalizeHist(small, small);
        return small;
    }

    /** Normalised correlation of two 64x64 faces, from -1 to 1. */
    static double similarity(Mat a, Mat b) {
        Mat result = new Mat();
        Imgproc.matchTemplate(a, b, result, Imgproc.TM_CCOEFF_NORMED);
        return result.get(0, 0)[0];
    }

    /** Serves until stopped; the URL is the first argument or facecd.compare.url. */
    public static void main(String[] args) throws IOException {
        System.loadLibrary("opencv_java4");
        String url = args.length > 0 ? args[0]
                : System.getProperty("facecd.compare.url", com.syleno.facecd.util.HttpUtil.DEFAULT_COMPARE_URL);
        new CompareServer(url);
        System.out.println("comparison server listening at " + url);
    }
}
