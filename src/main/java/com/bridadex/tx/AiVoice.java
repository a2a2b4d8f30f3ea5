/*
 * Connects Android speech recognition and text-to-speech to the page in MainActivity, and reports
 * every outcome by passing a script to act.evalJs. listen() starts a session with the on-device
 * recognizer on API 31+ when one is available, and otherwise with the standard one. Two delayed
 * runnables guard each session: readyCheck at 3.5 s if onReadyForSpeech has not arrived, and
 * watchdog at 9 s. Stalls hand off to MainActivity.startSystemRecognizer(), whose answer must come
 * back through systemResult() or systemCancel(). The flags listening, ready, lastPartial and
 * noMatchStreak are shared by all these paths, and most changes to them run on the main looper
 * through ui.
 */
package com.bridadex.tx;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 原生语音：端侧识别(API31+)→系统识别回退，TTS 朗读。
 */
public class AiVoice {
    private final MainActivity act;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private TextToSpeech tts;
    private SpeechRecognizer sr;
    private boolean ttsReady = false;
    private boolean listening = false;

    AiVoice(MainActivity a) {
        this.act = a;
        initTts();
    }

    private void initTts() {
        try {
            // The init callback arrives asynchronously, so ttsReady stays false until it succeeds,
            // and it also stays false when st is not SUCCESS. While ttsReady is false, speak()
            // repeats the language setup itself.
            tts = new TextToSpeech(act, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int st) {
                    if (st == TextToSpeech.SUCCESS) {
                        try {
                            // Tries SIMPLIFIED_CHINESE first and switches to Locale.CHINA only
                            // when data is missing or the language is unsupported; ttsReady is set
                            // from whichever call ran last.
                            int r = tts.setLanguage(Locale.SIMPLIFIED_CHINESE);
                            if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED) {
                                r = tts.setLanguage(Locale.CHINA);
                            }
                            // Has its own try, so a failure here does not stop the progress
                            // listener from being installed.
                            try {
                                tts.setAudioAttributes(new AudioAttributes.Builder()
                                        .setUsage(AudioAttributes.USAGE_MEDIA)
                                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                        .build());
                            } catch (Throwable ignored) {}
                            // Only the utterance id that speak() uses notifies the page, and
                            // errors count as done too, so the page hears back after every
                            // utterance either way.
                            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                                @Override public void onStart(String id) {}
                                @Override public void onDone(String id) {
                                    if ("xtai".equals(id)) ttsDone();
                                }
                                @Override public void onError(String id) {
                                    if ("xtai".equals(id)) ttsDone();
                                }
                            });
                            ttsReady = !(r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED);
                        } catch (Exception e) {
                            ttsReady = false;
                        }
                    }
                }
            });
        } catch (Exception e) {
            ttsReady = false;
        }
    }

    // ASR 看门狗超时
    private static final int ASR_WATCHDOG_MS = 9000;

    /**
     * Any exception from the platform check is treated as having no recognition service.
     */
    boolean asrAvailable() {
        try { return SpeechRecognizer.isRecognitionAvailable(act); } catch (Exception e) { return false; }
    }

    /**
     * Set only when the recognizer came from createOnDeviceSpeechRecognizer; the generic error
     * branch in onError reads it to decide whether to call listen() again.
     */
    private boolean usingOnDevice = false;        // 当前会话是否用端侧
    /** Set by that branch, so the session it starts again uses the standard recognizer. */
    private boolean onDeviceFailed = false;       // 端侧刚出错，本次重听改用普通识别
    /**
     * Counts consecutive no-match or timeout errors that had no partial text; onResults and
     * systemResult reset it to 0.
     */
    private int noMatchStreak = 0;                // 连续"没听清"计数

    /**
     * Posted, so the whole setup runs on the main looper whichever thread calls it.
     */
    void listen() {
        ui.post(new Runnable() {
            @Override public void run() {
                // 没有识别服务就直接提示文字输入
                if (!asrAvailable()) { fail("本机没有语音识别服务，请直接打字"); return; }
                // Does nothing unless ttsReady is true.
                stopSpeak();
                try {
                    // Every session gets a new recognizer, and the previous one is destroyed
                    // before choosing which kind to create.
                    if (sr != null) { try { sr.destroy(); } catch (Exception e) {} sr = null; }
                    usingOnDevice = false;
                    // Android 12+ 且端侧识别可用 → 走端侧识别（端侧刚出错的重听除外）
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !onDeviceFailed
                            && SpeechRecognizer.isOnDeviceRecognitionAvailable(act)) {
                        try {
                            sr = SpeechRecognizer.createOnDeviceSpeechRecognizer(act);
                            usingOnDevice = true;
                        } catch (Exception e) { sr = null; usingOnDevice = false; }
                    }
                    // 端侧不可用 → 回退普通识别
                    if (sr == null) sr = SpeechRecognizer.createSpeechRecognizer(act);
                    onDeviceFailed = false;
                    sr.setRecognitionListener(listener);
                    Intent it = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    it.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                            RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                    it.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN");
                    it.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
                    it.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
                    // 端侧时偏好离线；否则允许联网识别
                    it.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, usingOnDevice);
                    it.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, act.getPackageName());
                    // 说完自动收尾：判定沉默时长 1.1s
                    it.putExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", 1100L);
                    it.putExtra("android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS", 1100L);
                    it.putExtra("android.speech.extras.SPEECH_INPUT_MINIMUM_LENGTH_MILLIS", 500L);
                    // lastPartial is cleared so the watchdog cannot emit text left over from an
                    // earlier session.
                    listening = true;
                    ready = false;
                    lastPartial = "";
                    // Removing both timers before posting them again keeps only one of each
                    // queued. For example, with listen() at 0 s and again at 2 s, the first
                    // readyCheck would otherwise fire at 3.5 s into the second session.
                    ui.removeCallbacks(watchdog);
                    ui.removeCallbacks(readyCheck);
                    ui.postDelayed(readyCheck, 3500);
                    ui.postDelayed(watchdog, ASR_WATCHDOG_MS);
                    sr.startListening(it);
                } catch (Exception e) {
                    // Timers were posted before startListening threw, but both check listening
                    // first, so they do nothing now.
                    listening = false;
                    fail("语音启动失败：" + e.getMessage());
                }
            }
        });
    }

    // 手动结束录音
    void stop() {
        ui.post(new Runnable() {
            @Override public void run() {
                // Flags and timers are cleared before stopListening, so the later onResults still
                // reports the text, but watchdog and fallbackToSystem ignore this session.
                listening = false; ready = false;
                ui.removeCallbacks(watchdog); ui.removeCallbacks(readyCheck);
                try { if (sr != null) sr.stopListening(); } catch (Exception e) {}
            }
        });
    }

    // 朗读文本
    void speak(final String text) {
        // Null or blank text returns before anything is posted.
        if (text == null || text.trim().isEmpty()) return;
        ui.post(new Runnable() {
            @Override public void run() {
                // Cancels any recognition session without telling the page.
                stopListenQuiet();
                try {
                    // Rebuilds the engine after release() has set tts to null.
                    if (tts == null) initTts();
                    if (!ttsReady && tts != null) {
                        int r2 = tts.setLanguage(Locale.SIMPLIFIED_CHINESE);
                        if (r2 == TextToSpeech.LANG_MISSING_DATA || r2 == TextToSpeech.LANG_NOT_SUPPORTED)
                            r2 = tts.setLanguage(Locale.CHINA);
                        ttsReady = !(r2 == TextToSpeech.LANG_MISSING_DATA || r2 == TextToSpeech.LANG_NOT_SUPPORTED);
                    }
                    // QUEUE_FLUSH drops whatever is speaking or queued. If ttsReady is still
                    // false, nothing is spoken and no done callback reaches the page.
                    if (ttsReady) tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "xtai");
                } catch (Exception e) {}
            }
        });
    }

    /**
     * Guarded by ttsReady, so an engine whose language setup failed is not stopped here.
     */
    void stopSpeak() {
        try { if (ttsReady && tts != null) tts.stop(); } catch (Exception e) {}
    }

    /**
     * Only watchdog is removed; a pending readyCheck finds listening false and does nothing.
     */
    void release() {
        listening = false; ttsReady = false;
        ui.removeCallbacks(watchdog);
        try { if (sr != null) { sr.destroy(); sr = null; } } catch (Exception e) {}
        try { if (tts != null) { tts.stop(); tts.shutdown(); tts = null; } } catch (Exception e) {}
    }

    // ===== 识别（端侧优先→回退系统识别）=====
    private boolean ready = false;                // 收到 onReadyForSpeech 才算真开始说
    private String lastPartial = "";              // 最近一条局部结果
    private final Runnable readyCheck = new Runnable() { @Override public void run() {
        // 起听后 3.5s 仍未就绪 → 取消会话并回退系统识别
        if (listening && !ready) fallbackToSystem();
    }};
    // 看门狗：超时仍未出结果 → 有局部结果就直接出果，否则回退系统识别
    private final Runnable watchdog = new Runnable() { @Override public void run() {
        if (!listening) return;
        if (lastPartial != null && lastPartial.trim().length() > 0) {
            // The session is cancelled and listening cleared before result(), so it delivers no
            // second result and fallbackToSystem and readyCheck treat it as finished.
            String s = lastPartial; lastPartial = ""; stopListenQuiet();
            result(s, true);   // 超时时用局部结果出果
        } else fallbackToSystem();
    }};

    private final RecognitionListener listener = new RecognitionListener() {
        @Override public void onReadyForSpeech(Bundle p) { ready = true; ui.removeCallbacks(readyCheck); } // 真开始说，解除起听看门狗
        @Override public void onBeginningOfSpeech() {}
        @Override public void onRmsChanged(float r) {}
        @Override public void onBufferReceived(byte[] b) {}
        @Override public void onEndOfSpeech() {}
        @Override public void onError(int err) {
            // listening is cleared before the switch; the no-match branch sets it again before
            // fallbackToSystem, which acts only on a live session.
            listening = false;
            ui.removeCallbacks(watchdog);
            switch (err) {
                // 没有匹配/说话超时
                case SpeechRecognizer.ERROR_NO_MATCH:
                case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                    // Partial text already shown is promoted to a final result instead of counting
                    // a miss.
                    if (lastPartial != null && lastPartial.trim().length() > 0) { // 已有局部结果→直接出果
                        String s = lastPartial; lastPartial = ""; result(s, true); return;
                    }
                    // 提示一次并重听，连续 2 次才回退系统识别
                    noMatchStreak++;
                    // First miss: the streak becomes 1, the page shows a tip, and listen() runs
                    // after 300 ms. Second consecutive miss: the streak becomes 2 and
                    // fallbackToSystem is called instead.
                    if (noMatchStreak >= 2) { listening = true; fallbackToSystem(); return; }
                    act.evalJs("window.__xtaiAsrTip && window.__xtaiAsrTip('没听清，请再说一次');");
                    ui.postDelayed(new Runnable() { @Override public void run() { listen(); } }, 300);
                    return;
                // 网络错误
                case SpeechRecognizer.ERROR_NETWORK:
                case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                    fail("语音识别需要联网，请检查网络");
                    return;
                // 识别服务忙
                case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                    fail("识别忙，请稍后再试");
                    return;
                // 没录音权限：引导去设置
                case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                    fail("没有麦克风权限，请在手机设置里允许「录音」");
                    return;
                case SpeechRecognizer.ERROR_AUDIO:
                case SpeechRecognizer.ERROR_CLIENT:
                default:
                    // 端侧会话出错 → 用普通识别重新起听
                    if (usingOnDevice) { usingOnDevice = false; onDeviceFailed = true; listen(); return; }
                    fail("语音识别不可用，请直接打字");
            }
        }
        @Override public void onResults(Bundle b) {
            // Resets all session state, including the miss streak, before reading results.
            listening = false; ready = false; noMatchStreak = 0; lastPartial = "";
            ui.removeCallbacks(watchdog);
            ui.removeCallbacks(readyCheck);
            ArrayList<String> list = (b == null) ? null : b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            // Sends only the first of up to 3 alternatives (EXTRA_MAX_RESULTS) as final.
            if (list != null && !list.isEmpty()) result(list.get(0), true);
            else fail("没听清，请再说一次");
        }
        @Override public void onPartialResults(Bundle b) {
            ArrayList<String> list = (b == null) ? null : b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            // Keeps the newest partial for the watchdog and onError and sends it as non-final;
            // listening is not checked here.
            if (list != null && !list.isEmpty()) { lastPartial = list.get(0); result(list.get(0), false); }
        }
        @Override public void onEvent(int et, Bundle p) {}
    };

    // 取消当前会话，提示并改用系统语音识别
    private void fallbackToSystem() {
        // Acts only while a session is marked listening, so readyCheck and watchdog together start
        // the system recognizer at most once per session.
        if (!listening) return;
        listening = false; ready = false;
        ui.removeCallbacks(watchdog); ui.removeCallbacks(readyCheck);
        // cancel() rather than stopListening(), so the abandoned session should not deliver
        // results.
        try { if (sr != null) sr.cancel(); } catch (Exception e) {}
        act.evalJs("window.__xtaiAsrTip && window.__xtaiAsrTip('已切换到系统语音，说完自动识别');");
        act.startSystemRecognizer();
    }

    // 系统识别返回：有文本则出果，否则提示重说
    void systemResult(String text) {
        // Clears the miss streak, so the next on-device session starts counting from zero.
        noMatchStreak = 0;
        listening = false; ready = false;
        ui.removeCallbacks(watchdog); ui.removeCallbacks(readyCheck);
        // Text is trimmed before sending; null or whitespace-only text is reported as a miss.
        if (text != null && text.trim().length() > 0) { result(text.trim(), true); }
        else { fail("没听清，请再说一次"); }
    }
    /**
     * Cancellation reaches the page through the error hook.
     */
    void systemCancel() { listening = false; ready = false; fail("已取消语音输入"); }

    // 诊断信息：SDK、机型、录音权限、识别/端侧识别/TTS 是否可用
    String diag() {
        try {
            // Any exception while building returns "{}".
            JSONObject o = new JSONObject();
            o.put("sdk", Build.VERSION.SDK_INT);
            o.put("model", Build.MODEL);
            o.put("perm", act.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED);
            o.put("asr", asrAvailable());
            o.put("onDevice", Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && SpeechRecognizer.isOnDeviceRecognitionAvailable(act));
            o.put("tts", ttsReady);
            return o.toString();
        } catch (Exception e) { return "{}"; }
    }

    // ===== JS 回调 =====
    private void ttsDone() { act.evalJs("window.__xtaiTtsDone && window.__xtaiTtsDone();"); }
    /**
     * Same cleanup as fallbackToSystem but with no tip and no system recognizer.
     */
    private void stopListenQuiet() {
        listening = false; ready = false;
        ui.removeCallbacks(watchdog); ui.removeCallbacks(readyCheck);
        try { if (sr != null) sr.cancel(); } catch (Exception e) {}
    }

    private void result(String text, boolean fin) {
        // JSONObject.quote turns the text into a quoted, escaped JS string literal. For example,
        // He said "hi" becomes "He said \"hi\"", and null becomes "".
        act.evalJs("window.__xtaiAsr && window.__xtaiAsr("
                + JSONObject.quote(text == null ? "" : text) + "," + (fin ? "true" : "false") + ");");
    }
    private void fail(String msg) {
        // Quoted the same way as result(), so messages with quotes or newlines are still valid
        // script.
        act.evalJs("window.__xtaiAsrError && window.__xtaiAsrError("
                + JSONObject.quote(msg == null ? "" : msg) + ");");
    }
}
