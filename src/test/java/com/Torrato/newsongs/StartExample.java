package com.Torrato.newsongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start example, not a test: launches the app as the launcher does, under Robolectric in place
 * of Android, and prints what its screen shows. The README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.Torrato.newsongs");
        Class<Activity> main = (Class<Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(main, launch).setup().get();
        while (Broadcasts.runNextService() != null)
            shadowOf(Looper.getMainLooper()).idle();

        ListAdapter list = ((Audio548144) activity).getListAdapter();
        System.out.println("== " + activity.getTitle() + " ==");
        for (int i = 0; i < list.getCount(); i++)
            System.out.println("  " + list.getItem(i));
        if (list.isEmpty())
            System.out.println("  (no entries: no playlist is saved yet)");
    }
}
