/*
 * The app's one screen: a WebView built in code that loads BuildConfig.HOME_URL, with one
 * JavaScript interface object, "xtai", through which the page logs in and out, uses native voice,
 * stops the ringing and posts notifications. AiVoice answers the page through evalJs, and the
 * system speech activity answers through onActivityResult. Opened from the call notification, it
 * stops the ringing and hands the call to the page in the URL.
 */
package com.bridadex.tx;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;

/**
 * 主界面：WebView 加载首页，通过 JS 接口 xtai 连接登录、语音、来电和通知。
 */
public class MainActivity extends Activity {
    /**
     * Request code that ties onActivityResult back to startSystemRecognizer; results for any other
     * code are ignored there.
     */
    private static final int REQ_ASR = 701;

    /**
     * Package-private so the tests can read the loaded URL and fetch the registered xtai interface
     * through it.
     */
    WebView web;
    private AiVoice voice;

    /** App 唯一的偏好设置文件（token、last_wake_id） */
    static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("xtai", Context.MODE_PRIVATE);
    }

    /**
     * The interface is added before loadUrl runs at the end, because WebView only exposes an added
     * JavaScript interface to pages loaded after the call.
     */
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        web = new WebView(this);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // 链接留在 WebView 内打开
        web.setWebViewClient(new WebViewClient());
        // Created before the Bridge because every voice method on the Bridge forwards to this
        // object.
        voice = new AiVoice(this);
        web.addJavascriptInterface(new Bridge(), "xtai");
        setContentView(web);
        try {
            // Any exception from the request is swallowed so the page still loads; the answer for
            // request code 1 is not handled in this class.
            requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.POST_NOTIFICATIONS }, 1);
        } catch (Exception ignored) {}
        // 已登录则和开机一样登记任务并拉起唤醒服务
        String tk = prefs(this).getString("token", "");
        // Only a non-empty saved token counts as logged in; with none, nothing is scheduled or
        // started here.
        if (tk != null && !tk.isEmpty()) {
            WakeJobService.schedule(this);
            WakeService.refresh(this);
        }
        String url = BuildConfig.HOME_URL;
        Intent it = getIntent();
        // 从来电通知打开：停止响铃，把来电交给页面
        if (it != null && "call".equals(it.getStringExtra("wake"))) {
            WakeService.stopRing(this);
            url += "?wake=call&from=" + it.getIntExtra("from", 0)
                    + "&callId=" + Uri.encode(it.getStringExtra("callId"));
        }
        web.loadUrl(url);
    }

    @Override protected void onResume() {
        super.onResume();
        // The service is told whether the screen is showing; the tests show it only rings while
        // the app is hidden.
        WakeService.setVisible(this, true);
    }

    @Override protected void onPause() {
        WakeService.setVisible(this, false);
        super.onPause();
    }

    @Override protected void onDestroy() {
        // Each release has its own try, so a failure in the voice object does not stop the WebView
        // from being destroyed.
        try { voice.release(); } catch (Exception ignored) {}
        try { web.destroy(); } catch (Exception ignored) {}
        super.onDestroy();
    }

    /** 在页面里执行脚本；任何线程都可调用 */
    void evalJs(final String js) {
        // WebView calls must run on the UI thread, but Bridge methods and voice callbacks can
        // arrive on other threads; the null callback drops the script's result.
        runOnUiThread(new Runnable() {
            @Override public void run() {
                try { web.evaluateJavascript(js, null); } catch (Exception ignored) {}
            }
        });
    }

    /** 打开系统语音识别界面；没有能处理的界面时也要回复页面 */
    void startSystemRecognizer() {
        try {
            Intent it = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            it.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            it.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN");
            startActivityForResult(it, REQ_ASR);
        } catch (Exception e) {
            voice.systemCancel();
        }
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req != REQ_ASR) return;
        // Only the first entry of the list goes to the page; a cancelled result, missing data or
        // an empty list are all reported as a cancel.
        ArrayList<String> list = (res == RESULT_OK && data != null)
                ? data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS) : null;
        if (list != null && !list.isEmpty()) voice.systemResult(list.get(0));
        else voice.systemCancel();
    }

    /** 页面通过 window.xtai 调用的原生接口 */
    class Bridge {
        /** 登录保存 token 并启动服务；空 token 即退出登录，refresh 会停掉服务 */
        @JavascriptInterface public void setToken(String token) {
            // A null token from the page is stored as empty, which counts as logging out; apply()
            // updates the in-memory preferences at once, so readers right after see the new value.
            String tk = token == null ? "" : token;
            prefs(MainActivity.this).edit().putString("token", tk).apply();
            if (!tk.isEmpty()) WakeJobService.schedule(MainActivity.this);
            WakeService.refresh(MainActivity.this);
        }
        @JavascriptInterface public void listen() { voice.listen(); }
        @JavascriptInterface public void stopListen() { voice.stop(); }
        @JavascriptInterface public void speak(String text) { voice.speak(text); }
        @JavascriptInterface public void stopSpeak() { voice.stopSpeak(); }
        /**
         * Returns a JSON string; the tests read sdk, asr, perm, onDevice, tts and model from it.
         */
        @JavascriptInterface public String diag() { return voice.diag(); }
        @JavascriptInterface public void stopRing() { WakeService.stopRing(MainActivity.this); }
        @JavascriptInterface public void notify(String title, String text) {
            // The tests show this posts on the qzg_msg channel with the given title and text.
            WakeService.showSimple(MainActivity.this, title, text);
        }
    }
}
