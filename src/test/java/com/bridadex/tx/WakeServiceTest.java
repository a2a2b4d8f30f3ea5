/*
 * Runs WakeService against a local HttpServer on the loopback address, whose URL the test puts in
 * the wake.api system property and which answers every poll with the current answer text. Each
 * test saves the token "tk", starts the service with a refresh intent, waits for the poll, idles
 * the main looper, then checks the call notification 1002, vibration, speech, the wake lock and
 * the stored last_wake_id.
 */
package com.bridadex.tx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTextToSpeech;

/** WakeService against a small wake server of the test's own on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class WakeServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final List<ServiceController<WakeService>> services = new ArrayList<>();
    /** Each poll the server saw: its query and Authorization header. */
    private final List<String> asked = new CopyOnWriteArrayList<>();
    /**
     * Volatile because the server thread reads it while the test thread sets it.
     */
    private volatile String answer = "{\"ok\":true,\"list\":[]}";
    private HttpServer server;

    @Before public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is then read back for the URL.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override public void handle(HttpExchange ex) throws java.io.IOException {
                byte[] b = answer.getBytes("UTF-8");
                ex.sendResponseHeaders(200, b.length);
                ex.getResponseBody().write(b);
                ex.close();
                // Recorded only after the reply is sent and closed, so a non-empty list means the
                // service has its answer.
                asked.add(ex.getRequestURI().getQuery() + "|" + ex.getRequestHeaders().getFirst("Authorization"));
            }
        });
        server.start();
        System.setProperty("wake.api", "http://127.0.0.1:" + server.getAddress().getPort() + "/wake.php");
        // Simplified Chinese is marked available so the service's text-to-speech can speak.
        ShadowTextToSpeech.addLanguageAvailability(Locale.SIMPLIFIED_CHINESE);
        MainActivity.prefs(app).edit().putString("token", "tk").commit();
    }

    @After public void tearDown() {
        for (ServiceController<WakeService> c : services) c.destroy();
        server.stop(0);
        // Cleared so the address does not leak into other test classes.
        System.clearProperty("wake.api");
    }

    /**
     * Example: call("7", ts, "张三") gives a call with id 7, time ts in seconds, from 12, that name
     * and kind audio.
     */
    private static String call(String id, long ts, String name) {
        return "{\"id\":\"" + id + "\",\"ts\":" + ts + ",\"from\":12,\"name\":\"" + name + "\",\"kind\":\"audio\"}";
    }

    /**
     * Seconds, to match the ts field of the calls.
     */
    private static long now() { return System.currentTimeMillis() / 1000; }

    /** Starts a service as Android does for a refresh; its worker polls at once. */
    private ServiceController<WakeService> start(String... calls) {
        answer = "{\"ok\":true,\"list\":[" + String.join(",", calls) + "]}";
        asked.clear();
        ServiceController<WakeService> c = Robolectric.buildService(WakeService.class,
                new Intent(WakeService.ACTION_REFRESH)).create().startCommand(0, 1);
        services.add(c);
        return c;
    }

    /** Runs the main looper until the poll has been answered and handled. */
    private Notification polled() throws Exception {
        // Waits up to 250 × 20 ms = 5 s for the first poll, then 300 ms more for the answer to be
        // handled, then idles the looper; returns the call notification or null.
        for (int i = 0; i < 250 && asked.isEmpty(); i++) Thread.sleep(20);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(nm).getNotification(1002);
    }

    private Notification ring() throws Exception {
        start(call("7", now(), "张三"));
        Notification n = polled();
        assertNotNull(n);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // onInit is fired by hand so the announcement can be spoken.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return n;
    }

    @Test public void foregroundWithSilentNotificationAndChannels() {
        WakeService s = start().get();
        // The foreground notification has id 1001 on qzg_live; the call channel has high
        // importance and no sound.
        assertEquals(1001, shadowOf(s).getLastForegroundNotificationId());
        assertEquals("qzg_live", shadowOf(s).getLastForegroundNotification().getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("qzg_call").getImportance());
        assertNull(nm.getNotificationChannel("qzg_call").getSound());
        assertTrue(WakeService.alive);
    }

    @Test public void refusedForegroundIsLoggedAndStops() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        ServiceController<WakeService> c = Robolectric.buildService(WakeService.class);
        // startForeground throws, so create must log the refusal to crash.log and stop the
        // service.
        shadowOf(c.get()).setThrowInStartForeground(new IllegalStateException("no fgs"));
        c.create();
        // The default handler is put back after create, so any handler set during create does not
        // carry into other tests.
        Thread.setDefaultUncaughtExceptionHandler(before);
        assertFalse(WakeService.alive);
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
        String log = new String(Files.readAllBytes(new File(app.getFilesDir(), "crash.log").toPath()), "UTF-8");
        assertTrue(log, log.contains("startForeground 被系统拒绝：java.lang.IllegalStateException / no fgs"));
    }

    @Test public void incomingCallRings() throws Exception {
        MainActivity.prefs(app).edit().putString("last_wake_id", "3").commit();
        Notification n = ring();
        // since comes from the saved last_wake_id 3, and the token is sent as "Bearer tk".
        assertTrue(asked.get(0), asked.get(0).startsWith("act=poll&since=3&t="));
        assertTrue(asked.get(0).endsWith("|Bearer tk"));
        assertEquals("张三 来电", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("邀请您语音通话", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Notification.CATEGORY_CALL, n.category);
        assertNotNull(n.fullScreenIntent);
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertEquals("全州购AI助手提醒您：您的好友张三给您打语音啦，请尽快接听。",
                shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals("7", MainActivity.prefs(app).getString("last_wake_id", ""));
    }

    @Test public void oldAndRepeatedRequestsDoNotRing() throws Exception {
        // The call 120 s old does not ring, and of the two with id 5 only the first shows, so the
        // title is 甲 and last_wake_id ends as 5.
        start(call("6", now() - 120, "旧"), call("5", now(), "甲"), call("5", now(), "乙"));
        Notification n = polled();
        assertEquals("甲 来电", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("5", MainActivity.prefs(app).getString("last_wake_id", ""));
    }

    @Test public void stopRingEndsEverything() throws Exception {
        ring();
        ServiceController<WakeService> c = services.get(0);
        WakeService.stopRing(app);
        // stopRing only starts the service with a stop request, so that intent is delivered to the
        // running service by hand.
        c.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertNull(shadowOf(nm).getNotification(1002));
        assertFalse(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isStopped());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test public void ringsOnlyWhileTheAppIsHidden() throws Exception {
        // While the activity is showing, the poll rings nothing; after pause, the same call
        // offered again does ring.
        ActivityController<MainActivity> a = Robolectric.buildActivity(MainActivity.class).setup();
        start(call("8", now(), "丙"));
        assertNull(polled());
        a.pause();
        start(call("8", now(), "丙"));
        assertNotNull(polled());
    }
}
