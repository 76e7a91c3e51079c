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

import com.caltalor.ipsapp.fragments.BmsUpgradeFragment;
import com.caltalor.ipsapp.fragments.BmsVersionFragment;
import com.caltalor.ipsapp.fragments.DriverVersionFragment;
import com.caltalor.ipsapp.fragments.UpgradeFragment;
import com.caltalor.ipsapp.standins.VehicleService;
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

/** J13-J16 and J19 from the app's start against the web service stand-in, and their rules. */
public class ServiceTest extends AppTestBase {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private VehicleService service;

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
        if (service != null)
            service.stop();
    }

    /** Opens a version page from the settings page and waits for the service's answer. */
    private void openVersionPage(int row) {
        connect();
        click(R.id.btnSettings);
        click(row);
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
        stopHost();

        firmware("driver", "3.2.0.0", 40);
        openVersionPage(R.id.rowDriverVersion);
        assertEquals(home.getString(R.string.check_have_update, "3.2.0.0"), text(R.id.txtInfo));
        assertTrue(shown(R.id.btnUpgrade));
        stopHost();

        wheel.speed = 5f;
        openVersionPage(R.id.rowDriverVersion);
        assertFalse(shown(R.id.btnUpgrade));
        assertTrue(shown(R.id.btnBack));
        assertTrue(shown(R.id.txtRestartDoOperation));
        stopHost();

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
        host.waitFor(() -> shown(R.id.btnOK));
        assertEquals(home.getString(R.string.upgrade_finished), text(R.id.txtStatus));
        assertEquals(programId, wheel.programId);
        assertArrayEquals(served, wheel.firmware.toByteArray());
        assertTrue(wheel.upgraded);
        ProgressBar bar = (ProgressBar) view(R.id.barDownload);
        assertTrue(bar.getMax() >= served.length / 20);
        assertEquals(bar.getMax(), bar.getProgress());

        click(R.id.btnOK);
        assertFalse(wheel.connected());
        assertEquals("", savedAddress());
        home = host.next(home);
        wheel.advertise(host.adapter);
        host.idle();
        assertNull(top());
        assertEquals(1, ((ListView) home.findViewById(R.id.listView_profiles)).getCount());
    }

    @Test
    public void theDriverUpgradeWritesTheServedFileInChunksAndRestarts() throws Exception {
        byte[] served = firmware("driver", "3.2.0.0", 95);
        startService();
        upgrade(R.id.rowDriverVersion, served, 1);
    }

    @Test
    public void theBmsCheckOffersTheNewerBmsVersion() throws Exception {
        firmware("driver", "9.0.0.0", 20);
        firmware("bms", "2.0.1.0", 20);
        firmware("bms", "2.1.0.0", 20);
        startService();
        openVersionPage(R.id.bmsVersion);
        assertTrue(top() instanceof BmsVersionFragment);
        assertEquals(home.getString(R.string.check_have_update, "2.1.0.0"), text(R.id.txtInfo));
        assertTrue(shown(R.id.btnUpgrade));
    }

    @Test
    public void theBmsUpgradeWritesTheServedFileAsProgramTwo() throws Exception {
        byte[] served = firmware("bms", "2.1.0.0", 61);
        startService();
        upgrade(R.id.bmsVersion, served, 2);
    }

    @Test
    public void afterConnectingTheVehicleRecordIsPosted() throws Exception {
        startService();
        connect();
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
        int sum = 0;
        for (byte b : served)
            sum += b;
        startService();
        String url = "http://vehicle-service.example:8079/Files/driver/3.2.0.0?" + (sum & 0xff);
        for (Object page : new Object[]{new UpgradeFragment(), new BmsUpgradeFragment()}) {
            assertNotNull(download(page, url, sum));
            assertNull(download(page, url, sum + 1));
        }
    }

    @Test
    public void theCheckReadsNoneInAnyCaseAVersionAFaultOrNoAnswer() throws Exception {
        final String[] answer = new String[1];
        final int[] code = new int[1];
        HttpServer fake = HttpServer.create(new InetSocketAddress("127.0.0.1", VehicleService.PORT), 0);
        fake.createContext("/", exchange -> {
            byte[] body = ("<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
                    + answer[0] + "</s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8);
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(code[0], body.length);
            OutputStream os = exchange.getResponseBody();
            os.write(body);
            os.close();
        });
        fake.start();
        try {
            String result = "<CheckVersionResponse xmlns=\"http://tempuri.org/\"><CheckVersionResult>%s</CheckVersionResult></CheckVersionResponse>";
            Object[][] cases = {
                    {200, String.format(result, "none"), R.string.check_no_update},
                    {200, String.format(result, "3.5.0.0"), R.string.check_have_update},
                    {500, "<s:Fault><faultcode>s:Server</faultcode><faultstring>down</faultstring></s:Fault>", R.string.check_no_response},
                    {200, "<CheckVersionResponse xmlns=\"http://tempuri.org/\"/>", R.string.check_no_response}};
            for (Object[] c : cases) {
                code[0] = (Integer) c[0];
                answer[0] = (String) c[1];
                openVersionPage(R.id.rowDriverVersion);
                assertEquals(answer[0], home.getString((Integer) c[2], "3.5.0.0"), text(R.id.txtInfo));
                stopHost();
            }
        } finally {
            fake.stop(0);
        }
    }
}
