/*
 * Drives the main screen through Phone as a user would, checking the device summary, the
 * management page link, and pairing, syncing, clearing and unpairing. Each test starts from a
 * fresh launch. pair and sync are static so SmsTest can reuse them, and sync succeeds only after
 * pair.
 */
package top.mitarel.rabbit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.ImageView;

import host.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Management page on the local server; opening it stores the pairing code it shows in
     * phone.pageCode.
     */
    static final String PAGE = "https://devices.example/android.html";
    Phone phone;
    SharedPreferences prefs;

    @Before public void launch() throws Exception {
        phone = Phone.launch();
        prefs = phone.activity.getSharedPreferences("rabbit", 0);
    }

    /** Pairs with a fresh code from the management page, as the user does. */
    static void pair(Phone phone) throws Exception {
        phone.open(PAGE);
        // Phone.type swaps {code} for that stored code, so the page must be opened first.
        phone.type("{code}");
        phone.tap("配对手机");
        assertEquals("配对成功 · 点击同步上传", phone.status());
    }

    static void sync(Phone phone) throws Exception {
        phone.tap("同步到 PC Manager");
        phone.press("同步");
    }

    @Test public void launchShowsLogoAndFillsSummary() throws Exception {
        assertTrue(String.join("\n", phone.screenTexts()).contains("robolectric robolectric\nAndroid 15 · 电量 "));
        assertEquals("已读取本机信息 · 尚未上传", phone.status());
        // The logo must be the first child of the content root's first child; changing that layout
        // nesting breaks these casts.
        ViewGroup content = (ViewGroup) ((ViewGroup) ((ViewGroup) phone.activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertNotNull(((ImageView) content.getChildAt(0)).getDrawable());
    }

    @Test public void refreshReadsDeviceAgain() throws Exception {
        ShadowBuild.setModel("Pixel 9");
        phone.tap("刷新本机信息");
        // The summary shows the model second, so after setModel it reads robolectric Pixel 9.
        // Index 3 assumes the summary is the fourth entry of screenTexts.
        assertTrue(phone.screenTexts().get(3).startsWith("robolectric Pixel 9\nAndroid 15"));
    }

    @Test public void managementPageOpensInBrowser() throws Exception {
        phone.tap("打开设备管理网页");
        // newIntents drains the queue, so get(0) is the first intent the tap started.
        Intent intent = phone.newIntents().get(0);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(PAGE, intent.getDataString());
    }

    @Test public void pairStoresCredentials() throws Exception {
        pair(phone);
        assertTrue(prefs.getString("id", "").startsWith("dev-"));
        assertFalse(prefs.getString("token", "").isEmpty());
        // Pairing empties the input field, so it shows its hint again.
        assertTrue(phone.screenTexts().contains("[输入框] （粘贴网页生成的 10 分钟配对码）"));
    }

    @Test public void pairRefusesShortAndUsedCodes() throws Exception {
        phone.open(PAGE);
        String code = phone.pageCode;
        // The code with its first character dropped is refused as incomplete. The full code then
        // pairs, and the same code a second time is refused, so each code works once.
        phone.type(code.substring(1));
        phone.tap("配对手机");
        assertEquals("请粘贴完整配对码", phone.status());
        phone.type(code);
        phone.tap("配对手机");
        phone.type(code);
        phone.tap("配对手机");
        assertEquals("配对码或设备凭证已失效，请重新配对", phone.status());
    }

    @Test public void syncNeedsPairingThenUploadsSnapshot() throws Exception {
        phone.tap("同步到 PC Manager");
        assertEquals("请先配对手机", phone.status());
        pair(phone);
        sync(phone);
        assertTrue(phone.status().startsWith("同步成功 · 短信 0 条 · "));
        // The page lists the device by its stored id, with the model and the message count, which
        // is 0 here since SMS access was never granted.
        assertTrue(phone.open(PAGE).contains(prefs.getString("id", "") + " · robolectric · 短信 0 条"));
    }

    @Test public void syncWithRemovedDeviceAsksToPairAgain() throws Exception {
        pair(phone);
        // Removing the device on the server makes its stored token fail on the next sync.
        phone.submit("https://devices.example/android/remove", "device=" + prefs.getString("id", ""));
        sync(phone);
        assertEquals("配对码或设备凭证已失效，请重新配对", phone.status());
    }

    @Test public void clearDropsSnapshotAndKeepsPairing() throws Exception {
        pair(phone);
        sync(phone);
        phone.tap("清除云端数据");
        phone.press("清除");
        assertEquals("云端数据已清除", phone.status());
        // Clearing drops only the snapshot: the device stays listed, and the next sync succeeds
        // with the same credentials.
        assertTrue(phone.open(PAGE).contains(prefs.getString("id", "") + " · 暂无快照"));
        sync(phone);
        assertTrue(phone.status().startsWith("同步成功"));
    }

    @Test public void unpairRemovesCredentials() throws Exception {
        pair(phone);
        phone.tap("解除本机配对");
        phone.press("解除");
        assertEquals("已解除本机配对", phone.status());
        assertFalse(prefs.contains("token"));
        phone.tap("同步到 PC Manager");
        assertEquals("请先配对手机", phone.status());
    }
}
