/*
 * Checks the switch that lets sync include text messages. It covers the explanation dialog and
 * runtime permission behind the switch, the switch state across leaving and returning, and which
 * messages the preview and an upload take from the SMS store that Phone fills.
 */
package top.mitarel.rabbit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import host.Phone;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmsTest {
    static final String SWITCH = "同步最近 100 条收发短信";
    Phone phone;

    @Before public void launch() throws Exception {
        phone = Phone.launch();
    }

    /**
     * Phone.screenTexts marks a checked switch with [开], so this reads the switch state.
     */
    boolean switchOn() { return phone.screenTexts().contains("[开] " + SWITCH); }

    void turnOn() throws Exception {
        phone.tap(SWITCH);
        assertEquals("读取并同步短信", phone.dialogTexts().get(0));
        phone.press("继续授权");
        // The dialog's continue button must issue the permission request, with request code 10.
        assertEquals(10, phone.pendingPermission().requestCode);
        phone.answerPermission(true);
    }

    /** 103 messages a minute apart, inbox and sent in turn, the newest inbox one 12000 characters long, and a newer draft. */
    void receiveMessages() throws Exception {
        List<String> lines = new ArrayList<>();
        // Even i gives type 1 and odd i type 2, one minute apart. For example, i = 61 gives type
        // 2, address +86-061 and time 01:01, while i = 102 is the newest, an inbox message.
        for (int i = 0; i < 103; i++) lines.add((i % 2 + 1) + "|+86-" + String.format("%03d", i) + "|2026-12-01 " + String.format("%02d:%02d", i / 60, i % 60) + "|" + (i == 102 ? "x".repeat(12_000) : "m" + i));
        lines.add("3|+86-draft|2026-12-02 00:00|draft");
        phone.receiveSms(lines);
    }

    @Test public void grantKeepsSwitchOnUntilRevoked() throws Exception {
        turnOn();
        assertTrue(switchOn());
        phone.leave();
        phone.back();
        assertTrue(switchOn());
        phone.revokeSms();
        phone.leave();
        phone.back();
        assertFalse(switchOn());
        // The default of true makes this fail unless the app stored false after noticing the
        // revoke.
        assertFalse(phone.activity.getSharedPreferences("rabbit", 0).getBoolean("sms", true));
    }

    @Test public void cancelOrDenyTurnsSwitchOff() throws Exception {
        phone.tap(SWITCH);
        phone.press("取消");
        assertFalse(switchOn());
        phone.tap(SWITCH);
        phone.press("继续授权");
        phone.answerPermission(false);
        assertFalse(switchOn());
        assertTrue(phone.status().startsWith("未获得短信读取权限"));
    }

    @Test public void previewListsNewestInboxAndSentOnly() throws Exception {
        receiveMessages();
        phone.tap("预览本次采集");
        // Without permission the preview reads no messages.
        assertTrue(String.join("\n", phone.dialogTexts()).contains("短信 0 条"));
        turnOn();
        phone.tap("预览本次采集");
        String text = String.join("\n", phone.dialogTexts());
        assertTrue(text.contains("短信 100 条"));
        assertFalse(text.contains("draft"));
        // Only the newest 100 of the 103 inbox and sent messages, i = 3 to 102, are taken, newest
        // first; the newer draft is left out.
        assertTrue(text.indexOf("+86-102") < text.indexOf("+86-101") && text.contains("+86-003"));
        assertFalse(text.contains("+86-002"));
        // Bodies are cut to 10,000 characters, so the 12,000-character one shrinks.
        assertTrue(text.contains("x".repeat(10_000)) && !text.contains("x".repeat(10_001)));
    }

    @Test public void syncUploadsMessagesWhenOn() throws Exception {
        receiveMessages();
        AppTest.pair(phone);
        turnOn();
        AppTest.sync(phone);
        assertTrue(phone.status().startsWith("同步成功 · 短信 100 条 · "));
    }
}
