package com.caltalor.ipsapp;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.caltalor.ipsapp.backgroundservices.BLEService;
import com.caltalor.ipsapp.fragments.SpeedFragment;
import com.caltalor.ipsapp.standins.AndroidHost;
import com.caltalor.ipsapp.standins.Wheel;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/** Starts the app from SplashPage with the wheel stand-in in range. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    public static final String ADDRESS = "00:11:22:33:44:55";
    protected AndroidHost host;
    protected Wheel wheel;
    protected HomePageActivity home;

    @Before
    public void startHost() {
        host = new AndroidHost();
        wheel = new Wheel("eWheel01", ADDRESS, true);
        wheel.inRange(host.adapter);
    }

    /** Leaves the static state of BLEService as a new process would find it. */
    @After
    public void stopHost() {
        host.close();
        SpeedFragment.stopMonitor();
        BLEService.clearQueue();
        host.idle(1000);
    }

    /** From the start: the wheel is found and tapped, or reconnected when saved; the dashboard shows. */
    protected HomePageActivity connect() {
        home = host.launch();
        if (top() == null) {
            wheel.advertise(host.adapter);
            host.idle();
            ((ListView) home.findViewById(R.id.listView_profiles)).performItemClick(null, 0, 0);
            host.idle();
        }
        assertTrue(top() instanceof SpeedFragment);
        return home;
    }

    protected Fragment top() {
        return home.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    protected View view(int id) {
        return top().getView().findViewById(id);
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Clicks a view of the page on top and runs what that posts. */
    protected void click(int id) {
        view(id).performClick();
        host.idle();
    }

    protected String savedAddress() {
        return home.getSharedPreferences("BLE_Device", Context.MODE_PRIVATE).getString("DeviceAddress", "");
    }

    @SuppressWarnings("unchecked")
    protected static <T> T field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
