package com.zalvaria.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvaria.stubs.LakesideStation;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helper: the station stand-in on lakeside.site's port, serving a folder that the tests write. */
final class Station {

    private static final Path FOLDER = Paths.get("target", "station");

    private Station() {
    }

    /** Writes a file of the station's folder, starting the stand-in once per JVM. */
    static synchronized void write(String name, byte[] content) throws IOException {
        if (System.getProperty("station.started") == null) {
            Files.createDirectories(FOLDER);
            LakesideStation.start(FOLDER, URI.create(System.getProperty("lakeside.site")).getPort());
            System.setProperty("station.started", "true");
        }
        Path temporary = Files.write(FOLDER.resolve(name + ".tmp"), content);
        Files.move(temporary, FOLDER.resolve(name), StandardCopyOption.REPLACE_EXISTING);
    }

    static void write(String name, String content) throws IOException {
        write(name, content.getBytes(StandardCharsets.UTF_8));
    }

    static void delete(String name) throws IOException {
        Files.deleteIfExists(FOLDER.resolve(name));
    }

    /** Runs the main looper, a step of simulated time at a time, until the condition holds or 15 s pass. */
    static boolean runUntil(Duration step, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(step);
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    /** Runs the main looper through this many seconds of simulated time, each in at least 20 ms. */
    static void runSteps(int seconds) throws InterruptedException {
        int[] done = {0};
        runUntil(Duration.ofSeconds(1), () -> ++done[0] >= seconds);
    }

    /** Collects the texts of the TextViews shown under a view, in order. */
    static List<String> texts(View view, List<String> into) {
        if (!view.isShown()) return into;
        if (view instanceof TextView) into.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), into);
            }
        }
        return into;
    }
}
