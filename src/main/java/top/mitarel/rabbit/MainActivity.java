/*
 * Builds a single-screen, code-constructed UI that lets the user pair the phone, preview a device
 * snapshot and sync it, clear the remote copy, unpair, and check for app updates. Every network or
 * collection action goes through task(), which runs one Job at a time on a single background
 * thread and writes the Job's returned string (or a mapped error) into the status line. The "id"
 * and "token" preferences written by pairing are read by sync and clear. The SMS switch, its
 * stored preference and the READ_SMS permission are kept in step by the toggle listener,
 * onRequestPermissionsResult and onResume.
 */
package top.mitarel.rabbit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.IOException;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * The executor has one thread, so jobs never run concurrently; each Job returns the message
     * that task() shows when it finishes.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(); private interface Job { String run() throws Exception; }
    /**
     * busy is read and written only on the UI thread and blocks a second task while one runs. dp()
     * rounds to the nearest pixel, e.g. 9dp at density 1.5 gives 13.5 + 0.5 = 14.
     */
    private SharedPreferences prefs; private AppUpdater updater; private LinearLayout content; private TextView status, summary; private EditText code; private Switch sms; private boolean busy; private JSONObject snapshot; private int dp(int v){ return (int)(v * getResources().getDisplayMetrics().density + .5f); }
    /**
     * FLAG_SECURE keeps the window out of screenshots and non-secure displays. The insets listener
     * pads the scroll view by the system bar sizes so content is not drawn under them.
     */
    @Override public void onCreate(Bundle b){ super.onCreate(b); getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE); prefs=getSharedPreferences("rabbit",MODE_PRIVATE); updater=new AppUpdater(this); ScrollView scroll=new ScrollView(this); scroll.setFillViewport(true); scroll.setBackgroundColor(Color.rgb(245,246,241)); content=new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(dp(24),dp(24),dp(24),dp(32)); scroll.addView(content); setContentView(scroll); scroll.setOnApplyWindowInsetsListener((v, insets) -> { v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom()); return insets; });
        ImageView logo = new ImageView(this); logo.setImageResource(R.drawable.rabbit); content.addView(logo, new LinearLayout.LayoutParams(dp(96), dp(96))); text("兔子手机助手",28); text("让自己的手机信息，有处可查。",16); text("基础信息仅在点击同步后上传到 devices.example。短信需单独授权；无后台采集。",14);
        // Views are appended in call order, so this sequence is the on-screen layout. The switch
        // starts checked only when the stored preference is true and READ_SMS is already granted.
        // Turning it on without permission shows a consent dialog; cancelling or dismissing
        // unchecks it, and continuing requests the permission with code 10. status is assigned
        // before the final collect(false), which matters because task() writes to it. Clear and
        // unpair read id/token with empty-string defaults when unpaired.
        summary=text("读取设备信息中…",16); button("刷新本机信息", ()->collect(false)); text("连接 PC Manager",21); code=new EditText(this); code.setSingleLine(true); code.setHint("粘贴网页生成的 10 分钟配对码"); code.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS); content.addView(code); button("配对手机", this::pair); button("打开设备管理网页", ()->startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://devices.example/android.html")))); sms=new Switch(this); sms.setText("同步最近 100 条收发短信"); sms.setChecked(prefs.getBoolean("sms",false)&&checkSelfPermission(android.Manifest.permission.READ_SMS)==PackageManager.PERMISSION_GRANTED); content.addView(sms); sms.setOnCheckedChangeListener((toggle,on)->{ prefs.edit().putBoolean("sms",on).apply(); snapshot=null; if(on&&checkSelfPermission(android.Manifest.permission.READ_SMS)!=PackageManager.PERMISSION_GRANTED) new AlertDialog.Builder(this).setTitle("读取并同步短信").setMessage("开启后，点击同步会将最近 100 条收发短信的号码、时间和正文（每条最多 10000 字符）发送到你配对的 PC Manager，可能包含验证码和私人内容。只保存最新快照。").setNegativeButton("取消",(d,w)->sms.setChecked(false)).setPositiveButton("继续授权",(d,w)->requestPermissions(new String[]{android.Manifest.permission.READ_SMS},10)).setOnCancelListener(d->sms.setChecked(false)).show(); }); text("短信关闭时同步，将清除云端旧短信。只读取普通收发短信，不含彩信和 RCS。",13); button("预览本次采集", ()->collect(true)); button("同步到 PC Manager", this::sync); button("清除云端数据", ()->new AlertDialog.Builder(this).setTitle("清除这台手机的云端信息？").setMessage("删除云端基础信息和短信快照，保留配对。不会删除手机短信。").setNegativeButton("取消",null).setPositiveButton("清除",(d,w)->task(()->{ Api.post("clear",new JSONObject(),prefs.getString("id",""),prefs.getString("token","")); return "云端数据已清除"; })).show()); button("解除本机配对", ()->new AlertDialog.Builder(this).setMessage("移除手机上的配对凭证。云端设备和数据可在管理网页中移除。").setNegativeButton("取消",null).setPositiveButton("解除",(d,w)->{ if(busy)return; prefs.edit().remove("id").remove("token").apply(); code.setText(""); status.setText("已解除本机配对"); }).show()); button("检查应用更新", ()->updater.check(true)); status=text(prefs.contains("token")?"已配对 · 点击同步上传":"尚未配对 · 在网页登录后生成配对码",14); text("版本 1.0.0 · Android 10+",12); collect(false); }
    /**
     * Adds the view to content immediately and returns it so callers can keep a reference, as with
     * summary and status.
     */
    private TextView text(String s,int sp){ TextView v=new TextView(this); v.setText(s); v.setTextSize(sp); v.setTextColor(Color.rgb(39,58,49)); v.setPadding(0,dp(8),0,dp(8)); content.addView(v); return v; }
    /**
     * Every button fills the row at a fixed 54dp height.
     */
    private void button(String s, Runnable r){ Button b=new Button(this); b.setText(s); b.setAllCaps(false); content.addView(b, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(54))); b.setOnClickListener(v->r.run()); }
    /**
     * The default message is the SMS-permission text, and the empty SecurityException catch keeps
     * it, so a missing READ_SMS surfaces as that hint. IOException messages are shown as-is and
     * all other failures get a generic message. busy is cleared on the UI thread only if the
     * activity still exists.
     */
    private void task(Job job){ if(busy){ status.setText("正在处理，请稍候"); return; } busy=true; status.setText("正在处理…"); worker.execute(()->{ String message="系统未允许读取短信。请在应用权限中查看；也可关闭短信选项继续同步基础信息。"; try{ message=job.run(); } catch(SecurityException e){} catch(Exception e){ message=e instanceof IOException?e.getMessage():"操作失败，请刷新或检查网络、权限后重试"; } final String finalMessage=message; runOnUiThread(()->{ if(!isDestroyed()){ busy=false; status.setText(finalMessage); } }); }); }
    /**
     * The code must be exactly 16 characters of letters, digits, "_" or "-"; a 15-character paste
     * is rejected before any job starts. Pairing sends empty credentials, and commit() stores
     * device_id and token synchronously before the success message returns. A response missing
     * either key throws and yields the generic failure.
     */
    private void pair(){ String pairingCode=code.getText().toString().trim(); if(!pairingCode.matches("[A-Za-z0-9_-]{16}")){ status.setText("请粘贴完整配对码"); return; } task(()->{ JSONObject r=Api.post("pair",new JSONObject().put("code",pairingCode),"",""); prefs.edit().putString("id",r.getString("device_id")).putString("token",r.getString("token")).commit(); runOnUiThread(()->code.setText("")); return "配对成功 · 点击同步上传"; }); }
    /**
     * SMS is read only for a preview with the switch on, so the refresh button and the startup
     * call never touch messages. The summary and the preview dialog are built on the UI thread
     * after the background collection.
     */
    private void collect(boolean preview){ boolean readSms=preview&&sms!=null&&sms.isChecked(); task(()->{ JSONObject full=PhoneSnapshot.collect(this,readSms); runOnUiThread(()->{ if(isDestroyed())return; snapshot=full; JSONObject info=full.optJSONObject("info"); summary.setText(info.optString("manufacturer")+" "+info.optString("model")+"\nAndroid "+info.optString("android")+" · 电量 "+info.optInt("battery")+"% · "+info.optString("network")+"\n内存可用 "+gib(info.optLong("memory_available"))+" / "+gib(info.optLong("memory_total"))+"\n存储可用 "+gib(info.optLong("storage_available"))+" / "+gib(info.optLong("storage_total"))); if(preview){ TextView t=new TextView(this); t.setPadding(dp(20),dp(12),dp(20),dp(12)); t.setTextIsSelectable(true); t.setText(previewText(full)); ScrollView scroll=new ScrollView(this); scroll.addView(t); new AlertDialog.Builder(this).setTitle("本次采集预览（尚未上传）").setView(scroll).setPositiveButton("关闭",null).show(); } }); return "已读取本机信息 · 尚未上传"; }); }
    /**
     * info is pretty-printed with indent 2, then one block per message. Any JSON error stops
     * appending and returns whatever text was built so far.
     */
    private String previewText(JSONObject full){ StringBuilder b=new StringBuilder(); try{ b.append(full.getJSONObject("info").toString(2)); JSONArray sms=full.getJSONArray("sms"); b.append("\n\n短信 ").append(sms.length()).append(" 条\n"); for(int i=0;i<sms.length();i++){ JSONObject m=sms.getJSONObject(i); b.append("\n").append(m.getString("address")).append(" · ").append(new Date(m.getLong("date"))).append("\n").append(m.getString("body")).append("\n"); } }catch(Exception e){} return b.toString(); }
    /**
     * Divides bytes by 1024³, e.g. 8589934592 gives "8.0 GiB"; Locale.ROOT keeps a dot as the
     * decimal separator.
     */
    private static String gib(long b){ return String.format(Locale.ROOT,"%.1f GiB",b/(1024d*1024*1024)); }
    /**
     * Returns without a message when busy, and requires a stored token. includeSms is captured
     * before the dialog, so toggling the switch while it is open does not change the upload. A
     * fresh snapshot is collected for the upload rather than reusing the cached one, and sms_count
     * is read from the response.
     */
    private void sync(){ if(busy)return; if(!prefs.contains("token")){ status.setText("请先配对手机"); return; } boolean includeSms=sms.isChecked(); new AlertDialog.Builder(this).setTitle("确认同步到 PC Manager").setMessage(includeSms?"上传基础设备信息及最近 100 条短信（号码、时间和正文）。云端仅保留最新快照。":"上传基础设备信息，并清除云端旧短信快照。").setNegativeButton("取消",null).setPositiveButton("同步",(d,w)->task(()->{ JSONObject r=Api.post("sync",PhoneSnapshot.collect(this,includeSms),prefs.getString("id",""),prefs.getString("token","")); return "同步成功 · 短信 "+r.getInt("sms_count")+" 条 · "+java.text.DateFormat.getTimeInstance().format(new Date()); })).show(); }
    /**
     * Granting rechecks the switch, which re-runs its listener and stores true with no dialog,
     * since permission now exists. An empty result array, as when the request is interrupted, is
     * treated like a denial.
     */
    @Override public void onRequestPermissionsResult(int r,String[] p,int[] g){ super.onRequestPermissionsResult(r,p,g); if(r==10&&g.length>0&&g[0]==PackageManager.PERMISSION_GRANTED) sms.setChecked(true); if(r==10&&(g.length==0||g[0]!=PackageManager.PERMISSION_GRANTED)){ sms.setChecked(false); status.setText("未获得短信读取权限，仍可同步基础信息。部分系统/安装来源限制短信权限，请查看系统应用权限设置。"); } }
    /**
     * Unchecking after a revoked permission also fires the listener, which stores false. onDestroy
     * interrupts any running job with shutdownNow and drops the cached snapshot.
     */
    @Override protected void onResume(){ super.onResume(); if(updater!=null)updater.resume(); if(sms!=null&&checkSelfPermission(android.Manifest.permission.READ_SMS)!=PackageManager.PERMISSION_GRANTED)sms.setChecked(false); } @Override protected void onPause(){ if(updater!=null)updater.pause(); super.onPause(); } @Override protected void onDestroy(){ if(updater!=null)updater.close(); worker.shutdownNow(); snapshot=null; super.onDestroy(); }
}
