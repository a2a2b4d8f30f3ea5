/*
 * Runs the app for a set time inside Robolectric and prints what a user would see. After launch
 * and an optional login, the activity is hidden, and a loop then acts as the system for
 * WakeService: it drains the queue of started-service intents, creates the service on the first
 * one and delivers each intent with a new start id. Between rounds it sleeps in real time,
 * advances the main looper by the same 200 ms, and prints each notification the first time it
 * appears.
 */
package com.bridadex.tx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * The start: Robolectric plays Android. Launches MainActivity from the launcher, logs in with
 * -Dtoken as the page does, goes to the background as Home does, then for -Dseconds creates
 * WakeService and delivers each intent the app starts it with, and prints every notification.
 * Run by the README's command; surefire leaves it out by default.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> act = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        System.out.println("page: " + shadowOf(act.get().web).getLastLoadedUrl());
        String token = System.getProperty("token", "");
        // Login happens only when -Dtoken is given, through the same Bridge call the page uses.
        if (!token.isEmpty()) {
            ((MainActivity.Bridge) shadowOf(act.get().web).getJavascriptInterface("xtai")).setToken(token);
        }
        // Pausing and stopping hides the screen as Home does, so the service is allowed to ring.
        act.pause().stop();

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = new ArrayList<>();
        ServiceController<WakeService> svc = null;
        int startId = 0;
        // Run time comes from -Dseconds, 60 by default; for example -Dseconds=5 ends the loop
        // after about 5000 ms.
        long end = System.currentTimeMillis() + 1000L * Integer.parseInt(System.getProperty("seconds", "60"));
        while (System.currentTimeMillis() < end) {
            Intent it;
            while ((it = shadowOf(app).getNextStartedService()) != null) {
                // Only WakeService intents are handled; any other started service is dropped.
                if (!WakeService.class.getName().equals(it.getComponent().getClassName())) continue;
                // The service is created once, from the first intent; later intents go through
                // startCommand with a rising start id.
                if (svc == null) svc = Robolectric.buildService(WakeService.class, it).create();
                svc.withIntent(it).startCommand(0, ++startId);
                // A service that stopped itself is destroyed and forgotten, so the next intent
                // creates a fresh one.
                if (shadowOf(svc.get()).isStoppedBySelf()) { svc.destroy(); svc = null; }
            }
            // The real sleep gives background threads time to work; idleFor then moves the main
            // looper clock by 200 ms so delayed posts run.
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                // Notifications already in shown are skipped, so each is printed once.
                if (shown.contains(n)) continue;
                shown.add(n);
                System.out.println("notification: " + n.extras.getString(Notification.EXTRA_TITLE)
                        + " / " + n.extras.getString(Notification.EXTRA_TEXT));
            }
        }
        if (svc != null) svc.destroy();
        act.destroy();
    }
}
