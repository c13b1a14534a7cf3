/*
 * Stand-in for the two web services the app talks to, which cannot be had here: the device
 * management site https://devices.example (the page that issues pairing codes and lists paired
 * devices) and https://updates.example (the /api/android/ endpoints and the app's release
 * downloads). JDK only; state lives in memory.
 *
 *   java stubs/server/StubServer.java [dir]      (run from the project root; dir: target/stub)
 *
 * At start it writes into dir: a self-signed TLS certificate for both names (tls.p12) and a trust
 * store holding it (trust.p12, password changeit), a hosts file pointing both names at 127.0.0.1,
 * a signing key (sign.p12) with its certificate (sign.cer), and the release: this project's
 * manifest and resources packaged by aapt2 as versionCode 2 / versionName 1.0.1 and signed with
 * that key (release/rabbit-phone-1.0.1.apk). It listens on 443 and writes dir/ready when it serves.
 * latest.json is computed from the release file at each request.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    static final long CODE_LIFETIME = 10 * 60_000L;
    static final String VERSION_NAME = "1.0.1";
    static final SecureRandom RANDOM = new SecureRandom();

    static final class Device {
        final String id, token;
        Map<String, Object> snapshot;
        Device(String id, String token) { this.id = id; this.token = token; }
    }

    /** Pairing codes not yet used, with the time they expire. */
    static final Map<String, Long> codes = new LinkedHashMap<>();
    static final Map<String, Device> devices = new LinkedHashMap<>();
    static Path release;

    public static void main(String[] args) throws Exception {
        Path dir = Path.of(args.length > 0 ? args[0] : "target/stub").toAbsolutePath();
        Files.createDirectories(dir.resolve("release"));
        Files.deleteIfExists(dir.resolve("ready"));
        if (!Files.exists(dir.resolve("trust.p12"))) {
            run(dir, "keytool", "-genkeypair", "-keystore", "tls.p12", "-storepass", "changeit", "-alias", "tls", "-keyalg", "RSA",
                    "-dname", "CN=updates.example", "-ext", "SAN=dns:updates.example,dns:devices.example", "-validity", "365");
            run(dir, "keytool", "-exportcert", "-keystore", "tls.p12", "-storepass", "changeit", "-alias", "tls", "-file", "tls.cer");
            run(dir, "keytool", "-importcert", "-noprompt", "-keystore", "trust.p12", "-storepass", "changeit", "-alias", "tls", "-file", "tls.cer");
            run(dir, "keytool", "-genkeypair", "-keystore", "sign.p12", "-storepass", "changeit", "-alias", "release", "-keyalg", "RSA",
                    "-dname", "CN=Rabbit release", "-validity", "365");
            run(dir, "keytool", "-exportcert", "-keystore", "sign.p12", "-storepass", "changeit", "-alias", "release", "-file", "sign.cer");
        }
        Files.writeString(dir.resolve("hosts"), "127.0.0.1 updates.example devices.example\n");
        release = dir.resolve("release/rabbit-phone-" + VERSION_NAME + ".apk");
        run(Path.of("").toAbsolutePath(), "bash", "build/resources.sh", release.toString(), "--version-code", "2", "--version-name", VERSION_NAME, "--replace-version");
        run(dir, "jarsigner", "-keystore", "sign.p12", "-storepass", "changeit", "-digestalg", "SHA-256", release.toString(), "release");

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(dir.resolve("tls.p12").toFile())) { keys.load(input, "changeit".toCharArray()); }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            try { handle(exchange); } catch (Exception error) { send(exchange, 500, "text/plain", "error"); }
        });
        server.start();
        Files.writeString(dir.resolve("ready"), "");
        System.out.println("stub server on 443, files in " + dir);
    }

    static void run(Path dir, String... command) throws Exception {
        Process process = new ProcessBuilder(command).directory(dir.toFile()).inheritIO().start();
        if (process.waitFor() != 0) throw new IOException("failed: " + String.join(" ", command));
    }

    static synchronized void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (method.equals("GET") && path.equals("/android.html")) {
            send(exchange, 200, "text/html; charset=utf-8", page());
        } else if (method.equals("POST") && path.equals("/android/remove")) {
            devices.remove(URLDecoder.decode(body.replaceFirst("^device=", ""), StandardCharsets.UTF_8));
            send(exchange, 200, "text/html; charset=utf-8", page());
        } else if (method.equals("POST") && path.equals("/api/android/pair")) {
            Object code = ((Map<?, ?>) new Json(body).value()).get("code");
            Long expires = codes.remove(code);
            if (expires == null || expires < System.currentTimeMillis()) { send(exchange, 401, "application/json", "{}"); return; }
            Device device = new Device("dev-" + random(8), random(32));
            devices.put(device.id, device);
            send(exchange, 200, "application/json", "{\"device_id\":\"" + device.id + "\",\"token\":\"" + device.token + "\"}");
        } else if (method.equals("POST") && (path.equals("/api/android/sync") || path.equals("/api/android/clear"))) {
            Device device = devices.get(exchange.getRequestHeaders().getFirst("X-Device-Id"));
            if (device == null || !("Bearer " + device.token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                send(exchange, 401, "application/json", "{}");
            } else if (path.endsWith("/clear")) {
                device.snapshot = null;
                send(exchange, 200, "application/json", "{}");
            } else {
                @SuppressWarnings("unchecked") Map<String, Object> snapshot = (Map<String, Object>) new Json(body).value();
                device.snapshot = snapshot;
                send(exchange, 200, "application/json", "{\"sms_count\":" + ((List<?>) snapshot.get("sms")).size() + "}");
            }
        } else if (method.equals("GET") && path.equals("/downloads/rabbit-phone-latest.json")) {
            byte[] apk = Files.readAllBytes(release);
            String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk));
            send(exchange, 200, "application/json", "{\"versionCode\":2,\"versionName\":\"" + VERSION_NAME + "\",\"size\":" + apk.length
                    + ",\"sha256\":\"" + sha256 + "\",\"path\":\"/downloads/" + release.getFileName() + "\"}");
        } else if (method.equals("GET") && path.equals("/downloads/" + release.getFileName())) {
            exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
            byte[] apk = Files.readAllBytes(release);
            exchange.sendResponseHeaders(200, apk.length);
            try (OutputStream output = exchange.getResponseBody()) { output.write(apk); }
        } else {
            send(exchange, 404, "text/plain", "not found");
        }
    }

    /** The management page: a fresh one-time pairing code and the paired devices. */
    static String page() {
        long now = System.currentTimeMillis();
        codes.values().removeIf(expires -> expires < now);
        String code = random(16);
        codes.put(code, now + CODE_LIFETIME);
        StringBuilder html = new StringBuilder("<!doctype html><html><head><meta charset=\"utf-8\"><title>PC Manager · Android</title></head><body>")
                .append("<h1>PC Manager · 连接 Android 手机</h1><p>配对码（10 分钟内有效，仅可使用一次）：<code id=\"code\">")
                .append(code).append("</code></p><h2>已配对设备</h2><ul>");
        if (devices.isEmpty()) html.append("<li>暂无设备</li>");
        for (Device device : devices.values()) {
            html.append("<li>").append(device.id).append(" · ");
            if (device.snapshot == null) html.append("暂无快照");
            else html.append(escape(String.valueOf(((Map<?, ?>) device.snapshot.get("info")).get("model"))))
                    .append(" · 短信 ").append(((List<?>) device.snapshot.get("sms")).size()).append(" 条");
            html.append(" <form method=\"post\" action=\"/android/remove\"><button name=\"device\" value=\"").append(device.id)
                    .append("\">移除设备</button></form></li>");
        }
        return html.append("</ul></body></html>").toString();
    }

    static String escape(String text) { return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

    static String random(int length) {
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789";
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) text.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        return text.toString();
    }

    static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(bytes); }
    }

    /** Reads a JSON text into maps, lists, strings, numbers, booleans and null. */
    static final class Json {
        final String text;
        int at;
        Json(String text) { this.text = text; }

        Object value() {
            skip();
            char c = text.charAt(at);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                at++;
                while (next() != '}') { String key = string(); next(); at++; map.put(key, value()); if (next() == ',') at++; }
                at++;
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                at++;
                while (next() != ']') { list.add(value()); if (next() == ',') at++; }
                at++;
                return list;
            }
            if (c == '"') return string();
            int start = at;
            while (at < text.length() && ",}] \n\r\t".indexOf(text.charAt(at)) < 0) at++;
            String word = text.substring(start, at);
            return word.equals("null") ? null : word.equals("true") || word.equals("false") ? Boolean.valueOf(word) : Double.valueOf(word);
        }

        char next() { skip(); return text.charAt(at); }

        void skip() { while (Character.isWhitespace(text.charAt(at))) at++; }

        String string() {
            StringBuilder out = new StringBuilder();
            at++;
            for (char c; (c = text.charAt(at++)) != '"'; ) {
                if (c != '\\') { out.append(c); continue; }
                char e = text.charAt(at++);
                if (e == 'u') { out.append((char) Integer.parseInt(text.substring(at, at + 4), 16)); at += 4; }
                else out.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == 'b' ? '\b' : e == 'f' ? '\f' : e);
            }
            return out.toString();
        }
    }
}
