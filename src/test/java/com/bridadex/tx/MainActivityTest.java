/*
 * Drives MainActivity in Robolectric and plays the page by calling the Bridge registered as "xtai"
 * directly. Assertions read the loaded URL, started services, pending jobs, notifications and the
 * last script evaluated in the WebView, which is how voice and speech results reach the page.
 * Speech recognition, the system recognizer and text-to-speech are shadowed, and
 * recognitionService() registers a recognition component so speech input counts as available.
 */
package com.bridadex.tx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

/** MainActivity and the page's link to the app, through the "xtai" interface the page calls. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;

    /** Hidden again, so that WakeService may ring in later tests. */
    @After public void close() {
        // Pausing before destroy marks the screen hidden again through onPause.
        controller.pause().stop().destroy();
    }

    private MainActivity launch(Intent it) {
        // setup() runs create, start and resume, so onResume has already marked the screen
        // visible.
        controller = Robolectric.buildActivity(MainActivity.class, it).setup();
        return controller.get();
    }

    private MainActivity launch() {
        return launch(app.getPackageManager().getLaunchIntentForPackage("com.bridadex.tx"));
    }

    private MainActivity.Bridge page(MainActivity a) {
        // Returns the same Bridge object that onCreate passed to addJavascriptInterface.
        return (MainActivity.Bridge) shadowOf(a.web).getJavascriptInterface("xtai");
    }

    private String lastJs(MainActivity a) {
        // Idling first lets posted work, such as evalJs runnables and voice callbacks, run before
        // the last script is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(a.web).getLastEvaluatedJavascript();
    }

    private int pendingJobs() {
        return ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().size();
    }

    /**
     * Builds the Bundle shape SpeechRecognizer listeners get for partial and final results.
     */
    private static Bundle texts(String... s) {
        Bundle b = new Bundle();
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(s)));
        return b;
    }

    private static void recognitionService() {
        ComponentName svc = new ComponentName("com.example.asr", "com.example.asr.Asr");
        // A service answering RecognitionService.SERVICE_INTERFACE is what makes SpeechRecognizer
        // report recognition as available.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addServiceIfNotPresent(svc);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addIntentFilterForService(svc, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
    }

    @Test public void startLoadsHomeAndStartsServiceWhenLoggedIn() {
        // The token is saved before launch, so onCreate schedules the job and starts the service.
        MainActivity.prefs(app).edit().putString("token", "tk").commit();
        MainActivity a = launch();
        assertEquals(BuildConfig.HOME_URL, shadowOf(a.web).getLastLoadedUrl());
        assertTrue(a.web.getSettings().getJavaScriptEnabled());
        assertTrue(page(a) != null);
        assertEquals(1, pendingJobs());
        Intent svc = shadowOf(app).getNextStartedService();
        assertEquals(WakeService.class.getName(), svc.getComponent().getClassName());
    }

    @Test public void loginStartsAndLogoutStopsTheService() {
        MainActivity a = launch();
        // Without a token, onCreate starts no service.
        assertNull(shadowOf(app).getNextStartedService());
        page(a).setToken("t");
        assertEquals("t", MainActivity.prefs(app).getString("token", ""));
        assertEquals(1, pendingJobs());
        assertEquals(WakeService.ACTION_REFRESH, shadowOf(app).getNextStartedService().getAction());
        // The service is created before logout so the refresh sent by the empty token can be
        // delivered, after which it stops itself.
        ServiceController<WakeService> s = Robolectric.buildService(WakeService.class).create();
        page(a).setToken("");
        assertEquals("", MainActivity.prefs(app).getString("token", "x"));
        s.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        assertTrue(shadowOf(s.get()).isStoppedBySelf());
    }

    @Test public void openingACallStopsRingingAndHandsTheCallToThePage() {
        Intent it = new Intent(app, MainActivity.class);
        it.putExtra("wake", "call");
        it.putExtra("from", 12);
        it.putExtra("callId", "7");
        MainActivity a = launch(it);
        // The first service start is the stop-ring request that onCreate sends for a call.
        assertEquals(WakeService.ACTION_STOP_RING, shadowOf(app).getNextStartedService().getAction());
        assertEquals(BuildConfig.HOME_URL + "?wake=call&from=12&callId=7", shadowOf(a.web).getLastLoadedUrl());
    }

    @Test public void pagePostsAMessageNotification() {
        page(launch()).notify("新消息", "你好");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("新消息", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("你好", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("qzg_msg", n.getChannelId());
    }

    @Test public void voiceInputReachesThePage() {
        recognitionService();
        MainActivity a = launch();
        page(a).listen();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowSpeechRecognizer sr = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertEquals("zh-CN", sr.getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        sr.triggerOnReadyForSpeech(new Bundle());
        sr.triggerOnPartialResults(texts("你"));
        // A partial result goes to the page with false; the final one sends only its first entry,
        // with true.
        assertEquals("window.__xtaiAsr && window.__xtaiAsr(\"你\",false);", lastJs(a));
        sr.triggerOnResults(texts("你好", "你号"));
        assertEquals("window.__xtaiAsr && window.__xtaiAsr(\"你好\",true);", lastJs(a));
    }

    @Test public void voiceInputRetriesAMissOnceThenFallsBack() {
        MainActivity a = launch();
        page(a).listen();
        // With no recognition service registered, listen answers with an error at once.
        assertEquals("window.__xtaiAsrError && window.__xtaiAsrError(\"本机没有语音识别服务，请直接打字\");", lastJs(a));
        recognitionService();
        page(a).listen();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        // The first miss only asks the user to speak again; after the 300 ms wait a second miss
        // falls back to the system recognizer activity.
        assertTrue(lastJs(a).contains("没听清，请再说一次"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertTrue(lastJs(a).contains("已切换到系统语音"));
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH,
                shadowOf(a).getNextStartedActivityForResult().intent.getAction());
    }

    @Test public void onDeviceErrorRetriesOnceWithTheStandardRecognizer() {
        recognitionService();
        MainActivity a = launch();
        page(a).listen();
        shadowOf(Looper.getMainLooper()).idle();
        // The first client error is retried once with the standard recognizer; the second gives up
        // with an error for the page.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_CLIENT);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_CLIENT);
        assertEquals("window.__xtaiAsrError && window.__xtaiAsrError(\"语音识别不可用，请直接打字\");", lastJs(a));
    }

    @Test public void systemRecognizerAnswersThePage() {
        MainActivity a = launch();
        a.startSystemRecognizer();
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.LANGUAGE_MODEL_FREE_FORM,
                asked.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL));
        Intent answer = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList(" 你好 ")));
        // The answer " 你好 " reaches the page trimmed, as "你好".
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, answer);
        assertEquals("window.__xtaiAsr && window.__xtaiAsr(\"你好\",true);", lastJs(a));
    }

    @Test public void systemRecognizerCancelledOrMissingTellsThePage() {
        MainActivity a = launch();
        a.startSystemRecognizer();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("window.__xtaiAsrError && window.__xtaiAsrError(\"已取消语音输入\");", lastJs(a));
        // Evaluating an empty script resets the last evaluated script, so the next assertion
        // cannot pass on the old answer.
        a.web.evaluateJavascript("", null); // the next answer must be a new one
        // With activity checks on, starting an intent that no activity resolves throws, so
        // startSystemRecognizer takes its catch path.
        shadowOf(app).checkActivities(true);
        a.startSystemRecognizer();
        assertEquals("window.__xtaiAsrError && window.__xtaiAsrError(\"已取消语音输入\");", lastJs(a));
    }

    @Test public void pageTextIsSpokenAndThePageHearsWhenDone() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.SIMPLIFIED_CHINESE);
        MainActivity a = launch();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // onInit is triggered by hand; after speaking, the page is told the speech is done.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        page(a).speak("你好");
        assertEquals("window.__xtaiTtsDone && window.__xtaiTtsDone();", lastJs(a));
        assertEquals("你好", tts.getLastSpokenText());
    }

    @Test public void pageGetsVoiceDiagnostics() throws Exception {
        JSONObject o = new JSONObject(page(launch()).diag());
        // Matches the SDK level Robolectric emulates here; asr is false because no recognition
        // service is registered.
        assertEquals(35, o.getInt("sdk"));
        assertEquals(false, o.getBoolean("asr"));
        assertTrue(o.has("perm") && o.has("onDevice") && o.has("tts") && o.has("model"));
    }
}
