/*
 * Keeps a crash log in the app's files dir: install() sets, once per process, a default
 * uncaught-exception handler that appends the time, thread and stack trace and then hands on to the
 * handler that was there before; noteRuntime() appends a time-stamped line.
 */
package com.bridadex.tx;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 崩溃记录：未捕获异常和运行时备注写入 files/crash.log。
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private final File log;
    private final Thread.UncaughtExceptionHandler prev;

    private CrashHandler(File log, Thread.UncaughtExceptionHandler prev) {
        this.log = log;
        this.prev = prev;
    }

    public static void install(Context ctx) {
        Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        // 每个进程只装一次
        if (prev instanceof CrashHandler) return;
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(file(ctx), prev));
    }

    public static void noteRuntime(Context ctx, String text) {
        append(file(ctx), now() + " " + text + "\n");
    }

    @Override public void uncaughtException(Thread t, Throwable e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        append(log, now() + " [" + t.getName() + "]\n" + sw + "\n");
        // 交还给原来的处理器（系统默认会结束进程）
        if (prev != null) prev.uncaughtException(t, e);
    }

    private static File file(Context ctx) { return new File(ctx.getFilesDir(), "crash.log"); }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    private static void append(File f, String s) {
        try {
            FileOutputStream out = new FileOutputStream(f, true);
            try { out.write(s.getBytes("UTF-8")); } finally { out.close(); }
        } catch (Exception ignored) {}
    }
}
