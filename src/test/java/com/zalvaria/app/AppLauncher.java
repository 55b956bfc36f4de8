package com.zalvaria.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import androidx.media3.session.MediaSessionService;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: does Android's part for the app under Robolectric, the host here. Binds PlayerService
 * the way Android does for a controller, launches MainActivity, runs the main looper in real time
 * for start.seconds seconds, taps the views named in start.taps (ids, one a second), prints each
 * activity the app asks to start, and at the end the texts on screen and a screenshot
 * (start.screenshot). Run it as the README says; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h880dp")
public class AppLauncher {

    /** Creates PlayerService and answers the app's bind with its binder, as Android does. */
    static ServiceController<PlayerService> bindPlayerService(Application app) {
        Intent intent = new Intent(MediaSessionService.SERVICE_INTERFACE).setClass(app, PlayerService.class);
        ServiceController<PlayerService> service = Robolectric.buildService(PlayerService.class, intent).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlayerService.class), service.get().onBind(intent));
        return service;
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<PlayerService> service = bindPlayerService(app);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        String[] taps = System.getProperty("start.taps", "").split(",");
        long start = System.currentTimeMillis();
        long end = start + 1000L * Integer.getInteger("start.seconds", 10);
        long clock = start;
        int tapped = 0;
        while (clock < end) {
            Thread.sleep(10);
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
            clock = now;
            if (tapped < taps.length && now >= start + 1000L * (tapped + 1)) {
                if (!taps[tapped].isEmpty()) {
                    System.out.println("tap: " + taps[tapped]);
                    activity.findViewById(activity.getResources().getIdentifier(taps[tapped], "id", activity.getPackageName()))
                            .performClick();
                }
                tapped++;
            }
            for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
                System.out.println("start activity: " + describe(started));
            }
        }

        View root = activity.getWindow().getDecorView();
        System.out.println("screen:");
        for (String text : Station.texts(root, new ArrayList<>())) {
            System.out.println("  " + text);
        }
        Bitmap screenshot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screenshot));
        String file = System.getProperty("start.screenshot", "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
        controller.pause().stop().destroy();
        service.destroy();
    }

    private static String describe(Intent intent) {
        StringBuilder text = new StringBuilder(intent.getAction() + " " + intent.getDataString());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                text.append("\n    ").append(key).append(" = ")
                        .append(value instanceof Intent ? describe((Intent) value) : value);
            }
        }
        return text.toString();
    }
}
