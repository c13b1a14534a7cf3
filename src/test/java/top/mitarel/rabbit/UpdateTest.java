/*
 * Exercises the update flow: at launch the app offers release 1.0.1 from the local server, then
 * downloads and checks it, asks for the right to install unknown apps and hands the file to the
 * installer. The tests cover the up-to-date case, the settings round trip, refusal of a changed or
 * differently signed release, and the five-minute recheck.
 */
package top.mitarel.rabbit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.Signature;
import android.provider.Settings;

import host.HostPackageManager;
import host.Phone;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    static final String FAILED = "更新下载或校验失败，请从菜单重试";
    Phone phone;

    @Before public void launch() throws Exception {
        phone = Phone.launch();
        // Launch itself runs a check, so every test starts with this offer showing.
        assertEquals("发现新版本 1.0.1", phone.dialogTexts().get(0));
    }

    void download() throws Exception {
        phone.press("下载更新");
    }

    @Test public void sameVersionIsUpToDate() throws Exception {
        phone.press("稍后");
        // Raising the installed versionCode from 1 to 2 makes the manual check report up to date
        // and open no dialog.
        shadowOf(phone.activity.getPackageManager()).getInternalMutablePackageInfo(phone.activity.getPackageName()).setLongVersionCode(2);
        phone.tap("检查应用更新");
        assertEquals("当前已是最新版本", phone.lastToast());
        assertNull(phone.dialog());
    }

    @Test public void installAsksForPermissionThenStartsInstaller() throws Exception {
        download();
        assertEquals("更新已下载", phone.dialogTexts().get(0));
        phone.press("安装");
        // The phone may not install apps yet, so installing first sends the user to settings.
        phone.press("去设置");
        Intent settings = phone.newIntents().get(0);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:top.mitarel.rabbit", settings.getDataString());
        phone.leave();
        phone.allowInstalls();
        // Returning with installs allowed starts the installer on the provider's content URI, with
        // read access granted on it.
        phone.back();
        Intent installer = phone.newIntents().get(0);
        assertEquals("content://top.mitarel.rabbit.updates/update.apk", installer.getDataString());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test public void returningWithoutPermissionDoesNotInstall() throws Exception {
        download();
        phone.press("安装");
        phone.press("去设置");
        // Drains the settings intent so the later isEmpty check sees only what returning starts.
        phone.newIntents();
        phone.leave();
        phone.back();
        assertEquals("未允许安装。稍后可从菜单检查更新，再次安装。", phone.lastToast());
        assertTrue(phone.newIntents().isEmpty());
    }

    @Test public void alteredReleaseIsRefused() throws Exception {
        Path release = Phone.STUB.resolve("release/rabbit-phone-1.0.1.apk");
        byte[] original = Files.readAllBytes(release);
        byte[] altered = original.clone();
        // Flipping the lowest bit of the middle byte, for example byte 500 of 1000, is enough to
        // fail verification.
        altered[altered.length / 2] ^= 1;
        try {
            Files.write(release, altered);
            download();
        } finally {
            // The server reads this file for later tests too, so the original bytes are restored
            // even when the download throws.
            Files.write(release, original);
        }
        assertFailed();
    }

    @Test public void foreignSignerIsRefused() throws Exception {
        // The installed app now reports another certificate, so a release signed with the release
        // key no longer matches it.
        shadowOf(phone.activity.getPackageManager()).getInternalMutablePackageInfo(phone.activity.getPackageName()).signingInfo =
                HostPackageManager.signingInfo(new Signature(Files.readAllBytes(Phone.STUB.resolve("tls.cer"))));
        download();
        assertFailed();
    }

    void assertFailed() {
        assertEquals(FAILED, phone.lastToast());
        assertNull(phone.dialog());
        // A failed update leaves neither the finished file nor the partial download in the cache.
        assertFalse(new File(phone.activity.getCacheDir(), "update.apk").exists());
        assertFalse(new File(phone.activity.getCacheDir(), "update.part").exists());
    }

    @Test public void checksAgainEveryFiveMinutesOnlyWhileResumed() throws Exception {
        phone.press("稍后");
        // No new check runs within four minutes; the fifth minute brings the offer back.
        phone.waitMinutes(4);
        assertNull(phone.dialog());
        phone.waitMinutes(1);
        assertEquals("发现新版本 1.0.1", phone.dialogTexts().get(0));
        phone.press("稍后");
        phone.leave();
        // Clearing the log first means only checks started after leaving could match.
        ShadowLog.clear();
        phone.waitMinutes(10);
        assertTrue(ShadowLog.getLogsForTag("AppUpdater").stream().noneMatch(log -> log.msg.startsWith("check_started")));
    }
}
