package com.selnevo.factorysun.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;



import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.util.function.BooleanSupplier;

import site.StubSite;

/** Runs each test against a fresh stub site, pointed at through the "site" preference */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected StubSite stub;
    protected HttpServer server;
    protected String site;

    @Before
    public void startSite() throws Exception {
        stub = new StubSite();
        server = stub.start(0);
        site = "localhost:" + server.getAddress().getPort();
        prefs().edit().putString("site", site).commit();
    }

    @After
    public void stopSite() {
        server.stop(0);
    }

    protected SharedPreferences prefs() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getSharedPreferences("com.selnevo.factorysun.save", Context.MODE_PRIVATE);
    }

    /** Lets the main looper run (AsyncTask results, posted work) until the condition holds */
    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    protected Intent waitForStarted(Activity activity) throws InterruptedException {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The latest dialog once it is of the given type and showing (progress dialogs are of another) */
    protected <T extends Dialog> T waitForDialog(Class<T> type) throws InterruptedException {
        waitFor(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return type.cast(ShadowDialog.getLatestDialog());
    }

    /** Opens a stub page as a browser would, e.g. the payer's side of a payment */
    protected String get(String path) throws Exception {
        try (InputStream in = new URL("https://" + site + path).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }
}
