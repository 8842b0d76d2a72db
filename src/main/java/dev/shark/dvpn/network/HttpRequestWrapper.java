/*
 * Runs HttpURLConnection work on a new thread for each call and hands results back on the UI
 * thread. POSTRequest turns a map into a form body and passes the answer to its listener as an
 * HttpResponseWrapper. LoadImageFromURL decodes a bitmap into a view, and readText drains a
 * response stream to UTF-8 text.
 */
package dev.shark.dvpn.network;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class HttpRequestWrapper {

    /**
     * Sends the params as a form POST off the UI thread and hands the answer to the listener on
     * the UI thread. The form is encoded at once, as the callers reuse the map.
     */
    public static void POSTRequest(Activity activity, String url, Map<String, String> params, HTTPRequestListener listener) {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            // Pairs are joined with '&' and each side is form-encoded, so {"q": "a b"} becomes
            // q=a+b; a null value is sent as the text null.
            if (form.length() > 0) form.append('&');
            form.append(URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(String.valueOf(param.getValue()), StandardCharsets.UTF_8));
        }
        new Thread(() -> {
            HttpResponseWrapper result;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                // Connecting waits up to 10 s and each read up to 15 s; a timeout lands in the
                // catch below as a failed result.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(15000);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.toString().getBytes(StandardCharsets.UTF_8));
                }
                int code = connection.getResponseCode();
                // From code 400 up, the body comes from the error stream, which may be null and
                // then reads as empty text.
                String body = readText(code < 400 ? connection.getInputStream() : connection.getErrorStream());
                // Only 200 counts as success: a 500 with body oops gives false and "HTTP 500
                // oops", and a 201 is also a failure.
                result = new HttpResponseWrapper(code == 200, code == 200 ? body : "HTTP " + code + " " + body);
            } catch (Exception e) {
                result = new HttpResponseWrapper(false, e.toString());
            }
            // A final copy is needed because the lambda can't capture result, which two paths
            // assign.
            HttpResponseWrapper response = result;
            activity.runOnUiThread(() -> listener.OnRequestDone(response));
        }).start();
    }

    /**
     * Loads the image off the UI thread and shows it; a failed load leaves the view as it is.
     */
    public static void LoadImageFromURL(Activity activity, String url, ImageView imageView) {
        new Thread(() -> {
            try (InputStream in = new URL(url).openStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                // decodeStream gives null for data it can't decode, and then the view keeps its
                // current image.
                if (bitmap != null) {
                    activity.runOnUiThread(() -> imageView.setImageBitmap(bitmap));
                }
            } catch (Exception e) {
                Log.e("LoadImageFromURL", e.toString());
            }
        }).start();
    }

    private static String readText(InputStream in) throws Exception {
        if (in == null) return "";
        try (in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }
}
