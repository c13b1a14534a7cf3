/*
 * The start: runs MainActivity under Robolectric (the Android host here) against the server
 * stand-in, plays a file of user actions, and after each prints what is on screen and writes a
 * PNG screenshot to target/start/. With no file it opens the app and prints the first screen.
 * Actions, one per line ("#" starts a comment):
 *   type TEXT          type into the code field; {code} stands for the code the last page showed
 *   tap TEXT           tap the button or switch showing TEXT
 *   press TEXT         press the open dialog's button showing TEXT
 *   grant | deny       answer the system's permission request
 *   leave | return     leave the app (pause) and come back to it (resume)
 *   revoke-sms         take READ_SMS away in the system settings
 *   allow-install      allow installing unknown apps in the system settings
 *   wait N             let N minutes of clock pass
 *   sms FILE           messages arrive: one "type|address|yyyy-MM-dd HH:mm|body" per line
 *   open URL           open a page in the browser
 * An intent the app starts takes the user out of the app (the browser opens the page it names);
 * "return" comes back.
 */
package host;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    public static void main(String[] args) {
        if (args.length > 0) System.setProperty("start.actions", args[0]);
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private int shot;
    private boolean away;
    private String page = "";

    @Test
    public void run() throws Exception {
        Phone phone = Phone.launch();
        report(phone, "打开应用");
        String actions = System.getProperty("start.actions", "");
        for (String line : actions.isEmpty() ? List.<String>of() : Files.readAllLines(Path.of(actions))) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] word = line.split(" ", 2);
            String argument = word.length > 1 ? word[1] : "";
            switch (word[0]) {
                case "type": phone.type(argument); break;
                case "tap": phone.tap(argument); break;
                case "press": phone.press(argument); break;
                case "grant": phone.answerPermission(true); break;
                case "deny": phone.answerPermission(false); break;
                case "leave": phone.leave(); away = true; break;
                case "return": phone.back(); away = false; break;
                case "revoke-sms": phone.revokeSms(); break;
                case "allow-install": phone.allowInstalls(); break;
                case "wait": phone.waitMinutes(Integer.parseInt(argument)); break;
                case "sms": phone.receiveSms(Files.readAllLines(Path.of(argument))); break;
                case "open": page = "浏览器 " + argument + "\n" + phone.open(argument) + "\n"; break;
                default: throw new IllegalArgumentException("unknown action: " + line);
            }
            report(phone, line);
        }
    }

    private void report(Phone phone, String action) throws Exception {
        StringBuilder out = new StringBuilder("\n==== ").append(action).append(away ? "（应用在后台）" : "").append('\n').append(page);
        page = "";
        for (String text : phone.screenTexts()) out.append("  ").append(text.replace("\n", "\n  ")).append('\n');
        out.append("状态: ").append(phone.status()).append('\n');
        List<String> dialog = phone.dialogTexts();
        if (!dialog.isEmpty()) out.append("对话框: ").append(String.join(" | ", dialog).replace("\n", "\n  ")).append('\n');
        String toast = phone.newToast();
        if (toast != null) out.append("提示: ").append(toast).append('\n');
        if (phone.pendingPermission() != null) {
            out.append("系统权限请求: ").append(String.join(", ", phone.pendingPermission().requestedPermissions))
                    .append("（请求码 ").append(phone.pendingPermission().requestCode).append("）\n");
        }
        List<Intent> intents = phone.newIntents();
        for (Intent intent : intents) {
            out.append("启动: ").append(intent.getAction()).append(' ').append(intent.getData());
            if (intent.getType() != null) out.append(" 类型 ").append(intent.getType());
            if ((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0) out.append(" 授予读取权限");
            out.append('\n');
            if (Intent.ACTION_VIEW.equals(intent.getAction()) && "https".equals(intent.getScheme())) {
                out.append("浏览器 ").append(intent.getData()).append('\n').append(phone.open(intent.getDataString())).append('\n');
            }
        }
        if (!intents.isEmpty() && !away) {
            phone.leave();
            away = true;
            out.append("（已离开应用；return 返回）\n");
        }
        File file = new File("target/start/" + String.format("%02d", shot++) + ".png");
        file.getParentFile().mkdirs();
        phone.screenshot(file);
        out.append("截图: ").append(file.getPath());
        System.out.println(out);
    }
}
