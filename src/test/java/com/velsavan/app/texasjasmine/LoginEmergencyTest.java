/*
 * Exercises the emergency sign-in, which reads an encrypted list of services from the asset "emc".
 * Before each test, a zip holding assets/emc is written and added to the application's
 * AssetManager by reflection. Its content is SERVICES, encrypted with the username joined to the
 * password. The first test signs in with no server running. The other two run AppServer with and
 * without the account's emode_disabled flag and check the toast, the restart to the sign-in screen
 * and the "emd1" cache entry.
 */
package com.velsavan.app.texasjasmine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.AssetManager;

import com.velsavan.appserver.AppServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Emergency sign-in from the emc asset. The project ships none: the test writes one for the demo
 * user with the app's CryptoUtils and adds it to the app's assets.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginEmergencyTest {
    /**
     * A status-1 response with two authorized record services, ids 2 and 1, which is why the
     * offline test expects two services.
     */
    static final String SERVICES = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><xml><message><status>1</status><text>Emergency services</text></message>"
            + "<userid>1</userid><deviceid>1</deviceid><token>-</token>"
            + "<service><id>2</id><name>Check-in</name><type>record</type><authorized>1</authorized><baseurl>http://127.0.0.1:8765/svc/2/scan</baseurl></service>"
            + "<service><id>1</id><name>Ticket check</name><type>record</type><authorized>1</authorized><baseurl>http://127.0.0.1:8765/svc/1/scan</baseurl></service></xml>";

    @Before
    public void emcAssetForTheDemoUser() throws Exception {
        AppFlow.newProcess();
        // A new file each time: the host keeps an asset file it has read open under its name.
        File apk = File.createTempFile("emc-assets", ".zip", new File("target"));
        apk.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/emc"));
            zip.write(CryptoUtils.encryptString(SERVICES, "demo@example.com" + "Demo123!").getBytes("UTF-8"));
            zip.closeEntry();
        }
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        // addAssetPath is not part of the public API, so it is called by reflection. After this
        // call, the zip's assets/ entries can be read through getAssets().
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getAbsolutePath());
    }

    @Test
    public void theEmergencyServicesOpenWithoutTheServer() throws Exception {
        // No server is started here, so the services can only come from the asset.
        TorvoVia login = AppFlow.typeAndSignIn("Demo@example.com", "Demo123!");

        Intent main = AppFlow.nextStarted(login);
        assertNotNull(main);
        // No request is left on the sign-in screen, because the services come from the asset.
        assertNull(login.request);
        assertTrue(main.getBooleanExtra("isOffline", false));
        assertTrue(EmergencyMode.isEngineActive());
        assertEquals(2, TorvoVia.session.currentSession.services.size());
    }

    @Test
    public void theKillSwitchBlocksTheEmergencyModeAndRemembersIt() throws Exception {
        AppServer server = AppServer.start();
        try {
            // Sets emode_disabled on account 1, which is the demo user.
            server.define("account.1.emode_disabled=true");
            MainActivities tabs = AppFlow.signIn("demo@example.com", "Demo123!");
            String blocked = tabs.getString(R.string.emode_blocked);
            // waitFor polls until the toast shows, because the sign-in result arrives
            // asynchronously.
            AppFlow.waitFor(() -> blocked.equals(ShadowToast.getTextOfLatestToast()));
            Intent restart = AppFlow.nextStarted(tabs);
            assertEquals(TorvoVia.class.getName(), restart.getComponent().getClassName());
            // The cache entry is written so that the block still applies when the server cannot be
            // reached.
            assertNotNull(TorvoVia.readEncryptedCache(tabs, "emd1"));

            server.stop();
            // Resetting the toast means the check below can only pass if the offline sign-in shows
            // the toast again.
            ShadowToast.reset();
            AppFlow.signIn("demo@example.com", "Demo123!");
            assertEquals(blocked, ShadowToast.getTextOfLatestToast());
        } finally {
            server.stop();
        }
    }

    @Test
    public void anEnabledEmergencyModeOnlySaysScansStayOnTheDevice() throws Exception {
        AppServer server = AppServer.start();
        try {
            MainActivities tabs = AppFlow.signIn("demo@example.com", "Demo123!");
            String note = tabs.getString(R.string.emode_toast_message);
            AppFlow.waitFor(() -> note.equals(ShadowToast.getTextOfLatestToast()));
            // Without the flag, no "emd1" entry is written.
            assertNull(TorvoVia.readEncryptedCache(tabs, "emd1"));
        } finally {
            server.stop();
        }
    }
}
