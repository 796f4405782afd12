/*
 * Sends one HTTP request per call on the calling thread and returns the answer's body as UTF-8
 * text; get sends no body and post sends a JSON body, both through request. Each call opens its
 * own connection and disconnects it in the finally block, whether the request succeeds or fails.
 */
package app.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Blocking HTTP requests: the answer's body, or an IOException when the request fails.
 */
public class HttpUtil {

    public static String get(String url) throws IOException {
        return request(url, "GET", null);
    }

    public static String post(String url, String jsonBody) throws IOException {
        return request(url, "POST", jsonBody);
    }

    private static String request(String url, String method, String body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod(method);
            // Connecting and each read may wait up to 10 seconds before a timeout, an IOException,
            // ends the call.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // A null body, which get always passes, sends no request body at all.
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = conn.getResponseCode();
            // Any status outside 200 to 299, such as 404 or 500, ends in an IOException naming the
            // code and the URL; that answer's body is not read.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " from " + url);
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                int n;
                // Reads in 4 KB chunks until end of stream, so an empty body gives an empty
                // string.
                while ((n = in.read(chunk)) != -1) {
                    buffer.write(chunk, 0, n);
                }
                return buffer.toString("UTF-8");
            }
        } finally {
            conn.disconnect();
        }
    }
}
