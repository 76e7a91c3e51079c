/*
 * Drives the app from connecting, through the settings page, to the driver and BMS version pages,
 * and checks what the version check, the upgrade, the posted vehicle record and the download step
 * show and write. The local HTTP service on VehicleService.PORT is either a VehicleService over a
 * temporary folder of seeded firmware files or a hand-written HttpServer that answers with SOAP
 * bodies. Each test opens a page and waits for the progress bar to hide. Tests that open several
 * pages call stopHost between them. Any VehicleService still held is stopped in @After, and tests
 * that use fake stop it in finally, since both are given the same port.
 */
package com.caltalor.ipsapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.caltalor.ipsapp.backgroundservices.BLEService;
import com.caltalor.ipsapp.fragments.BmsUpgradeFragment;
import com.caltalor.ipsapp.fragments.BmsVersionFragment;
import com.caltalor.ipsapp.fragments.DriverVersionFragment;
import com.caltalor.ipsapp.fragments.UpgradeFragment;
import com.caltalor.ipsapp.standins.VehicleService;
import com.caltalor.ipsapp.standins.Wheel;
import com.caltalor.ipsapp.utils.GattAttributes;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.function.Function;

/**
 * The driver and BMS version checks and upgrades, and the vehicle record, from the app's start
 * against the web service stand-in, and their rules.
 */
public class ServiceTest extends AppTestBase {
    /**
     * JUnit makes a new folder for each test and deletes it afterwards, so one test never sees the
     * files another test seeded.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Null while no VehicleService runs; the driver check's last step stops it and clears this so
     * stopService does not stop it a second time.
     */
    private VehicleService service;

    /**
     * Writes a file of the given length under the family folder and returns its bytes, so a test
     * can compare them with what the wheel ends up holding.
     */
    private byte[] firmware(String family, String version, int length) throws Exception {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++)
            data[i] = (byte) (i * 7 + version.hashCode());
        File dir = new File(folder.getRoot(), family);
        dir.mkdirs();
        Files.write(new File(dir, version).toPath(), data);
        return data;
    }

    private void startService() throws Exception {
        service = new VehicleService(folder.getRoot(), VehicleService.PORT);
    }

    @After
    public void stopService() {
        // Tests that use fake never start a VehicleService, and the driver check clears the field
        // itself.
        if (service != null)
            service.stop();
    }

    /** Opens a version page from the settings page and waits for the service's answer. */
    private void openVersionPage(int row) {
        openVersionPage(row, false);
    }

    /** With speedReadWaits, the page's speed read waits behind an operation the wheel never answers. */
    private void openVersionPage(int row, boolean speedReadWaits) {
        connect();
        click(R.id.btnSettings);
        if (speedReadWaits)
            BLEService.setNotification(GattAttributes.EWHEEL_SERVICE, Wheel.uuid("9001"), true); // 9001 has no CCC
        click(row);
        // The tests take a hidden progress bar as the page having its answer or its failure.
        host.waitFor(() -> view(R.id.progressBar).getVisibility() != View.VISIBLE);
    }

    private boolean shown(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void theDriverCheckSaysNoUpdateNewVersionOrNoResponse() throws Exception {
        firmware("driver", "3.1.0.0", 40);
        startService();
        openVersionPage(R.id.rowDriverVersion);
        assertTrue(top() instanceof DriverVersionFragment);
        assertEquals(home.getString(R.string.check_no_update), text(R.id.txtInfo));
        assertEquals("3.1.0.0", text(R.id.txtVersion));
        assertTrue(shown(R.id.btnBack));
        // stopHost ends this run of the app, and the next openVersionPage connects again; the
        // wheel object and the service keep their state across runs.
        stopHost();

        firmware("driver", "3.2.0.0", 40);
        openVersionPage(R.id.rowDriverVersion);
        assertEquals(home.getString(R.string.check_have_update, "3.2.0.0"), text(R.id.txtInfo));
        assertTrue(shown(R.id.btnUpgrade));
        stopHost();

        // A moving wheel hides Upgrade and shows the restart notice instead, even though an update
        // is offered.
        wheel.speed = 5f;
        openVersionPage(R.id.rowDriverVersion);
        assertFalse(shown(R.id.btnUpgrade));
        assertTrue(shown(R.id.btnBack));
        assertTrue(shown(R.id.txtRestartDoOperation));
        stopHost();

        // the answer comes before the speed: no upgrade while the speed is not known
        openVersionPage(R.id.rowDriverVersion, true);
        assertEquals(home.getString(R.string.check_have_update, "3.2.0.0"), text(R.id.txtInfo));
        assertFalse(shown(R.id.btnUpgrade));
        assertTrue(shown(R.id.txtRestartDoOperation));
        stopHost();

        // a 4.x driver is offered no upgrade
        wheel.driverVersion = new byte[]{4, 0, 0, 0};
        firmware("driver", "4.1.0.0", 40);
        openVersionPage(R.id.rowDriverVersion);
        assertEquals(home.getString(R.string.check_no_update), text(R.id.txtInfo));
        assertEquals("4.0.0.0", text(R.id.txtVersion));
        assertFalse(shown(R.id.btnUpgrade));
        assertTrue(shown(R.id.btnBack));
        stopHost();

        // With the service stopped and the field cleared, the next check gets no answer.
        service.stop();
        service = null;
        openVersionPage(R.id.rowDriverVersion);
        assertEquals(home.getString(R.string.check_no_response), text(R.id.txtInfo));
        assertTrue(shown(R.id.btnBack));
    }

    /** Upgrade from the version page; the wheel ends up holding the served file. */
    private void upgrade(int row, byte[] served, int programId) {
        openVersionPage(row);
        click(R.id.btnUpgrade);
        // The screen goes off and on mid-upgrade, and the upgrade is still expected to reach its
        // finished state.
        host.screenOffAndOn(home);
        host.waitFor(() -> shown(R.id.btnOK));
        assertEquals(home.getString(R.string.upgrade_finished), text(R.id.txtStatus));
        assertEquals(2, wheel.writes(Wheel.UPGRADE_CONFIG).size()); // started once, then ended
        assertEquals(programId, wheel.programId);
        assertArrayEquals(served, wheel.firmware.toByteArray());
        assertTrue(wheel.upgraded);
        ProgressBar bar = (ProgressBar) view(R.id.barDownload);
        // At least one bar step per 20 bytes, by integer division: 95 bytes needs a maximum of at
        // least 4, and 61 needs at least 3; a full bar means every step was counted.
        assertTrue(bar.getMax() >= served.length / 20);
        assertEquals(bar.getMax(), bar.getProgress());

        // OK is expected to drop the connection and clear the saved address, so the next start has
        // no remembered wheel.
        click(R.id.btnOK);
        assertFalse(wheel.connected());
        assertEquals("", savedAddress());
        // Later steps use the activity host.next returns; after the wheel advertises again, the
        // home page should have no page on top and list exactly one wheel.
        home = host.next(home);
        wheel.advertise(host.adapter);
        host.idle();
        assertNull(top());
        assertEquals(1, ((ListView) home.findViewById(R.id.listView_profiles)).getCount());
    }

    @Test
    public void theDriverUpgradeWritesTheServedFileInChunksAndRestarts() throws Exception {
        // 95 is not a multiple of 20, the per-step size the bar check in upgrade uses.
        byte[] served = firmware("driver", "3.2.0.0", 95);
        startService();
        // Program id 1 for the driver; the BMS upgrade expects 2.
        upgrade(R.id.rowDriverVersion, served, 1);
    }

    @Test
    public void theBmsCheckOffersTheNewerBmsVersionOnlyOnceTheWheelIsKnownToStand() throws Exception {
        firmware("driver", "9.0.0.0", 20);
        firmware("bms", "2.0.1.0", 20);
        firmware("bms", "2.1.0.0", 20);
        startService();
        openVersionPage(R.id.bmsVersion);
        assertTrue(top() instanceof BmsVersionFragment);
        assertEquals(home.getString(R.string.check_have_update, "2.1.0.0"), text(R.id.txtInfo));
        assertTrue(shown(R.id.btnUpgrade));
        stopHost();

        wheel.speed = 5f;
        openVersionPage(R.id.bmsVersion, true);
        assertFalse(shown(R.id.btnUpgrade));
        assertTrue(shown(R.id.txtRestartDoOperation));
    }

    @Test
    public void theBmsUpgradeWritesTheServedFileAsProgramTwo() throws Exception {
        byte[] served = firmware("bms", "2.1.0.0", 61);
        startService();
        upgrade(R.id.bmsVersion, served, 2);
    }

    /**
     * The %s takes the string CheckVersion returns, a version or none; FAULT is a SOAP 1.1 server
     * fault, which fake sends with status 500.
     */
    private static final String RESULT = "<CheckVersionResponse xmlns=\"http://tempuri.org/\"><CheckVersionResult>%s</CheckVersionResult></CheckVersionResponse>";
    private static final String FAULT = "<s:Fault><faultcode>s:Server</faultcode><faultstring>down</faultstring></s:Fault>";

    /** A web service on the stand-in's port: the SOAP body for each request's text, a fault as 500, null as 404. */
    private static HttpServer fake(Function<String, String> answer) throws Exception {
        HttpServer fake = HttpServer.create(new InetSocketAddress("127.0.0.1", VehicleService.PORT), 0);
        fake.createContext("/", exchange -> {
            String content = answer.apply(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = ("<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
                    + content + "</s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8);
            // The status follows the content: null gives 404, with the envelope around the text
            // null; a body starting with <s:Fault gives 500; anything else gives 200.
            exchange.sendResponseHeaders(content == null ? 404 : content.startsWith("<s:Fault") ? 500 : 200, body.length);
            OutputStream os = exchange.getResponseBody();
            os.write(body);
            os.close();
        });
        fake.start();
        return fake;
    }

    @Test
    public void anUpgradeThatCannotGetItsFileSaysSoAndWritesNoFirmware() throws Exception {
        // Same form as the download URL in the checksum test, with path Files/none and checksum 0.
        String missingFile = "<GetVersionFileResponse xmlns=\"http://tempuri.org/\"><GetVersionFileResult>"
                + "http://vehicle-service.example:8079/Files/none?0</GetVersionFileResult></GetVersionFileResponse>";
        // First a fault for the file request, then a file URL that cannot be fetched; both must
        // end the same way on both pages.
        for (String fileAnswer : new String[]{FAULT, missingFile}) {
            HttpServer fake = fake(request -> request.contains("CheckVersion") ? String.format(RESULT, "9.0.0.0")
                    : request.contains("GetVersionFile") ? fileAnswer : null);
            try {
                for (int row : new int[]{R.id.rowDriverVersion, R.id.bmsVersion}) {
                    // Cleared for each page, so the write counts below hold for that page alone.
                    wheel.written.clear();
                    openVersionPage(row);
                    click(R.id.btnUpgrade);
                    host.waitFor(() -> shown(R.id.btnOK));
                    assertEquals(home.getString(R.string.check_no_response), text(R.id.txtStatus));
                    // A single UPGRADE_CONFIG write, the start with no matching end, and no
                    // firmware bytes at all.
                    assertEquals(1, wheel.writes(Wheel.UPGRADE_CONFIG).size());
                    assertEquals(0, wheel.firmware.size());
                    stopHost();
                }
            } finally {
                fake.stop(0);
            }
        }
    }

    @Test
    public void afterConnectingTheVehicleRecordIsPosted() throws Exception {
        startService();
        connect();
        // The record is expected after connect alone, without opening any page.
        host.waitFor(() -> service.records.size() == 1);
        JsonObject client = JsonParser.parseString(service.records.get(0)).getAsJsonObject().getAsJsonObject("client");
        assertEquals(812.5f, client.get("Mileage").getAsFloat(), 0f);
        assertEquals("S5", client.get("VehicleType").getAsString());
        assertEquals("0003A1234567X", client.get("SN").getAsString());
        assertEquals("490", client.get("BatteryType").getAsString());
        assertEquals("1.0.2.7", client.get("BleVersion").getAsString());
        assertEquals("3.1.0.0", client.get("DriverVersion").getAsString());
        assertEquals(16, client.getAsJsonArray("BatteryCells").size());
        assertEquals(3.85f, client.getAsJsonArray("BatteryCells").get(15).getAsFloat(), 0.0001f);
    }

    /**
     * Sets the page's private mCheckSum, cut to a byte, then calls its private downloadFile
     * directly; the result is the list of chunks, or null.
     */
    @SuppressWarnings("unchecked")
    private static ArrayList<byte[]> download(Object page, String url, int checksum) throws Exception {
        Field sum = page.getClass().getDeclaredField("mCheckSum");
        sum.setAccessible(true);
        sum.set(page, (byte) checksum);
        Method m = page.getClass().getDeclaredMethod("downloadFile", String.class);
        m.setAccessible(true);
        return (ArrayList<byte[]>) m.invoke(page, url);
    }

    @Test
    public void aDownloadWhoseChecksumDoesNotMatchIsRejected() throws Exception {
        byte[] served = firmware("driver", "3.2.0.0", 50);
        // Bytes add as signed values, so the sum can be negative; the URL carries only its low
        // eight bits, e.g. -3 & 0xff is 253.
        int sum = 0;
        for (byte b : served)
            sum += b;
        startService();
        String url = "http://vehicle-service.example:8079/Files/driver/3.2.0.0?" + (sum & 0xff);
        for (Object page : new Object[]{new UpgradeFragment(), new BmsUpgradeFragment()}) {
            // Each upgrade page must return chunks when the set checksum matches, and null when
            // the checksum is off by one in its low byte.
            assertNotNull(download(page, url, sum));
            assertNull(download(page, url, sum + 1));
        }
    }

    @Test
    public void theCheckReadsNoneInAnyCaseAVersionAFaultOrNoAnswer() throws Exception {
        // A one-element array, so the lambda, which can capture only effectively final locals,
        // reads the answer each loop sets.
        final String[] answer = new String[1];
        HttpServer fake = fake(request -> answer[0]);
        try {
            // none gives no update; a version gives have update; a fault and a response with no
            // result both give no response.
            Object[][] cases = {
                    {String.format(RESULT, "none"), R.string.check_no_update},
                    {String.format(RESULT, "3.5.0.0"), R.string.check_have_update},
                    {FAULT, R.string.check_no_response},
                    {"<CheckVersionResponse xmlns=\"http://tempuri.org/\"/>", R.string.check_no_response}};
            for (Object[] c : cases) {
                answer[0] = (String) c[0];
                openVersionPage(R.id.rowDriverVersion);
                assertEquals(answer[0], home.getString((Integer) c[1], "3.5.0.0"), text(R.id.txtInfo));
                stopHost();
            }
        } finally {
            fake.stop(0);
        }
    }
}
