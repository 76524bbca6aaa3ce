/*
 * Drives NFC scans end to end against a local AppServer. Each test signs in, picks a service,
 * builds a mock tag holding one NDEF message and hands it to the open MainActivities through
 * onNewIntent, as the foreground dispatch would. It then checks the result dialog and the fields
 * of the scan the server stored. The service's tags decide whether the NDEF records, the UID or
 * both are scanned, and whether an NFC scan is refused. Each test gets its own server, started
 * before it and stopped after it.
 */
package com.velsavan.app.texasjasmine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;

import com.velsavan.appserver.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

/** NFC tags (job 5): the foreground dispatch hands a tag to the open tab host, and its NDEF or UID is scanned. */
@RunWith(RobolectricTestRunner.class)
public class ScanNfcTest {
    /**
     * Tag id given to every mock tag and sent again as EXTRA_ID. The assertions expect the server
     * to receive it as the uppercase hex string 04A21B7C.
     */
    private static final byte[] UID = {0x04, (byte) 0xA2, 0x1B, 0x7C};
    private AppServer server;

    @Before
    public void startServerOnADeviceWithNfc() throws Exception {
        AppFlow.newProcess();
        server = AppServer.start();
        // The package manager's NFC feature flag and ShadowNfcAdapter's hardware flag are both
        // set, so the simulated device reports NFC through either check.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** A tag with one NDEF message, as the NFC service reads it. */
    private static Tag tag(NdefRecord... records) {
        // The extras use the keys Android's Ndef tech reads from a tag, and createMockTag pairs
        // this one bundle with the one tech entry. The tag therefore exposes a single NDEF message
        // made of exactly the given records.
        Bundle ndef = new Bundle();
        ndef.putParcelable("ndefmsg", new NdefMessage(records));
        ndef.putInt("ndefmaxlength", 144);
        ndef.putInt("ndefcardstate", 2);
        ndef.putInt("ndeftype", 2);
        return Tag.createMockTag(UID, new int[] {6}, new Bundle[] {ndef}, 0);
    }

    /** The foreground dispatch's intent, delivered to the open tab host (singleTop). */
    private static void touch(MainActivities main, Tag tag) {
        // Calls onNewIntent directly instead of starting an activity, so the MainActivities that
        // is already open receives the tag, with the UID both inside it and as EXTRA_ID.
        main.onNewIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag).putExtra(NfcAdapter.EXTRA_ID, UID));
    }

    @Test
    public void aTagsTextRecordIsScanned() throws Exception {
        MainActivities main = AppFlow.signIn("demo@example.com", "Demo123!");
        AppFlow.pickService(main, "Ticket check");

        // A single well-known text record whose payload is T1001. The service treats that text as
        // the scanned value and answers with the ticket's response.
        touch(main, tag(NdefRecord.createTextRecord("en", "T1001")));

        assertEquals("Adult ticket", ScanFlow.text(ScanFlow.result("T1001")));
        // Besides the value, the app sends the capture type, the tag UID in hex and the tag's tech
        // list as scan fields.
        AppServer.Scan scan = server.scans().get(0);
        assertEquals("nfc_read", scan.fields.get("capture_type"));
        assertEquals("04A21B7C", scan.fields.get("nfc_tag_uid"));
        assertEquals("android.nfc.tech.Ndef", scan.fields.get("nfc_tech_list"));
    }

    @Test
    public void theServiceChoosesBetweenTheNdefRecordsAndTheUid() throws Exception {
        // One service per NFC rule: plain records, uid_only, uid_with_content_in_response on an
        // on-device record service, an nfc_config asking for all records, and a service with both
        // block_nfc_scan and a config that scans the UID.
        server.define("service.8.name=Records\nservice.8.type=record\n"
                + "service.9.name=Uid only\nservice.9.type=record\nservice.9.tag.nfc_scan_control=uid_only\n"
                + "service.10.name=Uid with data\nservice.10.type=ondevicerecord\nservice.10.tag.nfc_scan_control=uid_with_content_in_response\n"
                + "service.11.name=All records\nservice.11.type=record\nservice.11.tag.nfc_config={\"scan_value\":\"ndef_all\"}\n"
                + "service.12.name=Blocked\nservice.12.type=record\nservice.12.tag.block_nfc_scan=\nservice.12.tag.nfc_config={\"scan_value\":\"uid\"}\n"
                + "account.1.services=8,9,10,11,12");
        MainActivities main = AppFlow.signIn("demo@example.com", "Demo123!");
        NdefRecord uri = NdefRecord.createUri("https://example.com/p/7");
        // A smart poster's payload is itself an NDEF message, here holding one URI record. That
        // inner URI is what the test expects to be scanned.
        NdefRecord poster = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_SMART_POSTER, new byte[0],
                new NdefMessage(NdefRecord.createUri("http://www.example.com/sp")).toByteArray());

        AppFlow.pickService(main, "Records");
        touch(main, tag(uri));
        // next() closes each result before the following touch, so ScanFlow.result finds the new
        // dialog.
        next(ScanFlow.result("https://example.com/p/7"));
        // With the poster first and the plain URI second, the result is the poster's URI, so the
        // first record decides the value.
        touch(main, tag(poster, uri));
        next(ScanFlow.result("http://www.example.com/sp"));
        // An absolute URI is held in the record's type; a poster may carry a title beside its URI.
        touch(main, tag(new NdefRecord(NdefRecord.TNF_ABSOLUTE_URI, "https://example.com/abs".getBytes(), new byte[0], new byte[0])));
        next(ScanFlow.result("https://example.com/abs"));
        touch(main, tag(new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_SMART_POSTER, new byte[0],
                new NdefMessage(NdefRecord.createUri("http://www.example.com/sp2"), NdefRecord.createTextRecord("en", "Menu")).toByteArray())));
        // The title text record inside the poster is appended after its URI on a new line.
        next(ScanFlow.result("http://www.example.com/sp2\nMenu"));

        AppFlow.pickService(main, "Uid only");
        touch(main, tag(uri));
        // Under uid_only the same URI tag yields only the hex UID as the value.
        next(ScanFlow.result("04A21B7C"));

        AppFlow.pickService(main, "Uid with data");
        touch(main, tag(NdefRecord.createTextRecord("en", "seat 12")));
        // With uid_with_content_in_response the UID is the scanned value, and the NDEF text
        // follows after a blank line at the end of the response.
        Dialog withData = ScanFlow.result("04A21B7C");
        assertTrue(ScanFlow.text(withData).endsWith("\n\nseat 12"));
        next(withData);

        AppFlow.pickService(main, "All records");
        touch(main, tag(NdefRecord.createTextRecord("en", "a"), NdefRecord.createTextRecord("en", "b")));
        // ndef_all scans the texts of all records as a JSON array, in record order, while the UID
        // still goes up as nfc_tag_uid on that last scan.
        ScanFlow.result("[\"a\",\"b\"]");
        assertEquals("04A21B7C", server.scans().get(server.scans().size() - 1).fields.get("nfc_tag_uid"));

        // A block_nfc_scan before a config that leaves the trigger on still blocks the scan.
        AppFlow.pickService(main, "Blocked");
        // The scan count is taken before the touch, so the equality below proves the blocked tag
        // sent nothing.
        int scans = server.scans().size();
        touch(main, tag(uri));
        // The refusal is shown only as a toast with the nfc_scanning_not_allowed text.
        assertEquals(main.getString(R.string.nfc_scanning_not_allowed), ShadowToast.getTextOfLatestToast());
        assertEquals(scans, server.scans().size());
    }

    /**
     * Taps the result's Next button and drains the main looper, so the work posted by the click
     * runs before the next touch.
     */
    private static void next(Dialog result) {
        result.findViewById(R.id.nextScan).performClick();
        ShadowLooper.idleMainLooper();
    }
}
