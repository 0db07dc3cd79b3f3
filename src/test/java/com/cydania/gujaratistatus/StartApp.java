/*
 * Launches MainActivity under Robolectric on the bundled database and lets queued main-thread work
 * run. It then prints the toolbar title and the first page's status, together with the pager's
 * page count. It asserts nothing, so it fails only if the launch or a view lookup throws.
 */
package com.cydania.gujaratistatus;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: launches MainActivity on the bundled database and prints its first
 * screen. Not one of the tests (its name ends in no "Test").
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        // Idles before reading the views, so posted work has finished.
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = activity.findViewById(R.id.view_pager);
        TextView status = pager.getChildAt(0).findViewById(R.id.txt_sms);
        System.out.println("Title:  " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        System.out.println("Status 1 of " + pager.getAdapter().getCount() + ": " + status.getText());
    }
}
