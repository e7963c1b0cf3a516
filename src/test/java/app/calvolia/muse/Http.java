package app.calvolia.muse;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Test helper: one request to the app's HTTP server on this machine. */
final class Http {
    private Http() {}

    /**
     * Overwritten by every call, so read it right after the request it belongs to.
     */
    static int lastStatus;

    static JSONObject get(String path) throws Exception { return call("GET", path, null); }

    static JSONObject post(String path, String json) throws Exception {
        // A null body sends no content at all, as /inbox/claim is called.
        return call("POST", path, json == null ? null : json.getBytes(StandardCharsets.UTF_8));
    }

    static JSONObject delete(String path) throws Exception { return call("DELETE", path, null); }

    /** Sends the request and returns the JSON body, whatever the status (kept in lastStatus). */
    static JSONObject call(String method, String path, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + HttpServer.PORT + path).openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(3000);
        // A closed port fails within the 3 s connect timeout, while slow handlers get up to 30 s
        // to answer.
        c.setReadTimeout(30000);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) { out.write(body); }
        }
        lastStatus = c.getResponseCode();
        // For statuses of 400 and above HttpURLConnection throws from getInputStream, so the body
        // is read from the error stream.
        InputStream in = lastStatus < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        // Reads until the stream ends; every reply must be a JSON object, or the final parse
        // throws.
        for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        c.disconnect();
        return new JSONObject(new String(buf.toByteArray(), StandardCharsets.UTF_8));
    }
}
