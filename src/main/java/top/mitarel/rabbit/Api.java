/*
 * Sends a JSON body by HTTPS POST to a fixed base path plus the given endpoint, and parses the
 * reply as a JSON object. It adds bearer-token and device-id headers only when a token is given,
 * requires status 200, and refuses replies over 16384 bytes.
 */
package top.mitarel.rabbit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class Api {
    /**
     * Throws IOException on any status other than 200, with a separate message for 401, and when
     * the reply grows past the size cap. Parse failures come from JSONObject.
     */
    static JSONObject post(String endpoint, JSONObject body, String deviceId, String token) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://updates.example/api/android/" + endpoint).openConnection();
        // Redirects are not followed, so any 3xx reply ends up in the non-200 error branch.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(20_000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        if (!token.isEmpty()) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setRequestProperty("X-Device-Id", deviceId);
        }
        try {
            byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, not the character count: a body with two Chinese
            // characters adds 6 bytes, not 2.
            connection.setFixedLengthStreamingMode(payload.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(payload);
            }
            int status = connection.getResponseCode();
            if (status != 200) {
                throw new IOException(status == 401 ? "配对码或设备凭证已失效，请重新配对" : "同步服务返回 " + status + "，请稍后重试");
            }
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[4096];
                int count;
                while ((count = input.read(chunk)) != -1) {
                    // The cap is checked before each write, so a reply of exactly 16384 bytes is
                    // accepted and one of 16385 is rejected.
                    if (buffer.size() + count > 16_384) throw new IOException("响应过大");
                    buffer.write(chunk, 0, count);
                }
                return new JSONObject(buffer.toString(StandardCharsets.UTF_8.name()));
            }
        } finally {
            connection.disconnect();
        }
    }
}
