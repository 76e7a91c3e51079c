/*
 * Stand-in for the Android system's part around the app under Robolectric (the host that plays
 * Android here): it creates BLEService and hands it to bindService, turns Bluetooth on, starts
 * the activities the app asks for and runs the main looper.
 */
package com.caltalor.ipsapp.standins;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.caltalor.ipsapp.HomePageActivity;
import com.caltalor.ipsapp.SplashPage;
import com.caltalor.ipsapp.backgroundservices.BLEService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

public class AndroidHost {
    public final Application app;
    public final BluetoothAdapter adapter;
    public final BLEService service;
    private final Map<Activity, ActivityController<?>> controllers = new HashMap<Activity, ActivityController<?>>();

    public AndroidHost() {
        app = RuntimeEnvironment.getApplication();
        // a target SDK 22 app holds its manifest's permissions from install on
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        service = Robolectric.buildService(BLEService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BLEService.class),
                service.onBind(null));
    }

    public <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        controllers.put(controller.get(), controller);
        idle();
        return controller.get();
    }

    /** Starts the app as the launcher does and lets the splash pass: the home page. */
    public HomePageActivity launch() {
        SplashPage splash = start(SplashPage.class, null);
        idle(1000);
        return next(splash);
    }

    /** Starts the activity that `from` asked for last, ending `from` if it finished. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null)
            return null;
        if (from.isFinishing())
            controllers.remove(from).pause().stop().destroy();
        try {
            return start((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The screen turns off and on again: the activity pauses and resumes. */
    public void screenOffAndOn(Activity activity) {
        controllers.get(activity).pause().resume();
        idle();
    }

    /** Runs what the main looper has due now. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the given time pass on the main looper. */
    public void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds, for work done on other threads. */
    public void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Ends every activity still running. */
    public void close() {
        for (ActivityController<?> c : controllers.values())
            c.pause().stop().destroy();
        controllers.clear();
    }
}
