/*
 * Host stand-in (Robolectric): the phone around the app, used by the start and the tests. It
 * starts the server stand-in (stubs/server) when it is not running, gives the installed app the
 * release key's certificate, puts the SMS store stand-in in place, launches MainActivity, and does
 * what the user and the system do: type, tap, press dialog buttons, answer the permission
 * request, leave and return, let the clock run, open pages, and tell what is on screen.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.provider.Telephony;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import top.mitarel.rabbit.MainActivity;

public final class Phone {
    public static final Path STUB = Path.of(System.getProperty("stub.dir", "target/stub"));
    private static Process server;

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    /** The pairing code last shown by a management page. */
    public String pageCode;
    private int toastsSeen;
    private ShadowActivity.PermissionsRequest requestSeen;

    private Phone(ActivityController<MainActivity> controller) throws Exception {
        this.controller = controller;
        this.activity = controller.get();
        idle();
    }

    /** Opens the app on a phone whose installed copy (1.0.0, versionCode 1) carries the release key's certificate and may not install apps yet. */
    public static Phone launch() throws Exception {
        startServer();
        Application app = RuntimeEnvironment.getApplication();
        app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo =
                HostPackageManager.signingInfo(new Signature(Files.readAllBytes(STUB.resolve("sign.cer"))));
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        Robolectric.setupContentProvider(SmsStore.class, "sms");
        return new Phone(Robolectric.buildActivity(MainActivity.class).setup());
    }

    /** Starts stubs/server/StubServer.java unless one already answers on 443; it stops when this JVM ends. */
    static synchronized void startServer() throws Exception {
        if (server != null || answers()) return;
        Files.createDirectories(STUB);
        Files.deleteIfExists(STUB.resolve("ready"));
        server = new ProcessBuilder("java", "stubs/server/StubServer.java", STUB.toString())
                .redirectOutput(STUB.resolve("server.log").toFile()).redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        for (int i = 0; i < 1200 && !Files.exists(STUB.resolve("ready")); i++) {
            if (!server.isAlive()) throw new IOException("stub server failed, see " + STUB.resolve("server.log"));
            Thread.sleep(100);
        }
    }

    private static boolean answers() {
        try (Socket socket = new Socket("127.0.0.1", 443)) { return Files.exists(STUB.resolve("ready")); } catch (IOException error) { return false; }
    }

    /** Puts messages into the SMS store, one "type|address|yyyy-MM-dd HH:mm|body" per line. */
    public void receiveSms(List<String> lines) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        for (String line : lines) {
            if (line.isBlank()) continue;
            String[] part = line.split("\\|", 4);
            ContentValues values = new ContentValues();
            values.put("type", Integer.parseInt(part[0].trim()));
            values.put("address", part[1]);
            values.put("date", format.parse(part[2]).getTime());
            values.put("body", part[3]);
            activity.getContentResolver().insert(Telephony.Sms.CONTENT_URI, values);
        }
    }

    public void type(String text) throws Exception {
        views(activity.getWindow().getDecorView(), EditText.class).get(0).setText(text.replace("{code}", pageCode == null ? "" : pageCode));
        idle();
    }

    /** Taps the button or switch showing this text. */
    public void tap(String text) throws Exception {
        for (TextView view : views(activity.getWindow().getDecorView(), TextView.class)) {
            if ((view instanceof Button) && text.contentEquals(view.getText())) { view.performClick(); idle(); return; }
        }
        throw new IllegalArgumentException("no button " + text);
    }

    /** Presses the button of the open dialog showing this text. */
    public void press(String text) throws Exception {
        AlertDialog dialog = dialog();
        if (dialog != null) {
            for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
                Button button = dialog.getButton(which);
                if (button != null && button.getVisibility() == View.VISIBLE && text.contentEquals(button.getText())) { button.performClick(); idle(); return; }
            }
        }
        throw new IllegalArgumentException("no dialog button " + text);
    }

    /** Answers the app's last permission request, as the system dialog does. */
    public void answerPermission(boolean grant) throws Exception {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) throw new IllegalStateException("no permission request");
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        else shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(request.requestedPermissions);
        requestSeen = request;
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle();
    }

    /** In the system settings, takes READ_SMS away from the app. */
    public void revokeSms() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_SMS);
    }

    /** In the system settings, allows the app to install unknown apps. */
    public void allowInstalls() {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
    }

    public void leave() throws Exception { controller.pause().stop(); idle(); }

    public void back() throws Exception { controller.restart().resume(); idle(); }

    /** Lets the clock run, with the app doing whatever falls due meanwhile. */
    public void waitMinutes(int minutes) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes));
        idle();
    }

    /** Waits until the app's worker threads and its main thread have nothing left to do now. */
    public void idle() throws Exception {
        for (int round = 0; round < 1000; round++) {
            for (ExecutorService worker : workers()) {
                try { worker.submit(() -> { }).get(60, TimeUnit.SECONDS); } catch (RejectedExecutionException closed) { }
            }
            if (shadowOf(Looper.getMainLooper()).isIdle()) return;
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private List<ExecutorService> workers() throws IllegalAccessException {
        List<ExecutorService> workers = new ArrayList<>();
        List<Object> owners = new ArrayList<>(List.of(activity));
        for (int i = 0; i < owners.size(); i++) {
            for (Field field : owners.get(i).getClass().getDeclaredFields()) {
                field.setAccessible(true);
                Object value = field.get(owners.get(i));
                if (value instanceof ExecutorService) workers.add((ExecutorService) value);
                else if (value != null && !owners.contains(value) && value.getClass().getName().startsWith("top.mitarel.rabbit.")) owners.add(value);
            }
        }
        return workers;
    }

    public String status() throws Exception {
        Field status = MainActivity.class.getDeclaredField("status");
        status.setAccessible(true);
        return ((TextView) status.get(activity)).getText().toString();
    }

    /** The dialog showing now, or null. */
    public AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Every text the open dialog shows: title, message, its own views and buttons. */
    public List<String> dialogTexts() {
        AlertDialog dialog = dialog();
        return dialog == null ? List.of() : texts(dialog.getWindow().getDecorView());
    }

    /** The latest toast, if one was shown since the last call, else null. */
    public String newToast() {
        if (ShadowToast.shownToastCount() == toastsSeen) return null;
        toastsSeen = ShadowToast.shownToastCount();
        return ShadowToast.getTextOfLatestToast();
    }

    public String lastToast() { return ShadowToast.getTextOfLatestToast(); }

    /** Intents the app started since the last call, but the permission request, which pendingPermission tells. */
    public List<Intent> newIntents() {
        List<Intent> intents = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) intents.add(intent);
        }
        return intents;
    }

    /** A permission request not yet answered, or null. */
    public ShadowActivity.PermissionsRequest pendingPermission() {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        return request == requestSeen ? null : request;
    }

    public List<String> screenTexts() { return texts(activity.getWindow().getDecorView()); }

    private static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        for (TextView view : views(root, TextView.class)) {
            String text = view.getText().toString();
            if (view instanceof EditText) texts.add("[输入框] " + (text.isEmpty() ? "（" + view.getHint() + "）" : text));
            else if (view instanceof Switch) texts.add((((Switch) view).isChecked() ? "[开] " : "[关] ") + text);
            else if (view instanceof Button) texts.add("[" + text + "]");
            else if (!text.isEmpty()) texts.add(text);
        }
        return texts;
    }

    private static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (root.getVisibility() != View.VISIBLE) return found;
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    /** Draws the screen, and an open dialog over it, into a PNG file. */
    public void screenshot(File file) throws IOException {
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        AlertDialog dialog = dialog();
        if (dialog != null) {
            canvas.drawColor(Color.argb(120, 0, 0, 0));
            View window = dialog.getWindow().getDecorView();
            canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        try (OutputStream output = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, output); }
    }

    /** What a browser shows for the page: its text; it also keeps the pairing code the page shows. */
    public String open(String url) throws IOException { return page(request(url, null)); }

    /** Submits a form of the management page, e.g. "device=ID" to /android/remove. */
    public String submit(String url, String form) throws IOException { return page(request(url, form)); }

    private String page(String html) {
        Matcher code = Pattern.compile("id=\"code\">([^<]+)<").matcher(html);
        if (code.find()) pageCode = code.group(1);
        return html.replaceAll("<(li|h1|h2|p)>", "\n").replaceAll("<[^>]+>", " ").replaceAll(" +", " ").trim();
    }

    private static String request(String url, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (form != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
