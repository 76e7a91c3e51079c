/*
 * Walks the settings page and the pages it opens, checking the wheel's values as shown, the rename
 * and top-speed dialogs, the balance steps, the cell readout and the current log, against the
 * wheel's state and the writes it received. The later tests call private SettingsFragment methods
 * by reflection. They also check VehicleInfo's packet parsing and the byte and text helpers in
 * Utils directly. Each page test starts with openSettings, which connects and asserts that the
 * settings page is on top.
 */
package com.caltalor.ipsapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;

import com.caltalor.ipsapp.fragments.BalanceAdjustFragment;
import com.caltalor.ipsapp.fragments.BattaryCellsFragment;
import com.caltalor.ipsapp.fragments.CurrentFragment;
import com.caltalor.ipsapp.fragments.SettingsFragment;
import com.caltalor.ipsapp.standins.Wheel;
import com.caltalor.ipsapp.utils.Utils;
import com.caltalor.ipsapp.utils.VehicleInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * The settings page, rename, top speed, balance adjust, battery cells and current log, from the
 * app's start, and the rules they rest on.
 */
public class SettingsTest extends AppTestBase {

    private void openSettings() {
        connect();
        click(R.id.btnSettings);
        assertTrue(top() instanceof SettingsFragment);
    }

    /**
     * Clicks the view repeatedly and lets the host run only once after the last click; the
     * five-tap tests rely on four taps not being enough.
     */
    private void tap(int id, int times) {
        for (int i = 0; i < times; i++)
            view(id).performClick();
        host.idle();
    }

    @Test
    public void theSettingsPageShowsTheWheel() {
        openSettings();
        assertEquals("eWheel01", text(R.id.txtDeviceName));
        assertEquals("S5", text(R.id.txtVehicleType));
        assertEquals("0003A1234567X", text(R.id.txtSN));
        assertEquals("490 WH", text(R.id.txtBattaryWH));
        assertEquals("1.0.2.7", text(R.id.txtBleVersion));
        assertEquals("25 km/h", text(R.id.txtTopSpeed));
        assertEquals("76", text(R.id.txtBattaryLevel));
        assertEquals("60.50", text(R.id.txtBattaryVoltage));
        assertEquals("3.1.0.0", text(R.id.txtDriverVersion));
        assertEquals("2.0.1.0", text(R.id.txtBmsVersion));
    }

    /** Types the name key by key in the rename dialog and presses OK; returns what the field held. */
    private String rename(String typed) {
        click(R.id.rowDeviceName);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = (EditText) dialog.findViewById(R.id.txtDeviceName);
        // Appended one character at a time, so any filter on the field sees each key as typing
        // would; the value read back is what the field kept.
        for (char c : typed.toCharArray())
            name.append(String.valueOf(c));
        String field = name.getText().toString();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();
        return field;
    }

    @Test
    public void renameKeepsEightLettersAndDigitsWhichFieldWheelAndLabelAgreeOnButNeverAnEmptyName() {
        openSettings();
        // Road_Runner 42 loses the underscore and the space and is cut to eight characters,
        // RoadRunn; abc is kept as it is.
        String[][] cases = {{"Road_Runner 42", "RoadRunn"}, {"abc", "abc"}};
        for (String[] c : cases) {
            assertEquals(c[1], rename(c[0]));
            List<byte[]> writes = wheel.writes(Wheel.uuid("903a"));
            // The last write to 903a holds the name padded with zero bytes to 8, so abc gives a,
            // b, c and five zeros.
            assertArrayEquals(Arrays.copyOf(c[1].getBytes(StandardCharsets.US_ASCII), 8), writes.get(writes.size() - 1));
            assertEquals(c[1], new String(wheel.value(Wheel.DEVICE_NAME), StandardCharsets.US_ASCII));
            assertEquals(c[1], text(R.id.txtDeviceName));
        }

        // Nothing is left of ?! , so the field stays empty and OK writes nothing; 903a still has
        // two writes, one for each case above.
        assertEquals("", rename("?! "));
        assertEquals(2, wheel.writes(Wheel.uuid("903a")).size());
    }

    @Test
    public void topSpeedOffersTheModelsChoicesAndWritesThePickedOne() {
        wheel.sn = "0002B7654321Y"; // S5_340
        // At mileage 20, which is at most 50, a 0002 code gets 4 choices, as
        // speedOptionsFollowTheModelCodeAndMileage also shows.
        wheel.mileage = 20f;
        openSettings();
        click(R.id.rowTopSpeed);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(4, dialog.getListView().getAdapter().getCount());
        shadowOf(dialog).clickOnItem(3);
        host.idle();
        // Item 3 is 30 km/h in the 12, 20, 25, 30, 40 table.
        assertEquals(30, wheel.topSpeed);
        assertEquals("30 km/h", text(R.id.txtTopSpeed));
    }

    @Test
    public void balanceAdjustStartsOnlyWhileStandingAndWritesItsSteps() {
        openSettings();
        click(R.id.rowBalance);
        assertTrue(top() instanceof BalanceAdjustFragment);
        assertEquals(home.getString(R.string.balance_adjust_start_description), text(R.id.txtDesc));
        // Start, then Save: the first write to 900c begins with 1 and the second with 2.
        click(R.id.btnStart);
        click(R.id.btnSave);
        List<byte[]> steps = wheel.writes(Wheel.uuid("900c"));
        assertEquals(2, steps.size());
        assertEquals(1, steps.get(0)[0]);
        assertEquals(2, steps.get(1)[0]);
        assertEquals(View.VISIBLE, view(R.id.btnOK).getVisibility());
        click(R.id.btnOK);
        assertTrue(top() instanceof SettingsFragment);

        // With the wheel moving, the balance page shows the restart notice and hides Start.
        wheel.speed = 3f;
        click(R.id.rowBalance);
        assertEquals(home.getString(R.string.restart_do_operation), text(R.id.txtDesc));
        assertEquals(View.GONE, view(R.id.btnStart).getVisibility());
    }

    @Test
    public void fiveTapsOnTheVoltageShowTheCellsWhichATapReadsAgain() {
        openSettings();
        // Four taps leave the settings page on top, and the fifth opens the cells page.
        tap(R.id.txtBattaryVoltage, 4);
        assertTrue(top() instanceof SettingsFragment);
        tap(R.id.txtBattaryVoltage, 1);
        assertTrue(top() instanceof BattaryCellsFragment);
        assertEquals("3.70", text(R.id.txtV1));
        assertEquals("3.85", text(R.id.txtV16));
        assertEquals("28.50", text(R.id.txtBmsTemperature));
        wheel.cells[15] = 3.5f;
        wheel.bmsTemperature = 31f;
        // A tap on the page's parent reads the cells and the temperature again, shown with two
        // decimals.
        click(R.id.parent);
        assertEquals("3.50", text(R.id.txtV16));
        assertEquals("31.00", text(R.id.txtBmsTemperature));
    }

    @Test
    public void fiveTapsOnTheLevelLogTheCurrentAndWriteItToAFile() throws Exception {
        openSettings();
        tap(R.id.txtBattaryLevel, 5);
        assertTrue(top() instanceof CurrentFragment);
        wheel.power = 4.5f;
        // Waits until each power value shows, so that both are expected in the log when Write is
        // pressed.
        host.waitFor(() -> text(R.id.lblCurrent).equals("4.50"));
        wheel.power = 6.25f;
        host.waitFor(() -> text(R.id.lblCurrent).equals("6.25"));
        click(R.id.btnWrite);
        // Exactly one file, named with 14 digits and .txt; it must contain both values, and the
        // toast must name its path.
        File[] logs = new File(Environment.getExternalStorageDirectory(), "CaltaLor").listFiles();
        assertEquals(1, logs.length);
        assertTrue(logs[0].getName().matches("\\d{14}\\.txt"));
        List<String> lines = Files.readAllLines(logs[0].toPath());
        assertTrue(lines.containsAll(Arrays.asList("4.50", "6.25")));
        assertTrue(ShadowToast.getTextOfLatestToast().contains(logs[0].getPath()));
    }

    /**
     * Primitive parameter types such as float.class must match the declared ones, and a primitive
     * result comes back boxed, which the int assertions below compare against.
     */
    private Object call(Object target, String method, Class<?> type, Object arg) throws Exception {
        Method m = target.getClass().getDeclaredMethod(method, type);
        m.setAccessible(true);
        return m.invoke(target, arg);
    }

    @Test
    public void speedOptionsFollowTheModelCodeAndMileage() throws Exception {
        openSettings();
        SettingsFragment settings = (SettingsFragment) top();
        // With setMaxSpeedSelect set to the model code, mileage 50 gives 5, 4, 2 and 2 choices for
        // 0003, 0002, 0001 and 0000, and 50.5 gives all 5 for every code.
        String[][] cases = {{"0003", "5"}, {"0002", "4"}, {"0001", "2"}, {"0000", "2"}};
        for (String[] c : cases) {
            java.lang.reflect.Field f = SettingsFragment.class.getDeclaredField("setMaxSpeedSelect");
            f.setAccessible(true);
            f.set(settings, c[0]);
            assertEquals(c[0], Integer.parseInt(c[1]), ((String[]) call(settings, "getSpeedOptions", float.class, 50f)).length);
            assertEquals(c[0], 5, ((String[]) call(settings, "getSpeedOptions", float.class, 50.5f)).length);
        }
        // Options 0 to 4 map to 12, 20, 25, 30 and 40 km/h in both directions.
        int[] speeds = {12, 20, 25, 30, 40};
        for (int i = 0; i < speeds.length; i++) {
            assertEquals(i, call(settings, "speedToOption", int.class, speeds[i]));
            assertEquals(speeds[i], call(settings, "optionToSpeed", int.class, i));
        }
        // Out-of-range input falls back in both directions: -56 gives option 1, and option 5 gives
        // 20 km/h.
        assertEquals(1, call(settings, "speedToOption", int.class, -56));
        assertEquals(20, call(settings, "optionToSpeed", int.class, 5));
    }

    @Test
    public void vehicleInfoReadsA40BytePacketAndLeavesAShortOneEmpty() {
        byte[] packet = new byte[40];
        // Layout: the type text at 0, the serial at 20, four version bytes at 33 to 36 read
        // unsigned so 200 stays 200, a little-endian short at 37, and the cell count at 39.
        System.arraycopy("S5 Pro".getBytes(StandardCharsets.US_ASCII), 0, packet, 0, 6);
        System.arraycopy("0003ABCDEFGHI".getBytes(StandardCharsets.US_ASCII), 0, packet, 20, 13);
        packet[33] = 1; packet[34] = (byte) 200; packet[35] = 3; packet[36] = 4;
        packet[37] = (byte) 0xea; packet[38] = 0x01; // 490
        packet[39] = 16;
        VehicleInfo info = new VehicleInfo(packet);
        assertEquals("S5 Pro", info.VehicleType);
        assertEquals("0003ABCDEFGHI", info.SN);
        assertEquals("1.200.3.4", info.BLEVersion);
        assertEquals(490, info.BattaryWH);
        assertEquals(16, info.BattaryCells);

        // 39 bytes, one short of 40, leaves every field at its default: null text and zero WH.
        VehicleInfo empty = new VehicleInfo(new byte[39]);
        assertNull(empty.VehicleType);
        assertNull(empty.SN);
        assertEquals(0, empty.BattaryWH);
    }

    @Test
    public void utilsReadLittleEndianValuesAndWriteWhatThePagesShow() {
        byte[] data = {9, 0, 0, 0x48, 0x41, (byte) 0xfe, (byte) 0xff}; // 12.5f at 1, -2 at 5
        // 0x41480000 read little-endian from offset 1 is 12.5f; the same four bytes copied out
        // give the same value.
        assertEquals(12.5f, Utils.getFloat(data, 1), 0f);
        assertEquals(12.5f, Utils.getFloat(Arrays.copyOfRange(data, 1, 5)), 0f);
        assertEquals(-2, Utils.getShort(data, 5));
        // Three bytes from offset 1, each read unsigned: 255, 0 and 9.
        assertEquals("255.0.9", Utils.getVersion(new byte[]{7, (byte) 255, 0, 9}, 1, 3));
        assertEquals("3.14", Utils.getFloatString(3.14159f));
        // Always two decimals: 3.14159 rounds to 3.14, and 0.5 is padded to 0.50.
        assertEquals("0.50", Utils.getFloatString(0.5f));
        // fillBytes pads with zero bytes up to the length, or cuts the array to it.
        assertArrayEquals(new byte[]{'a', 'b', 0, 0}, Utils.fillBytes(new byte[]{'a', 'b'}, 4));
        assertArrayEquals(new byte[]{1, 2}, Utils.fillBytes(new byte[]{1, 2, 3}, 2));
        // As signed bytes, -1 plus 5 is 4; as unsigned, 255 plus 5 is 260, whose low byte is also
        // 0x04.
        assertEquals((byte) 0x04, Utils.checkSum(new byte[]{(byte) 0xff, 5}));
    }
}
