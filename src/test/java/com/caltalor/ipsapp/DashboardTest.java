/*
 * Drives the app from its start using AppTestBase's host and Wheel. Each test launches the splash
 * or home page, lets the wheel advertise, answer or push values, advances the main looper with
 * host.idle, then checks the container's fragment, saved preferences, toasts, started intents and
 * what the wheel received. Private fields of views and fragments are read through field, and
 * helpers locate the current light page and send touches to it. Each delay the app promises is
 * pinned by idling just short of it and then up to it.
 */
package com.caltalor.ipsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.caltalor.ipsapp.fragments.DebugFragment;
import com.caltalor.ipsapp.fragments.LightColorFragment;
import com.caltalor.ipsapp.fragments.SettingsFragment;
import com.caltalor.ipsapp.fragments.SpeedFragment;
import com.caltalor.ipsapp.standins.Wheel;
import com.caltalor.ipsapp.utils.Constants;
import com.github.mikephil.charting.charts.LineChart;
import com.larswerkman.holocolorpicker.ColorPicker;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * The splash, finding and connecting a wheel, the dashboard, its light pages and colours, sharing,
 * the debug chart, a lost connection and the back key, from the app's start.
 */
public class DashboardTest extends AppTestBase {

    @Test
    public void splashOpensTheHomePageAfterASecondUnlessBackIsPressed() {
        SplashPage splash = host.start(SplashPage.class, null);
        // After 900 ms nothing has started; 100 ms more reaches one second and the home page
        // starts.
        host.idle(900);
        assertNull(shadowOf(splash).peekNextStartedActivity());
        host.idle(100);
        assertEquals(HomePageActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());

        SplashPage backed = host.start(SplashPage.class, null);
        // Pressing back during the wait cancels it: even after 1.5 s nothing is started.
        backed.onBackPressed();
        host.idle(1500);
        assertNull(shadowOf(backed).getNextStartedActivity());
    }

    @Test
    public void aFoundWheelIsListedOnceAndATapShowsTheDashboard() {
        home = host.launch();
        wheel.advertise(host.adapter);
        // Two adverts from the same device must still give a single row.
        wheel.advertise(host.adapter);
        host.idle();
        ListView list = (ListView) home.findViewById(R.id.listView_profiles);
        assertEquals(1, list.getCount());
        // Taps row 0, which runs HomePageActivity's stopScan and then connect.
        list.performItemClick(null, 0, 0);
        host.idle();
        assertTrue(home.getSupportFragmentManager().findFragmentByTag(Constants.GATT_MAIN_PAGE_FRAGMENT_TAG) instanceof SpeedFragment);
        assertEquals(ADDRESS, savedAddress());
        // No registered scan callback means the tap stopped the scan.
        assertTrue(shadowOf(host.adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void theSavedWheelIsReconnectedWithoutTheList() {
        // Saving the address before launch makes the service connection reconnect directly, so no
        // scan is ever registered.
        host.app.getSharedPreferences("BLE_Device", Context.MODE_PRIVATE).edit()
                .putString("DeviceAddress", ADDRESS).putString("DeviceName", "eWheel01").commit();
        home = host.launch();
        assertTrue(top() instanceof SpeedFragment);
        assertTrue(shadowOf(host.adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void aDeviceWithoutTheWheelServiceIsRefusedAndTheListComesBack() {
        // Built with false, this device is refused by the connect, as the checks below expect.
        Wheel plain = new Wheel("Headset", "66:77:88:99:AA:BB", false);
        plain.inRange(host.adapter);
        home = host.launch();
        plain.advertise(host.adapter);
        host.idle();
        ((ListView) home.findViewById(R.id.listView_profiles)).performItemClick(null, 0, 0);
        host.idle();
        // Nothing was added to the container, the saved address is blanked, a new scan is running,
        // and the device is left disconnected.
        assertNull(top());
        assertEquals(home.getString(R.string.profile_control_unknown_service), ShadowToast.getTextOfLatestToast());
        assertEquals("", savedAddress());
        assertFalse(shadowOf(host.adapter).getLeScanCallbacks().isEmpty());
        assertFalse(plain.connected());
    }

    @Test
    public void aSavedWheelThatDoesNotAnswerTimesOutAfter15Seconds() {
        // An address no device answers to.
        host.app.getSharedPreferences("BLE_Device", Context.MODE_PRIVATE).edit()
                .putString("DeviceAddress", "01:02:03:04:05:06").commit();
        home = host.launch();
        // No toast at 14 s; one second more gives the failure toast, blanks the address and
        // restarts the scan, pinning a 15-second timeout.
        host.idle(14000);
        assertNull(ShadowToast.getLatestToast());
        host.idle(1000);
        assertEquals(home.getString(R.string.profile_control_unknown_service), ShadowToast.getTextOfLatestToast());
        assertEquals("", savedAddress());
        assertFalse(shadowOf(host.adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void theDashboardShowsTheWheelsValuesAndUpdatesAgainAfterSettings() {
        connect();
        // Values the wheel reports on connect, each shown with two decimals.
        assertEquals("812.50 km", text(R.id.txtTotalMileage));
        assertEquals("3.25 km", text(R.id.txtCurrentMileage));
        assertEquals(76, (int) field(view(R.id.pgrBattary), "mLevel"));
        assertEquals(120f, (float) field(view(R.id.pgrPower), "mPower"), 0.001f);
        wheel.speed = 12.5f;
        // Pushes ten notifications on 9002 after the speed changes.
        for (int i = 0; i < 10; i++)
            wheel.push(Wheel.uuid("9002"));
        host.idle();
        assertEquals(12.5f, (float) field(view(R.id.gradient_progress_bar), "mSpeed"), 0.001f);
        assertEquals("12.50 km/h", text(R.id.txtlblMaxSpeed));
        assertTrue(wheel.notifying.contains(Wheel.uuid("9002")));

        // Opening settings over the dashboard stops the 9002 notifications.
        click(R.id.btnSettings);
        assertTrue(top() instanceof SettingsFragment);
        assertFalse(wheel.notifying.contains(Wheel.uuid("9002")));
        // Popping back restarts the monitor through the back-stack listener. The new trip then
        // appears without any push, and 9002 notifies again.
        home.onBackPressed();
        host.idle();
        assertTrue(top() instanceof SpeedFragment);
        wheel.trip = 7.5f;
        host.waitFor(() -> text(R.id.txtCurrentMileage).equals("7.50 km"));
        assertTrue(wheel.notifying.contains(Wheel.uuid("9002")));
    }

    @Test
    public void aStatusCodeToastsItsMessageOnce() {
        connect();
        wheel.status = 3;
        wheel.push(Wheel.uuid("9001"));
        // The same status pushed twice toasts only once, with the code padded to three digits.
        wheel.push(Wheel.uuid("9001"));
        host.idle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("003 "));
        // With no message for the code, the toast count stays at one.
        wheel.status = 9; // no message for it
        wheel.push(Wheel.uuid("9001"));
        host.idle();
        assertEquals(1, ShadowToast.shownToastCount());
        // A different code toasts again.
        wheel.status = 5;
        wheel.push(Wheel.uuid("9001"));
        host.idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("005 "));
    }

    private View lightPage(SpeedFragment dashboard) {
        // The dashboard's pager pages, indexed by the current item of the btnLights pager.
        List<View> pages = field(dashboard, "pageview");
        return pages.get(((ViewPager) view(R.id.btnLights)).getCurrentItem());
    }

    private static MotionEvent touch(int action) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event at (10, 10) that uses the current time as both down time and
        // event time.
        return MotionEvent.obtain(now, now, action, 10, 10, 0);
    }

    private void longPressTheLightPage() {
        View page = lightPage((SpeedFragment) top());
        page.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        // Holding for a second between down and up makes a long press.
        host.idle(1000);
        page.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
        host.idle();
    }

    @Test
    public void aTapOnTheLightPageSetsTheNextModeAndTheWheelsReportSelectsAPage() {
        connect();
        SpeedFragment dashboard = (SpeedFragment) top();
        View page = lightPage(dashboard);
        page.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        // An immediate down and up is a tap; it writes mode 1 here and leaves the dashboard on
        // top.
        page.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
        host.idle(1000);
        assertEquals(1, wheel.lightMode);
        assertTrue(top() instanceof SpeedFragment);

        wheel.lightMode = 3;
        // A mode reported on 9009 moves the pager to that page, here 3.
        wheel.push(Wheel.uuid("9009"));
        host.idle();
        assertEquals(3, ((ViewPager) view(R.id.btnLights)).getCurrentItem());
    }

    @Test
    public void aLongPressOpensTheColoursWhichAreWrittenHalfASecondAfterTheLastChange() {
        wheel.colors = new int[]{0xff0000, 0x00ff00, 0x0000ff, 0xffff00};
        wheel.lightMode = 1;
        connect();
        longPressTheLightPage();
        assertTrue(top() instanceof LightColorFragment);
        ColorPicker[] pickers = {(ColorPicker) view(R.id.picker1), (ColorPicker) view(R.id.picker2),
                (ColorPicker) view(R.id.picker3), (ColorPicker) view(R.id.picker4)};
        // Each picker shows the wheel's colour with a full alpha byte, and opening the page leaves
        // the mode unchanged.
        for (int i = 0; i < 4; i++)
            assertEquals(0xff000000 | wheel.colors[i], pickers[i].getColor());
        assertEquals(1, wheel.lightMode);

        int writes = wheel.writes(Wheel.uuid("9009")).size();
        pickers[0].setColor(0xff00ffff);
        pickers[0].getOnColorChangedListener().onColorChanged(pickers[0].getColor());
        // The second change comes 400 ms after the first, and 400 ms later nothing has been
        // written yet.
        host.idle(400);
        pickers[3].setColor(0xffff00ff);
        pickers[3].getOnColorChangedListener().onColorChanged(pickers[3].getColor());
        host.idle(400);
        assertEquals(writes, wheel.writes(Wheel.uuid("9009")).size());
        // 500 ms after the last change, exactly one write carries both changes, with the alpha
        // dropped and colour 1 and the mode kept.
        host.idle(100);
        assertEquals(writes + 1, wheel.writes(Wheel.uuid("9009")).size());
        assertEquals(0x00ffff, wheel.colors[0]);
        assertEquals(0x00ff00, wheel.colors[1]);
        assertEquals(0xff00ff, wheel.colors[3]);
        assertEquals(1, wheel.lightMode);
    }

    @Test
    public void shareWritesAScreenshotAndOffersItAsAJpeg() throws Exception {
        connect();
        File shot = new File(Environment.getExternalStorageDirectory(), "temporary_file.jpg");
        // Runs twice, so a second share overwrites the file and still yields a valid JPEG.
        for (int press = 0; press < 2; press++) {
            shot.delete();
            click(R.id.btnShare);
            byte[] jpeg = Files.readAllBytes(shot.toPath());
            // FF D8 is the JPEG start-of-image marker.
            assertEquals((byte) 0xff, jpeg[0]);
            assertEquals((byte) 0xd8, jpeg[1]);
            // The chooser wraps an ACTION_SEND of type image/jpeg whose stream is the screenshot
            // file's URI.
            Intent chooser = shadowOf(home).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertEquals("image/jpeg", share.getType());
            assertEquals(Uri.fromFile(shot), share.getParcelableExtra(Intent.EXTRA_STREAM));
        }
    }

    @Test
    public void theMenuOpensTheDebugChartWhoseButtonTogglesItsNotifications() {
        connect();
        assertTrue(shadowOf(home).clickMenuItem(R.id.action_settings));
        host.idle();
        assertTrue(top() instanceof DebugFragment);
        String debug = Wheel.uuid("9500");
        // The page's button switches 9500 notifications on, and a second click switches them off.
        click(R.id.button);
        assertTrue(wheel.notifying.contains(debug));
        wheel.debug1 = 12.5f;
        wheel.debug2 = 150f;
        wheel.push(debug);
        host.idle();
        assertEquals("12.50", text(R.id.txtdebug1));
        assertEquals("150.00", text(R.id.txtdebug2));
        LineChart chart = (LineChart) view(R.id.linechart);
        // The second data set's entry at index 99 holds the pushed debug2 value.
        assertEquals(150f, chart.getData().getDataSetByIndex(1).getYVals().get(99).getVal(), 0.001f);
        click(R.id.button);
        assertFalse(wheel.notifying.contains(debug));
    }

    @Test
    public void aLostConnectionShowsTheAlertWhoseOkReconnects() {
        wheel.lightMode = 1;
        connect();
        // a page left after the screen went off and on does not keep the connection's events
        longPressTheLightPage();
        // Turns the screen off and on while the colour page is on top, then backs out to the
        // dashboard.
        host.screenOffAndOn(home);
        home.onBackPressed();
        host.idle();
        // The service's GATT object is kept before the drop, so it can be checked as closed after
        // the reconnect.
        BluetoothGatt lost = field(host.service, "mBluetoothGatt");
        wheel.dropConnection();
        host.idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        // OK finishes the activity and starts it again.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();
        assertTrue(home.isFinishing());
        // host.next returns the newly started activity, which reconnects to the saved wheel
        // without showing the list.
        home = host.next(home);
        host.idle();
        assertTrue(top() instanceof SpeedFragment);
        assertTrue(wheel.connected());
        assertTrue(shadowOf(lost).isClosed());
    }

    @Test
    public void theBackKeyDoesWhatBackDoes() {
        connect();
        click(R.id.btnSettings);
        home.onBackPressed();
        host.idle();
        // With the stack empty again, the dashboard's back key finishes the activity, just as back
        // does.
        click(R.id.btnBackKey);
        assertTrue(home.isFinishing());
    }
}
