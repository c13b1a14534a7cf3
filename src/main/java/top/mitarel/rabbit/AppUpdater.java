/*
 * Checks a remote JSON manifest for a newer release and asks the user before downloading. It
 * downloads the APK into the cache directory and verifies its size, SHA-256, package name, version
 * and signer against the manifest and the installed app. It then hands the file to the system
 * installer through a content URI. The hosting activity must call resume, pause and close from its
 * lifecycle. Network and file work runs on one worker thread, and results come back through ui(),
 * which defers them while the activity is paused. The busy and prompting flags allow only one
 * check or download at a time.
 */
package top.mitarel.rabbit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class AppUpdater {
    private static final String ORIGIN = "https://updates.example";
    /**
     * Five minutes (300000 ms) serves both as the repeat period and as the minimum gap between
     * automatic checks.
     */
    private static final long CHECK_INTERVAL = 5 * 60_000L;
    private final Activity activity;
    /**
     * A single thread means check and download jobs never run at the same time.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler checks = new Handler(Looper.getMainLooper());
    /**
     * Set together with readyRelease only after a fully verified download; install() requires
     * both.
     */
    private File ready;
    private JSONObject readyRelease;
    /**
     * Holds the elapsedRealtime value in ms at which the last successful check started; 0 means
     * never checked and bypasses the interval gate.
     */
    private long lastCheck;
    /**
     * busy covers an in-flight worker job and is cleared only on the UI thread; prompting covers
     * the update dialog; waitingPermission covers a trip to the install-permission settings.
     */
    private boolean busy, prompting, resumed, waitingPermission;
    /**
     * Volatile because the worker thread reads it inside its read loops to abort.
     */
    private volatile boolean closed;
    /**
     * Holds only the latest UI action deferred while paused; a later deferral replaces an earlier
     * one.
     */
    private Runnable pending;
    /**
     * Re-posts itself only while resumed and not closed, so pausing or closing ends the chain.
     */
    private final Runnable periodicCheck = new Runnable() {
        @Override public void run() {
            if (closed || !resumed) return;
            check(false);
            checks.postDelayed(this, CHECK_INTERVAL);
        }
    };

    AppUpdater(Activity activity) {
        this.activity = activity;
    }

    /**
     * On return from settings it retries the install first. If no return from settings is pending,
     * it replays a deferred UI action, and otherwise it runs an automatic check.
     */
    void resume() {
        resumed = true;
        diagnostic("resumed", "enabled", true);
        // Removing before posting keeps a single periodic chain even if resume is called twice in
        // a row.
        checks.removeCallbacks(periodicCheck);
        checks.postDelayed(periodicCheck, CHECK_INTERVAL);
        if (waitingPermission) {
            waitingPermission = false;
            // Permission is checked again because the user may have returned without granting it.
            if (activity.getPackageManager().canRequestPackageInstalls()) {
                diagnostic("permission_granted", "permission", "unknown_sources");
                install();
            } else {
                diagnostic("permission_denied", "permission", "unknown_sources");
                toast("未允许安装。稍后可从菜单检查更新，再次安装。");
            }
        } else if (pending != null) {
            Runnable action = pending;
            // Cleared before running, so a new deferral made during the run is kept.
            pending = null;
            action.run();
        } else {
            // This check goes through the interval gate, so frequent resumes do not refetch within
            // five minutes.
            check(false);
        }
    }

    void pause() {
        resumed = false;
        checks.removeCallbacks(periodicCheck);
        diagnostic("paused", "enabled", false);
    }

    void close() {
        closed = true;
        checks.removeCallbacks(periodicCheck);
        pending = null;
        // Interrupts the worker; the closed flag also makes its read loops abort, and ui() drops
        // any result that arrives later.
        worker.shutdownNow();
        diagnostic("closed");
    }

    /**
     * Runs the action on the UI thread. It drops the action once closed or finishing, and stores
     * it in pending while paused.
     */
    private void ui(Runnable action) {
        activity.runOnUiThread(() -> {
            if (closed || activity.isFinishing() || activity.isDestroyed()) return;
            if (resumed) action.run();
            else pending = action;
        });
    }

    private void toast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    /**
     * A manual check shows toasts, installs an already-downloaded file and ignores the interval;
     * an automatic check stays silent.
     */
    void check(boolean manual) {
        if (closed || busy || prompting) {
            diagnostic("check_skipped", "manual", manual, "reason", closed ? "closed" : busy ? "busy" : "prompting");
            if (manual) toast("正在处理更新，请稍候");
            return;
        }
        // An automatic check finding a ready file does nothing, so the user is not asked again
        // until a manual check.
        if (ready != null && ready.isFile()) {
            diagnostic("ready_apk", "manual", manual);
            if (manual) install();
            return;
        }
        // For example, with lastCheck at 1000000 and now at 1200000, the difference of 200000 is
        // below 300000, so the check is skipped.
        if (!manual && (SystemClock.elapsedRealtime() - lastCheck < CHECK_INTERVAL && lastCheck != 0L)) {
            diagnostic("check_skipped", "manual", false, "reason", "interval");
            return;
        }
        // Set before queueing, so a second call made before the job finishes returns early.
        busy = true;
        diagnostic("check_started", "manual", manual);
        if (manual) toast("正在检查更新…");
        long started = SystemClock.elapsedRealtime();
        worker.execute(() -> {
            try {
                byte[] raw = fetchManifest(null);
                JSONObject release = new JSONObject(new String(raw, StandardCharsets.UTF_8));
                long remote = release.getLong("versionCode");
                String remoteName = release.getString("versionName");
                long size = release.getLong("size");
                // Requires a three-part numeric versionName, a size from 1 byte to 104857600 (100
                // MiB), 64 lowercase hex digits for sha256, and a path built from the name. For
                // example, "1.2.3" must come with /downloads/rabbit-phone-1.2.3.apk.
                if (!remoteName.matches("[0-9]+\\.[0-9]+\\.[0-9]+") || remote < 1
                        || size < 1 || size > 100L * 1024 * 1024
                        || !release.getString("sha256").matches("[a-f0-9]{64}")
                        || !release.getString("path").equals("/downloads/rabbit-phone-" + remoteName + ".apk"))
                    throw new IOException("更新信息无效");
                PackageInfo installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                long installedVersion = installed.getLongVersionCode();
                diagnostic("manifest_validated", "versionCode", remote, "available", remote > installedVersion);
                // busy and lastCheck change only on the UI thread. A failed check leaves lastCheck
                // alone, so the next automatic check is not held back by the interval.
                ui(() -> {
                    busy = false;
                    lastCheck = started;
                    if (remote <= installedVersion) {
                        diagnostic("up_to_date", "manual", manual, "versionCode", installedVersion);
                        if (manual) toast("当前已是最新版本");
                        return;
                    }
                    diagnostic("update_available", "versionCode", remote);
                    // Blocks further checks while the dialog is shown. The dismiss listener clears
                    // it on either button, so download() can proceed.
                    prompting = true;
                    new AlertDialog.Builder(activity)
                            .setTitle("发现新版本 " + remoteName)
                            .setMessage("下载更新后由系统确认安装。安装会重启应用，请先完成当前操作。")
                            .setNegativeButton("稍后", null)
                            .setPositiveButton("下载更新", (dialog, which) -> download(release))
                            .setOnDismissListener(dialog -> prompting = false)
                            .show();
                });
            } catch (Exception error) {
                diagnostic("check_failed", "manual", manual, "errorType", error.getClass().getSimpleName());
                ui(() -> {
                    busy = false;
                    if (manual) toast("检查更新失败，请确认网络后重试");
                });
            }
        });
    }

    /**
     * Shared connection setup: no redirects, no caches, and a Cookie header only when one is
     * passed.
     */
    private HttpsURLConnection connect(String path, String cookie) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(ORIGIN + path).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(20_000);
        connection.setUseCaches(false);
        connection.setRequestProperty("Cache-Control", "no-cache");
        if (cookie != null) connection.setRequestProperty("Cookie", cookie);
        return connection;
    }

    private byte[] fetchManifest(String cookie) throws Exception {
        HttpsURLConnection connection = connect("/downloads/rabbit-phone-latest.json", cookie);
        try {
            int status = connection.getResponseCode();
            // The exception carries no message; the caller's catch only records its class name.
            if (status != 200) {
                diagnostic("manifest_http_error", "status", status);
                throw new IOException();
            }
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream data = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[4096];
                int count;
                while ((count = input.read(chunk)) != -1) {
                    // The closed check lets close() stop a fetch in progress, and the 16384-byte
                    // cap matches the one in Api.
                    if (closed || data.size() + count > 16_384) throw new IOException();
                    data.write(chunk, 0, count);
                }
                return data.toByteArray();
            }
        } finally {
            connection.disconnect();
        }
    }

    private void download(JSONObject release) {
        // download() runs from the dialog button, so busy can still be set by a check started
        // meanwhile.
        if (busy || closed) {
            diagnostic("download_skipped", "reason", closed ? "closed" : "busy");
            return;
        }
        busy = true;
        toast("正在下载更新，完成后提示安装");
        diagnostic("download_started", "bytes", release.optLong("size", -1), "versionCode", release.optLong("versionCode", -1));
        worker.execute(() -> {
            // Every attempt writes to the same partial file name, overwriting any earlier
            // leftover.
            File part = new File(activity.getCacheDir(), "update.part");
            try {
                HttpsURLConnection connection = connect(release.getString("path"), null);
                try {
                    int status = connection.getResponseCode();
                    if (status != 200) {
                        diagnostic("download_http_error", "status", status);
                        throw new IOException();
                    }
                    long expected = release.getLong("size");
                    long started = System.currentTimeMillis();
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    long size = 0;
                    try (InputStream input = connection.getInputStream();
                         OutputStream output = new FileOutputStream(part)) {
                        byte[] chunk = new byte[32768];
                        int count;
                        while ((count = input.read(chunk)) != -1) {
                            size += count;
                            // Aborts if closed, if more bytes arrive than the manifest declared,
                            // or if 300000 ms (five minutes) have passed in total. Because size is
                            // checked before the write, the chunk that crosses the limit never
                            // reaches disk.
                            if (closed || size > expected || System.currentTimeMillis() - started > 300_000) throw new IOException();
                            output.write(chunk, 0, count);
                            digest.update(chunk, 0, count);
                        }
                    }
                    StringBuilder hex = new StringBuilder();
                    // item & 255 turns the signed byte into 0 to 255, so -1 formats as "ff" rather
                    // than a sign-extended value.
                    for (byte item : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", item & 255));
                    // The equality test also catches a stream that ended short of the declared
                    // size.
                    if (size != expected || !hex.toString().equals(release.getString("sha256"))) throw new IOException();
                } finally {
                    connection.disconnect();
                }
                // Runs after the connection is closed and the file is fully written, so the
                // archive parse sees the complete file.
                validate(part, release);
                diagnostic("download_verified", "bytes", release.optLong("size", -1), "versionCode", release.optLong("versionCode", -1));
                File finished = new File(activity.getCacheDir(), "update.apk");
                // The rename happens only after every check, so update.apk only ever holds
                // verified content; a failed rename counts as a failed download.
                if (!part.renameTo(finished)) throw new IOException();
                diagnostic("download_ready", "bytes", release.optLong("size", -1), "versionCode", release.optLong("versionCode", -1));
                ui(() -> {
                    busy = false;
                    ready = finished;
                    readyRelease = release;
                    new AlertDialog.Builder(activity)
                            .setTitle("更新已下载")
                            .setMessage("安装将重启应用。现在安装吗？")
                            .setNegativeButton("稍后", null)
                            .setPositiveButton("安装", (dialog, which) -> install())
                            .show();
                });
            } catch (Exception error) {
                diagnostic("download_failed", "errorType", error.getClass().getSimpleName());
                //noinspection ResultOfMethodCallIgnored
                part.delete();
                ui(() -> {
                    busy = false;
                    toast("更新下载或校验失败，请从菜单重试");
                });
            }
        });
    }

    /**
     * The archive must have the app's package name, a versionCode equal to the manifest's and
     * above the installed one, a matching versionName, and the same signer array as the installed
     * app. A missing signingInfo on either side fails.
     */
    private void validate(File apk, JSONObject release) throws Exception {
        PackageManager packageManager = activity.getPackageManager();
        PackageInfo current = packageManager.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
        PackageInfo archive = packageManager.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNING_CERTIFICATES);
        if (archive == null
                || !activity.getPackageName().equals(archive.packageName)
                || archive.getLongVersionCode() != release.getLong("versionCode")
                || archive.getLongVersionCode() <= current.getLongVersionCode()
                || !release.getString("versionName").equals(archive.versionName)
                || archive.signingInfo == null || current.signingInfo == null
                || !Arrays.equals(current.signingInfo.getApkContentsSigners(), archive.signingInfo.getApkContentsSigners())) {
            throw new IOException("安装包身份无效");
        }
    }

    /**
     * Re-validates the file before launching the installer, so a file changed or an app updated
     * since the download is rejected.
     */
    private void install() {
        if (ready == null || readyRelease == null) {
            diagnostic("install_skipped", "reason", "not_ready");
            return;
        }
        diagnostic("install_started", "versionCode", readyRelease.optLong("versionCode", -1));
        try {
            validate(ready, readyRelease);
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                diagnostic("install_permission_required", "permission", "unknown_sources");
                new AlertDialog.Builder(activity)
                        .setMessage("请允许 兔子手机助手 安装更新，返回后继续安装。")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("去设置", (dialog, which) -> {
                            try {
                                // Set before opening settings so that resume() retries the install
                                // when the user comes back.
                                waitingPermission = true;
                                diagnostic("settings_opened", "permission", "unknown_sources");
                                activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                        Uri.parse("package:" + activity.getPackageName())));
                            } catch (Exception error) {
                                // Reset because settings never opened, so the next resume does not
                                // treat its return as coming from settings.
                                waitingPermission = false;
                                diagnostic("settings_failed", "errorType", error.getClass().getSimpleName());
                                toast("无法打开设置，请在系统设置中允许安装未知应用");
                            }
                        }).show();
                return;
            }
            // The URI path names update.apk, the same file name that download() renames into in
            // the cache directory.
            Uri uri = Uri.parse("content://" + activity.getPackageName() + ".updates/update.apk");
            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The ClipData together with the read-grant flag lets the installer read the content
            // URI.
            intent.setClipData(ClipData.newRawUri("update", uri));
            activity.startActivity(intent);
            diagnostic("installer_launched", "versionCode", readyRelease.optLong("versionCode", -1));
        } catch (Exception error) {
            diagnostic("install_failed", "errorType", error.getClass().getSimpleName());
            // Any failure clears the ready state, so the next check downloads again instead of
            // offering the same file.
            ready = null;
            readyRelease = null;
            toast("无法安装更新，请重新检查更新或从网站下载安装包");
        }
    }

    private void diagnostic(String event, Object... fields) {
        android.util.Log.i("AppUpdater", event + " " + Arrays.toString(fields));
    }
}
