package com.quamelia;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;

import vendor.VendorServer;

/**
 * The host's part of the start (README): the vendor-server stand-in on this machine, HomeActivity
 * under Robolectric against it, and what the home screen lists, printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void start() throws Exception {
        VendorServer server = new VendorServer(Paths.get("stubs/server"));
        System.setProperty("quamelia.server", server.getUrl());

        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView listView = activity.findViewById(R.id.listView);
        for (int i = 0; i < 200 && listView.getCount() == 0; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }

        System.out.println("Home screen of " + server.getUrl() + ":");
        for (int i = 0; i < listView.getCount(); i++) {
            System.out.println("  " + listView.getItemAtPosition(i));
        }
        server.stop();
    }
}
