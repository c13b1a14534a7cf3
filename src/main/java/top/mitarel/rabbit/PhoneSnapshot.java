/*
 * Builds a JSON object with an "info" object of device fields and an "sms" array that stays empty
 * unless SMS is requested. When it is, READ_SMS is checked first and a SecurityException is thrown
 * without it, which MainActivity.task maps to its permission hint.
 */
package top.mitarel.rabbit;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;
import android.os.Build;
import android.os.StatFs;
import android.provider.Telephony;

import org.json.JSONArray;
import org.json.JSONObject;

final class PhoneSnapshot {
    static JSONObject collect(Context c, boolean includeSms) throws Exception {
        JSONObject info = new JSONObject(); info.put("manufacturer", Build.MANUFACTURER); info.put("model", Build.MODEL); info.put("android", Build.VERSION.RELEASE);
        info.put("app_version", c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName);
        // Clamps the capacity reading to 0..100, so a negative value from an unsupported property
        // becomes 0.
        info.put("battery", Math.max(0, Math.min(100, ((BatteryManager) c.getSystemService(Context.BATTERY_SERVICE)).getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY))));
        ActivityManager.MemoryInfo m = new ActivityManager.MemoryInfo(); ((ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(m);
        info.put("memory_total", m.totalMem); info.put("memory_available", m.availMem);
        // StatFs on the app's files directory measures the volume that holds the app's internal
        // storage.
        StatFs s = new StatFs(c.getFilesDir().getAbsolutePath()); info.put("storage_total", s.getTotalBytes()); info.put("storage_available", s.getAvailableBytes());
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE); NetworkCapabilities n = cm.getNetworkCapabilities(cm.getActiveNetwork());
        // VPN is tested first, so a VPN over Wi-Fi reports "VPN". No active network yields null
        // capabilities and the offline label.
        info.put("network", n == null ? "离线" : n.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ? "VPN" : n.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "Wi-Fi" : n.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "移动网络" : "其他网络");
        JSONArray sms = new JSONArray();
        if (includeSms) {
            if(c.checkSelfPermission(android.Manifest.permission.READ_SMS)!=PackageManager.PERMISSION_GRANTED) throw new SecurityException("短信权限未授予，请关闭短信选项或在系统设置中授权");
            android.os.Bundle args = new android.os.Bundle();
            // Types 1 and 2 are inbox and sent messages, so drafts, outbox and failed entries are
            // skipped.
            args.putString(android.content.ContentResolver.QUERY_ARG_SQL_SELECTION, "type IN (1,2)");
            // Newest first, with _id breaking ties between messages sharing a timestamp.
            args.putString(android.content.ContentResolver.QUERY_ARG_SQL_SORT_ORDER, Telephony.Sms.DATE + " DESC, " + Telephony.Sms._ID + " DESC");
            args.putInt(android.content.ContentResolver.QUERY_ARG_LIMIT, 100);
            try (Cursor cursor = c.getContentResolver().query(Telephony.Sms.CONTENT_URI, new String[]{Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms.DATE, Telephony.Sms.TYPE}, args, null)) {
                if (cursor == null) throw new IllegalStateException("系统未返回短信数据");
                // Also stops at 100 in case the provider ignores QUERY_ARG_LIMIT.
                while (sms.length() < 100 && cursor.moveToNext()) {
                    // Column indices 0 to 3 follow the projection order above. Addresses are cut
                    // to 200 characters and bodies to 10000.
                    sms.put(new JSONObject().put("address", clip(cursor.getString(0), 200)).put("body", clip(cursor.getString(1), 10_000)).put("date", cursor.getLong(2)).put("type", cursor.getInt(3)));
                }
            }
        }
        return new JSONObject().put("info", info).put("sms", sms);
    }

    /**
     * A null value becomes "", and longer values keep their first max characters, e.g. a
     * 250-character address keeps 200.
     */
    private static String clip(String value, int max) { return value == null ? "" : value.substring(0, Math.min(value.length(), max)); }
}
