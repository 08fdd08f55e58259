package com.selnevo.factorysun;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: does the launcher's part with Robolectric as the host, against a running stub site,
 * and prints what the start screen shows. Not part of the test run:
 * mvn -B test -Dtest=StartApp -Dsite=localhost:8080
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(app.getString(R.string.packageName) + ".save", Context.MODE_PRIVATE).edit()
                .putString("site", System.getProperty("site", "")).commit();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        AppCompatActivity start = (AppCompatActivity) Robolectric.buildActivity(launcher, launch).setup().get();

        System.out.println("Site: " + System.getProperty("site"));
        System.out.println("Title: " + start.getSupportActionBar().getTitle());
        ListView menu = start.findViewById(R.id.lvStartMenu);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            System.out.println("  " + menu.getAdapter().getItem(i));
        }
    }
}
