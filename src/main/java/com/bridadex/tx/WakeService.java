/*
 * Runs a foreground service that keeps the process alive and polls a server for wake-up call
 * requests on a background thread. The static helpers `refresh` and `stopRing` reach the running
 * instance only through start intents, which `onStartCommand` dispatches. `loop` calls `fetch` and
 * then `handle`, which filters each request and hands it to the main thread through `ring`. On the
 * main thread, `startRingUi` posts a full-screen call notification and starts the ringtone,
 * vibration, speech and a wake lock. `stopRingInternal` undoes all of these, whether it is called
 * explicitly, by the timeout or from `onDestroy`.
 */
package com.bridadex.tx;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 前台服务：保持在线，并轮询云端来电唤起请求。
 * 检测到来电时弹出全屏来电通知，并播放铃声、震动和语音提醒；
 * 调用 stopRing 或超过 40 秒自动停止。
 */
public class WakeService extends Service {

    /**
     * These action strings are the only commands `onStartCommand` tells apart; an intent with any
     * other action, or a null intent after a sticky restart, simply makes sure the worker thread
     * is running.
     */
    public static final String ACTION_REFRESH  = "com.bridadex.tx.WAKE_REFRESH";
    public static final String ACTION_STOP_RING = "com.bridadex.tx.STOP_RING";
    public static final String ACTION_VISIBLE  = "com.bridadex.tx.APP_VISIBLE";

    private static final String API = "https://wake.example/api/v1/wake.php";
    /** 保持在线通道（静音，不震动） */
    private static final String CH_LIVE = "qzg_live";
    /** 消息通道 */
    private static final String CH_MSG  = "qzg_msg";
    /** 来电通道：高优先级，通道本身静音不震动，铃声和震动由服务自己控制 */
    private static final String CH_CALL = "qzg_call";
    /**
     * `ID_CALL` is reused for every incoming call, so a new call replaces the previous call
     * notification instead of stacking, and `stopRingInternal` can cancel it without knowing the
     * call id.
     */
    private static final int ID_LIVE = 1001;
    private static final int ID_CALL = 1002;

    private static final int POLL_MS = 15000;
    /** 来电提醒最长持续时间，超过自动停 */
    private static final int RING_MS = 40000;

    /**
     * Set true in `onCreate` and false if the service cannot enter the foreground or is destroyed;
     * `onStartCommand` refuses to run while it is false.
     */
    public static volatile boolean alive = false;
    /**
     * Written from any thread through `setVisible` and read by the worker thread in `handle`,
     * hence volatile.
     */
    private static volatile boolean appVisible = false;

    /**
     * Cleared by `onDestroy` to end `loop`; the worker only notices after its current request or
     * sleep finishes, which can take up to 30 s.
     */
    private volatile boolean running = true;
    private Thread worker;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Ids already rung in this process; touched only by the worker thread inside `handle`.
     */
    private final Set<String> rungIds = new HashSet<>();
    /**
     * Id of the call currently ringing, or empty when nothing rings; the delayed timeout compares
     * against it so that it stops only its own call.
     */
    private String ringingCallId = "";

    /** 来电唤醒锁：来电时获取，停止响铃时释放 */
    private PowerManager.WakeLock wakeLock;
    /** 来电铃声播放器 */
    private MediaPlayer ringPlayer;
    /** 系统震动器 */
    private Vibrator vibrator;
    /** 来电语音播报 */
    private TextToSpeech callTts;
    private boolean callTtsInit;

    /** 外部刷新：启动服务以确保轮询线程在运行 */
    public static void refresh(Context ctx) {
        try {
            Intent it = new Intent(ctx, WakeService.class);
            it.setAction(ACTION_REFRESH);
            // On API 26+ a plain `startService` from the background throws
            // `IllegalStateException`, so the foreground variant is tried only after that fails;
            // `onCreate` then calls `startForeground` as that variant requires.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    ctx.startService(it);
                } catch (Throwable e) {
                    ctx.startForegroundService(it);
                }
            } else {
                ctx.startService(it);
            }
        } catch (Throwable ignored) {
            /* 启动失败时不让整个 App 崩溃 */
        }
    }

    /** 记录 App 是否在前台；前台可见时不响铃 */
    public static void setVisible(Context ctx, boolean visible) {
        // Only the static flag changes; the context argument is not used.
        appVisible = visible;
    }

    public static void stopRing(Context ctx) {
        try {
            Intent it = new Intent(ctx, WakeService.class);
            it.setAction(ACTION_STOP_RING);
            // Delivered to `onStartCommand`, which stops the ringing before any token check, so
            // stopping works even after logout.
            ctx.startService(it);
        } catch (Exception ignored) {}
    }

    @Override public void onCreate() {
        super.onCreate();
        alive = true;
        try { createChannels(); } catch (Throwable ignored) {}
        try {
            // This must run in `onCreate` before any other work, because a service started with
            // `startForegroundService` is expected to call `startForeground` soon after it starts.
            startForeground(ID_LIVE, liveNotification());
        } catch (Throwable e) {
            // 无法进入前台时：记录原因，停掉服务，不让进程崩
            try {
                CrashHandler.install(getApplicationContext());
                CrashHandler.noteRuntime(getApplicationContext(), "startForeground 被系统拒绝："
                        + e.getClass().getName() + " / " + e.getMessage());
            } catch (Throwable ignored) {}
            // With `alive` false, any start intent still queued is turned away by `onStartCommand`
            // instead of starting the worker.
            alive = false;
            try { stopForeground(true); } catch (Throwable ex) {}
            try { stopSelf(); } catch (Throwable ex) {}
            return;
        }
        // 轮询线程在 onStartCommand 中启动
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 已判定不可用时直接停掉
        if (!alive) {
            try { stopSelf(); } catch (Throwable ignored) {}
            return START_NOT_STICKY;
        }
        if (intent != null && ACTION_STOP_RING.equals(intent.getAction())) {
            stopRingInternal();
            return START_STICKY;
        }
        // 刷新时若无 token（已退出登录），停止服务
        String tk = prefs().getString("token", "");
        // Only a refresh with an empty token shuts the service down; other intents start the
        // worker, which then idles in `loop` until a token appears.
        if (intent != null && ACTION_REFRESH.equals(intent.getAction()) && (tk == null || tk.isEmpty())) {
            stopRingInternal();
            stopSelf();
            return START_NOT_STICKY;
        }
        // This guard keeps a single poll thread even though `refresh` may be called many times; a
        // dead thread is replaced and `running` is reset first.
        if (worker == null || !worker.isAlive()) {
            running = true;
            worker = new Thread(new Runnable() { public void run() { loop(); } }, "qzg-wake");
            worker.start();
        }
        return START_STICKY;
    }

    @Override public void onDestroy() {
        alive = false;
        running = false;
        // This runs before the TTS shutdown so that playback is stopped while `callTts` is still
        // set.
        stopRingInternal();
        try {
            if (callTts != null) {
                callTts.stop();
                callTts.shutdown();
                callTts = null;
            }
        } catch (Throwable ignored) {}
        super.onDestroy();

    }

    @Override public IBinder onBind(Intent intent) { return null; }

    private SharedPreferences prefs() { return MainActivity.prefs(this); }

    // ===== 通知 =====

    /** 常驻保活通知：静默，不响不震 */
    private Notification liveNotification() {
        Intent it = new Intent(this, MainActivity.class);
        // Request code 0 with `FLAG_UPDATE_CURRENT` is shared with `showSimple`, so both
        // notifications reuse and refresh the same pending intent to open the main screen.
        PendingIntent pi = PendingIntent.getActivity(this, 0, it,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            b = new Notification.Builder(this, CH_LIVE);
        } else {
            b = new Notification.Builder(this);
        }
        b.setContentTitle("全州购 保持在线")
                .setContentText("来电提醒已开启，点开可回到 App")
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentIntent(pi)
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_LOW);
        return b.build();
    }

    private void createChannels() {
        // Notification channels exist only from API 26; older systems take sound and priority from
        // the builder instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // 保持在线（低 importance，静音）
        NotificationChannel live = new NotificationChannel(CH_LIVE, "保持在线", NotificationManager.IMPORTANCE_LOW);
        live.setShowBadge(false);
        nm.createNotificationChannel(live);
        // 消息（默认 importance）
        NotificationChannel msg = new NotificationChannel(CH_MSG, "消息通知", NotificationManager.IMPORTANCE_DEFAULT);
        nm.createNotificationChannel(msg);
        // 来电（HIGH；通道本身静音，铃声由服务自己播放）
        NotificationChannel call = new NotificationChannel(CH_CALL, "视频语音来电", NotificationManager.IMPORTANCE_HIGH);
        // The call channel has no sound or vibration, so the looping `MediaPlayer` and `Vibrator`
        // can be stopped exactly when `stopRingInternal` runs.
        call.setSound(null, null);
        call.enableVibration(false); // 震动统一由 startVibrate/stopRingInternal 控制
        call.setShowBadge(true);
        call.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC); // 锁屏上完整显示
        nm.createNotificationChannel(call);
    }

    /** 显示一条简单通知 */
    public static void showSimple(Context ctx, String title, String text) {
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating the channel here lets this static helper work even when the service
                // never ran `createChannels`.
                nm.createNotificationChannel(new NotificationChannel(CH_MSG, "消息通知",
                        NotificationManager.IMPORTANCE_DEFAULT));
            }
            Intent it = new Intent(ctx, MainActivity.class);
            PendingIntent pi = PendingIntent.getActivity(ctx, 0, it,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder b;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                b = new Notification.Builder(ctx, CH_MSG);
            } else {
                b = new Notification.Builder(ctx);
            }
            b.setContentTitle(title).setContentText(text)
                    .setSmallIcon(android.R.drawable.stat_notify_chat)
                    .setContentIntent(pi)
                    .setAutoCancel(true);
            // The id falls in 2000–2999, for example 2437 when the clock ends in 437 ms, so it
            // stays clear of 1001 and 1002. Two messages posted in the same millisecond of
            // different seconds share an id and replace each other.
            nm.notify((int) (System.currentTimeMillis() % 1000) + 2000, b.build());
        } catch (Exception ignored) {}
    }

    // ===== 轮询 =====

    private void loop() {
        int fail = 0;
        while (running) {
            // The token is read again on every pass, so logging in or out takes effect within one
            // sleep interval without restarting the thread.
            String token = prefs().getString("token", "");
            if (token == null || token.isEmpty()) {
                sleep(3000);
                continue; // 未登录时保持静默，不做任何网络
            }
            boolean ok = false;
            try {
                JSONObject json = fetch(token);
                if (json != null && json.optBoolean("ok")) {
                    fail = 0;
                    handle(json);
                    ok = true;
                }
            } catch (Exception ignored) {}
            // A non-200 reply, a body without `ok` true and an exception all count as failures;
            // any success resets the count.
            if (!ok) fail++;
            // 连续失败超过 3 次时放慢轮询
            sleep(fail > 3 ? 30000 : POLL_MS);
        }
    }

    private JSONObject fetch(String token) throws Exception {
        // `last_wake_id` is written by `handle` for each request that rings, so the server is
        // asked only for requests after the last one rung.
        String since = prefs().getString("last_wake_id", "");
        // The current time in milliseconds is added so that each poll URL differs.
        // The system property `wake.api` points a run or a test at another server.
        String urlStr = System.getProperty("wake.api", API) + "?act=poll&since=" + URLEncoder.encode(since != null ? since : "", "UTF-8")
                + "&t=" + System.currentTimeMillis();
        HttpURLConnection c = (HttpURLConnection) new URL(urlStr).openConnection();
        c.setConnectTimeout(8000);
        c.setReadTimeout(10000);
        c.setRequestProperty("Authorization", "Bearer " + token);
        c.setRequestProperty("Accept", "application/json");
        c.setRequestProperty("User-Agent", "QzgTxApp/2.0.6");
        try {
            // Any non-200 status returns null without reading the body; `disconnect` still runs in
            // the `finally`.
            if (c.getResponseCode() != 200) return null;
            StringBuilder sb = new StringBuilder();
            BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
            // Lines are joined without separators, which is harmless for JSON.
            String line; while ((line = br.readLine()) != null) sb.append(line);
            br.close();
            return new JSONObject(sb.toString());
        } finally {
            c.disconnect();
        }
    }

    private void handle(JSONObject json) {
        JSONArray list = json.optJSONArray("list");
        if (list == null) return;
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            if (o == null) continue;
            // Entries without an id are skipped because the id drives deduplication and the
            // `since` cursor.
            String id = o.optString("id", "");
            if (id.isEmpty()) continue;
            long ts = o.optLong("ts", 0);
            // 只响最近 60s 内的来电；更早的请求静默跳过
            if (System.currentTimeMillis() / 1000 - ts > 60) continue;
            if (rungIds.contains(id)) continue;
            // App 已在前台(可视)：不再弹系统来电通知
            if (appVisible) continue;
            rungIds.add(id);
            // When the 31st id is added, the whole set is emptied, so memory stays bounded and old
            // ids may be accepted again.
            if (rungIds.size() > 30) rungIds.clear();
            prefs().edit().putString("last_wake_id", id).apply();
            String kind = o.optString("kind", "video");
            // The kind defaults to video, and the name defaults to the placeholder that
            // `startRingUi` treats as no name.
            ring(id, o.optInt("from", 0), o.optString("name", "好友"), kind);
        }
    }

    private void ring(final String callId, final int from, final String name, final String kind) {
        // Notifications, `MediaPlayer`, TTS and the delayed timeout all run on the main looper, so
        // `ringingCallId` is only changed on that thread.
        main.post(new Runnable() { public void run() { startRingUi(callId, from, name, kind); } });
    }

    private void startRingUi(final String callId, final int from, String name, String kind) {
        ringingCallId = callId;
        // Any kind other than exactly `audio`, including unknown values, is treated as a video
        // call.
        final boolean video = !"audio".equals(kind);
        String n = name == null ? "" : name.trim();
        // A name counts only if it is non-empty, is not the placeholder default and does not start
        // with `@`; otherwise a generic title is used.
        boolean hasName = !n.isEmpty() && !"好友".equals(n) && !n.startsWith("@");
        String head = hasName ? n + " 来电" : "全州购 来电提醒";
        String text = video ? "邀请您视频通话" : "邀请您语音通话";

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Intent it = new Intent(this, MainActivity.class);
        it.putExtra("wake", "call");
        it.putExtra("from", from);
        it.putExtra("callId", callId);
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code keeps the last two digits of the caller id; for example, from 12345
        // gives 9045. Callers whose ids share those digits reuse one pending intent, and
        // `FLAG_UPDATE_CURRENT` rewrites its extras with the newer call.
        PendingIntent pi = PendingIntent.getActivity(this, from % 100 + 9000, it,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            b = new Notification.Builder(this, CH_CALL);
        } else {
            b = new Notification.Builder(this);
        }
        b.setContentTitle(head).setContentText(text)
         .setSmallIcon(android.R.drawable.sym_call_incoming)
         .setContentIntent(pi)
         .setCategory(Notification.CATEGORY_CALL)
         .setPriority(Notification.PRIORITY_MAX)
         .setVisibility(Notification.VISIBILITY_PUBLIC)
         .setOngoing(true) // 来电期间不可手划清除
         .setAutoCancel(false);
        // 全屏意图：息屏时像打电话一样点亮并拉起主Activity
        b.setFullScreenIntent(pi, true);
        // Android 8.0+ 超时后自动撤掉
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) b.setTimeoutAfter(RING_MS);

        nm.notify(ID_CALL, b.build());

        startRingtone();
        startVibrate();
        speakIncoming(n, hasName, video);
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "qzg:call");
            // 45 秒后自动释放
            wakeLock.acquire(RING_MS + 5000);
        } catch (Exception ignored) {}

        // 超时自动停止响铃
        main.postDelayed(new Runnable() {
            public void run() {
                // If call A rings at 0 s and call B at 20 s, A's timer at 40 s finds B's id and
                // does nothing; B keeps ringing until its own timer at 60 s.
                if (callId.equals(ringingCallId)) {
                    stopRingInternal();
                }
            }
        }, RING_MS);
    }

    /** TTS 语音提醒：朗读“全州购AI助手提醒您：……给您打视频/语音啦，请尽快接听。”
     *  使用系统 TTS 引擎；初始化或设置中文失败时放弃朗读。 */
    private void speakIncoming(final String callerName, final boolean hasName, final boolean video) {
        final String full = "全州购AI助手提醒您："
                + (hasName ? "您的好友" + callerName : "有好友")
                + "给您打" + (video ? "视频" : "语音") + "啦，请尽快接听。";
        try {
            // After the engine is ready, later calls speak at once and `QUEUE_FLUSH` drops any
            // earlier announcement. While the first initialisation is still pending, a new call
            // says nothing; `onInit` speaks only the text captured from the first call.
            if (callTts != null && callTtsInit) {
                callTts.speak(full, TextToSpeech.QUEUE_FLUSH, null, "qzgcall");
                return;
            }
            if (callTts == null) {
                callTts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        if (status != TextToSpeech.SUCCESS) {
                            try { if (callTts != null) callTts.shutdown(); } catch (Throwable ignored) {}
                            callTts = null;
                            callTtsInit = false;
                            return;
                        }
                        try {
                            // The simplified-Chinese locale is tried first and the China locale
                            // second. If both report missing or unsupported data, the engine is
                            // shut down and nulled so that the next call tries a fresh one.
                            int r = callTts.setLanguage(Locale.SIMPLIFIED_CHINESE);
                            if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED) {
                                r = callTts.setLanguage(Locale.CHINA);
                            }
                            callTtsInit = !(r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED);
                            if (!callTtsInit) { try { if (callTts != null) callTts.shutdown(); } catch (Throwable ignored) {} callTts = null; return; }
                            try {
                                callTts.setAudioAttributes(new AudioAttributes.Builder()
                                        .setUsage(AudioAttributes.USAGE_MEDIA)
                                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                        .build());
                            } catch (Throwable ignored) {}
                            if (callTtsInit) callTts.speak(full, TextToSpeech.QUEUE_FLUSH, null, "qzgcall");
                        } catch (Throwable ignored) {}
                    }
                });
            }
        } catch (Throwable ignored) {}
    }

    /** 循环播放系统默认来电铃声（没有则用通知铃声） */
    private void startRingtone() {
        // Releasing any current player first ensures a second incoming call never leaves two
        // looping players.
        stopRingtone();
        MediaPlayer mp = null;
        try {
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            // If neither default ringtone nor notification sound exists, the call rings silently
            // with vibration and speech only.
            if (uri == null) uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if (uri == null) return;
            mp = new MediaPlayer();
            mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            mp.setDataSource(this, uri);
            mp.setLooping(true);
            // `prepare` is synchronous and runs on the main thread; any failure releases the new
            // player here and leaves `ringPlayer` null so `stopRingtone` has nothing to release.
            mp.prepare();
            mp.start();
            ringPlayer = mp;
        } catch (Exception e) {
            if (mp != null) mp.release();
            ringPlayer = null;
        }
    }

    private void stopRingtone() {
        if (ringPlayer != null) {
            try { ringPlayer.stop(); } catch (Exception ignored) {}
            try { ringPlayer.release(); } catch (Exception ignored) {}
            ringPlayer = null;
        }
    }

    /** 来电期间循环震动，直到 stopRingInternal 取消 */
    private void startVibrate() {
        try {
            Vibrator v = vibrator;
            if (v == null || !v.hasVibrator()) return;
            // Values are durations in ms: 0 delay, 800 on, 500 off, 800 on, 500 off. Repeat index
            // 1 makes the entries from 800 onward loop, giving a 2600 ms cycle until `cancel`.
            long[] pattern = new long[] { 0, 800, 500, 800, 500 };
            // 从索引 1 起循环重复，直到被取消
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createWaveform(pattern, 1));
            } else {
                v.vibrate(pattern, 1);
            }
        } catch (Exception ignored) {}
    }

    private void stopRingInternal() {
        // Clearing the id first disarms any pending timeout runnable, since its comparison can no
        // longer match.
        ringingCallId = "";
        stopRingtone();
        // The engine is only stopped, not shut down, so the next call can reuse it; `onDestroy`
        // does the shutdown.
        try { if (callTts != null) callTts.stop(); } catch (Throwable ignored) {}
        try { vibrator.cancel(); } catch (Exception ignored) {}
        try { if (wakeLock != null && wakeLock.isHeld()) wakeLock.release(); } catch (Exception ignored) {}
        // The field is nulled even if release failed, so the next call always creates a fresh
        // lock.
        wakeLock = null;
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.cancel(ID_CALL);
        } catch (Exception ignored) {}
    }

    private void sleep(long ms) {
        // An interrupt just ends the sleep early; the loop continues while `running` is true.
        try { Thread.sleep(ms); } catch (InterruptedException ignored) {}
    }
}
