/*
 * Checks a service with gps_prop_enabled set. Before any location fix, a scan is refused with a
 * toast and never sent. Once a GPS fix arrives, the scan tab shows its accuracy and the next scan
 * carries the fix as a geo field. Setup defines service 20 as the only service of account 1.
 */
package com.velsavan.app.texasjasmine;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.velsavan.appserver.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Services that record the location (job 12): a scan waits for a fix, and the fix goes with the scan. */
@RunWith(RobolectricTestRunner.class)
public class ScanGpsTest {
    private AppServer server;

    @Before
    public void startServer() throws Exception {
        server = AppServer.start();
        server.define("service.20.name=Survey\nservice.20.type=record\nservice.20.tag.gps_prop_enabled=1\naccount.1.services=20");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void aScanWaitsForAFixAndCarriesIt() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The fine-location permission and the enabled GPS provider are set before sign-in, so the
        // app can ask for updates once the service is picked.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivities main = AppFlow.signIn("demo@example.com", "Demo123!");
        AppFlow.pickService(main, "Survey");

        ScanFlow.typeOnManualTab(main, "V-1");
        // Without a fix the app shows scan_location_invalid and sends nothing.
        assertEquals(main.getString(R.string.scan_location_invalid), ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.scans().size());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(47.25);
        fix.setLongitude(8.5);
        fix.setAccuracy(5);
        // Stamps the fix with the current time, as a live reading from a provider would carry.
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(fix);
        // Location updates are delivered on the main looper, so it is idled before the label is
        // read.
        ShadowLooper.idleMainLooper();
        ScanActivity scan = AppFlow.tab(main, "scan");
        // The accuracy of 5 given above shows as "On ±5 m".
        assertEquals("On \u00b15 m", ((TextView) scan.findViewById(R.id.scanGeoLabel).findViewById(R.id.secondaryText)).getText().toString());

        ScanFlow.typeOnManualTab(main, "V-1");
        ScanFlow.result("V-1");
        assertEquals("geo://47.25,8.5", server.scans().get(0).fields.get("gps_location"));
    }
}
