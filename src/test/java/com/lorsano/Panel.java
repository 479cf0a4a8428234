package com.lorsano;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import panel.StandInServer;

/** Test helpers: the stand-in server, a saved account, and waiting for the app's background work. */
public final class Panel {
    public static final String USER = "demo";
    public static final String PASSWORD = "demo1234";

    private Panel() {
    }

    /** Starts the stand-in server and sets up Picasso's provider, which Robolectric does not create. */
    public static StandInServer start() throws Exception {
        Robolectric.setupContentProvider(PicassoProvider.class, "com.lorsano.com.squareup.picasso");
        return StandInServer.start();
    }

    public static void saveAccount(String user, String password) {
        RuntimeEnvironment.getApplication().getSharedPreferences("", Context.MODE_PRIVATE).edit()
                .putString("username", user).putString("password", password).commit();
    }

    /** Runs the main looper, its clock moving with real time, until the condition holds (20 s at most). */
    public static boolean waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) return true;
            Thread.sleep(10);
        }
        return false;
    }

    /** How many requests the server has seen whose host, path and query contain the part. */
    public static long requests(StandInServer server, String part) {
        synchronized (server.requests) {
            return server.requests.stream().filter(r -> r.contains(part)).count();
        }
    }
}
