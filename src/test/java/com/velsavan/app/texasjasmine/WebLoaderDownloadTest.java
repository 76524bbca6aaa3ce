/*
 * Robolectric tests of files downloaded from a local AppServer into app storage. The simulation
 * list is named by service id, and the brand logo and sounds are each cached under the MD5 string
 * of their full address. Refreshing services waits for a new session that has a brand image. The
 * cached bytes are then compared with what the server serves at the same address.
 */
package com.velsavan.app.texasjasmine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.velsavan.appserver.AppServer;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** WebLoader's downloads to a named file: a service's simulation list at sign-in, the brand's logo and sounds. */
@RunWith(RobolectricTestRunner.class)
public class WebLoaderDownloadTest {
    private static final String BRAND = "http://127.0.0.1:8765/brand/1/";

    private AppServer server;

    @Before
    public void startServer() throws Exception {
        server = AppServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static File file(String name) {
        return RuntimeEnvironment.getApplication().getFileStreamPath(name);
    }

    private static byte[] served(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /** Refreshes the services (the tap on the last-update line) and waits for the new session's brand logo. */
    private static void refreshServices(MainActivities main) throws Exception {
        // The old session is kept so the wait ends only on a session created after the tap.
        UserSession before = TorvoVia.session.currentSession;
        ((ServicesActivity) AppFlow.tab(main, "services")).findViewById(R.id.servicesLastUpdate).performClick();
        AppFlow.waitFor(() -> TorvoVia.session.currentSession != before && TorvoVia.session.currentSession.brandImage != null);
    }

    @Test
    public void theSimulationListAndTheBrandFilesArriveInTheirNamedFiles() throws Exception {
        server.define("service.1.simulation=1");
        MainActivities main = AppFlow.signIn("demo@example.com", "Demo123!");
        // The wait needs content in the file; an empty file does not end it.
        AppFlow.waitFor(() -> file("sim-mode-1.csv").length() > 0);
        assertEquals(List.of("T1001,Adult ticket", "T1002,Child ticket", "T1003,Refunded ticket"),
                Files.readAllLines(file("sim-mode-1.csv").toPath(), StandardCharsets.UTF_8));

        refreshServices(main);
        for (String name : new String[] {"logo.png", "valid.wav", "invalid.wav"}) {
            // Each cached file is named by CryptoUtils.md5String of its full address and must
            // match the server's bytes exactly.
            assertArrayEquals(name, served(BRAND + name), Files.readAllBytes(file(CryptoUtils.md5String(BRAND + name)).toPath()));
        }
        AppFlow.pickService(main, "Check-in");
        ScanActivity scan = AppFlow.tab(main, "scan");
        BitmapDrawable shown = (BitmapDrawable) ((ImageView) scan.findViewById(R.id.scanTriggerImg)).getDrawable();
        // The scan tab's trigger image shows the downloaded logo, 96 pixels wide.
        assertEquals(96, shown.getBitmap().getWidth());
    }

    @Test
    public void anEmptyCachedBrandFileIsFetchedAgain() throws Exception {
        MainActivities main = AppFlow.signIn("demo@example.com", "Demo123!");
        refreshServices(main);
        File logo = file(CryptoUtils.md5String(BRAND + "logo.png"));
        // Truncates the cached logo to zero bytes; the next refresh must download it again instead
        // of keeping the empty file.
        Files.write(logo.toPath(), new byte[0]);

        refreshServices(main);
        assertArrayEquals(served(BRAND + "logo.png"), Files.readAllBytes(logo.toPath()));
    }
}
