/*
 * Sends a scan-camera request for service 2 with a server submit asked for. It checks that the
 * answer goes to x-cancel with the scanner message and echoes the username and service id. The
 * answer must carry no scan value, the AppServer must record no scan, and the request screen must
 * finish.
 */
package com.velsavan.app.texasjasmine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.velsavan.appserver.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** x-callback scan-camera: the decoder's licence stays refused, so the caller gets the cancel answer. */
@RunWith(RobolectricTestRunner.class)
public class XCallbackScanCameraTest {
    private AppServer server;

    @Before
    public void startServer() throws Exception {
        server = AppServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void scanCameraAnswersAtXCancelWhileTheDecoderIsNotActivated() throws Exception {
        XCallbackActivity request = XCallbackFlow.request("scan-camera",
                "cr_service_id=2&cr_scan_to_server=1&x-source=Caller" + XCallbackFlow.CALLER + XCallbackFlow.DEMO);

        Uri answer = XCallbackFlow.answerUri(request);
        assertEquals("caller://no", answer.getScheme() + "://" + answer.getHost());
        assertEquals("The scanner could not be activated.", answer.getQueryParameter("cr_callback_message"));
        assertEquals("demo@example.com", answer.getQueryParameter("cr_username"));
        assertEquals("2", answer.getQueryParameter("cr_service_id"));
        assertEquals(null, answer.getQueryParameter("cr_scan_value"));
        // No scan was taken, so cr_scan_to_server=1 must not lead to any submit.
        assertTrue(server.scans().isEmpty());
        assertTrue(request.isFinishing());
    }
}
