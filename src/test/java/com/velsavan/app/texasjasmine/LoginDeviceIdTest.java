/*
 * Checks how the app picks the device id it sends at sign-in, and what the sign-in parameter map
 * holds, under Robolectric. Before each test the process is reset and TorvoVia's three static id
 * caches are nulled by reflection, so getUdid works the id out again instead of returning a value
 * from an earlier test. The first test runs a full sign-in against a local AppServer and reads
 * TorvoVia.getAnalyticsParams. The second feeds telephony ids and Build fields one at a time,
 * clearing cachedUdid before each getUdid call.
 */
package com.velsavan.app.texasjasmine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.velsavan.appserver.AppServer;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;

/**
 * The device id and the parameters each sign-in sends. There are no Play services in this host, so no
 * advertising id is fetched and the id falls back to the app's install id; App Center is the real package.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginDeviceIdTest {

    /** A new process: the ids that TorvoVia keeps in memory are gone. */
    @Before
    public void freshStart() throws Exception {
        AppFlow.newProcess();
        // The fields are static, so set(null, null) writes the class-level value; without this, a
        // udid cached by one test would be returned unchanged in the next.
        for (String name : new String[] { "cachedUdid", "cachedInstallId", "cachedAaid" }) {
            Field cached = TorvoVia.class.getDeclaredField(name);
            cached.setAccessible(true);
            cached.set(null, null);
        }
    }

    @Test
    public void aSignInSendsTheInstallIdAndTheDevicesParametersWithoutPlayServices() throws Exception {
        // The server is stopped in the finally block, so a failed assertion still releases it
        // before the next test starts its own.
        AppServer server = AppServer.start();
        try {
            AppStart.launch();
            assertNull(ShadowDialog.getLatestDialog());
            MainActivities login = AppFlow.signIn("demo@example.com", "Demo123!");

            assertNull(TorvoVia.readEncryptedCache(login, "aaaa1"));
            Map<String, String> sent = TorvoVia.getAnalyticsParams();
            assertEquals("torvovia-android", sent.get("app_id"));
            // The udid must be "IID__" followed by one or more two-character groups, each a 3 and
            // a digit: "IID__3132" matches and "IID__4a" does not. The value is also the assertion
            // message, so a mismatch shows it.
            assertTrue(sent.get("udid"), sent.get("udid").matches("IID__(3[0-9])+"));
            // With no other id source, the udid sent is the install id itself.
            assertEquals(sent.get("udid"), sent.get("udid_install"));
            // Four-digit year, two-digit fields, three-digit milliseconds and a trailing Z.
            assertTrue(sent.get("install_timestamp").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z"));
            assertTrue(sent.get("udid_session").startsWith("SID__"));
            // Both values come from the Build fields of the SDK that Robolectric runs, so they
            // follow the runner's configuration.
            assertEquals("android-" + Build.VERSION.RELEASE, sent.get("os"));
            assertEquals("" + Build.VERSION.SDK_INT, sent.get("android_api"));
            assertEquals("1.0-r1", sent.get("appversion"));
            assertFalse(sent.containsKey("udid_aaid") || sent.containsKey("udid_ssaid") || sent.containsKey("udid_phone"));
            assertFalse(sent.containsKey("password"));
            // isEnabled returns a future, and get blocks until the answer is known.
            assertTrue(AppCenter.isConfigured() && Analytics.isEnabled().get());
        } finally {
            server.stop();
        }
    }

    @Test
    public void aFamocoSerialOrTheTelephonyIdIsUsedUnlessItIsRepeatedOrOnlyPunctuation() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Without this permission the app cannot read the telephony id.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        Field cached = TorvoVia.class.getDeclaredField("cachedUdid");
        cached.setAccessible(true);
        // No telephony id is set yet, so this first result is the install id, which the loop below
        // compares against.
        String installId = TorvoVia.getUdid(app);
        assertTrue(installId.startsWith("IID__"));
        // Only the last id starts with 3, and only that one is expected back; the punctuation-only
        // id and the repeated-digit id both give the install id.
        for (String id : new String[] { "--:--", "0000-0000-0000", "356938035643809" }) {
            shadowOf(phone).setDeviceId(id);
            cached.set(null, null);
            assertEquals(id.startsWith("3") ? id : installId, TorvoVia.getUdid(app));
        }

        // With this manufacturer and model set, Build.SERIAL is consulted. A punctuation-only
        // serial is rejected, and the telephony id left from the loop's last case is returned.
        ShadowBuild.setManufacturer("Famoco");
        ShadowBuild.setModel("FX915");
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "--:--");
        cached.set(null, null);
        assertEquals("356938035643809", TorvoVia.getUdid(app));
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "fx9-0042");
        cached.set(null, null);
        // A usable serial wins over the telephony id and comes back upper-cased: "fx9-0042"
        // becomes "FX9-0042".
        assertEquals("FX9-0042", TorvoVia.getUdid(app));
    }
}
