/*
 * Sends one HTTP POST with an empty body to /sleep on port 8090 of the given host. The outcome
 * comes back as a Result rather than an exception. Every failure, including connect and read
 * timeouts, becomes ok=false with a readable message.
 */
package app.calvolia.muse;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends the "sleep" signal over the LAN as POST /sleep on port 8090.
 */
public final class SleepSender {
    public static final int RELAY_PORT = 8090;

    private SleepSender() {}

    /**
     * Outcome holder: ok is true only for a 2xx reply, and message is the text meant for the user.
     */
    public static final class Result {
        public final boolean ok;
        public final String message;

        Result(boolean ok, String message) {
            this.ok = ok;
            this.message = message;
        }
    }

    /** Blocking: must be called off the main thread. Sends POST http://host:8090/sleep. */
    public static Result send(String host) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL("http://" + host + ":" + RELAY_PORT + "/sleep");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(5000);
            conn.setDoOutput(true);
            // Opening and closing the output stream with a zero-length write sends the request as
            // a POST whose body is empty.
            OutputStream os = conn.getOutputStream();
            os.write(new byte[0]);
            os.close();
            int code = conn.getResponseCode();
            // Only 200 through 299 count as success; a 3xx or 4xx reply still returns ok=false,
            // with the status code in the message.
            if (code >= 200 && code < 300) {
                return new Result(true, "スリープの合図を送りました: " + host + ":" + RELAY_PORT);
            }
            return new Result(false, "リレーが応答しましたが成功ではありません (HTTP " + code + ")");
        } catch (Exception e) {
            return new Result(false, "送信に失敗しました: " + e.getMessage());
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
