/*
 * The start command (README): starts the app in Robolectric as the system would, with BLEService
 * created and bound, the wheel stand-in in range and the web service stand-in running, lets the
 * splash pass and prints what the home page shows.
 */
package com.caltalor.ipsapp.standins;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.caltalor.ipsapp.HomePageActivity;
import com.caltalor.ipsapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        VehicleService web = new VehicleService(Files.createTempDirectory("firmware").toFile(), VehicleService.PORT);
        try {
            AndroidHost host = new AndroidHost();
            Wheel wheel = new Wheel("eWheel01", "00:11:22:33:44:55", true);
            wheel.inRange(host.adapter);
            HomePageActivity home = host.launch();
            wheel.advertise(host.adapter);
            host.idle();
            ListView list = (ListView) home.findViewById(R.id.listView_profiles);
            System.out.println("Home page: " + home.getTitle() + ", wheels found: " + list.getCount());
            for (int i = 0; i < list.getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                System.out.println("  " + ((TextView) row.findViewById(R.id.device_name)).getText() + "  "
                        + ((TextView) row.findViewById(R.id.device_address)).getText());
            }
            host.close();
        } finally {
            web.stop();
        }
    }
}
