/*
 * Exercises the settings tab's pickers against a fresh local AppServer: barcode formats through
 * SymbologyActivity, auto-next mode, language, and the scan-engine options. settingsOf signs in,
 * picks a service and opens its settings tab. openFormats taps the formats row and captures the
 * start-for-result, and close finishes the picker and delivers its result back to the tab host by
 * hand. choose answers list dialogs. The assertions read the stored service settings and the
 * fields the scan code uses.
 */
package com.velsavan.app.texasjasmine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.velsavan.appserver.AppServer;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The settings tab's pickers: their results reach the settings and what the scan code reads; locks hold. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPickersTest {
    private AppServer server;

    @Before
    public void startServer() throws Exception {
        AppFlow.newProcess();
        server = AppServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Each call signs in with the same demo account before picking the service, so each call is a
     * new sign-in.
     */
    private static OptionsActivity settingsOf(String service) throws Exception {
        MainActivities main = AppFlow.signIn("demo@example.com", "Demo123!");
        AppFlow.pickService(main, service);
        return AppFlow.tab(main, "settings");
    }

    /** Taps the Barcode Formats row: the picker the tab host starts for request 1. */
    private static ShadowActivity.IntentForResult openFormats(OptionsActivity settings) {
        SettingsTabTest.row(settings, settings.getString(R.string.settings_barcode_format_title)).performClick();
        // Reads the next start-for-result from the tab host's shadow, so any unrelated start
        // queued before it would be returned instead and fail the request-code check.
        ShadowActivity.IntentForResult started = shadowOf((Activity) settings.mainActivities).getNextStartedActivityForResult();
        assertEquals(1, started.requestCode);
        return started;
    }

    /** The picker closes (back) and its result reaches the tab host, as the system would deliver it. */
    private static void close(SymbologyActivity picker, ShadowActivity.IntentForResult started) {
        // After finish, the picker's result code and intent are read from its shadow and handed to
        // MainActivities.currentInstance with the original request intent; the looper is then
        // idled so the result handling completes.
        picker.finish();
        ShadowActivity closed = shadowOf((Activity) picker);
        shadowOf((Activity) MainActivities.currentInstance).receiveResult(started.intent, closed.getResultCode(), closed.getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /** Picks one item of the list dialog the last tap opened. */
    private static void choose(int item) {
        // Uses whichever alert dialog appeared last, so callers must tap the row that opens the
        // list right before calling.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(item);
        ShadowLooper.idleMainLooper();
    }

    /**
     * The picker opens on the ZX engine; None, then QR_CODE and CODE_128, stores those two without
     * CODABAR under syms, and reopening passes the stored string back as SYMBOLOGY_SELECTED.
     */
    @Test
    public void theBarcodeFormatsPickedReachTheSettingsAndTheScanner() throws Exception {
        OptionsActivity settings = settingsOf("Check-in");
        ShadowActivity.IntentForResult started = openFormats(settings);
        assertEquals("ENGINE_ZX", started.intent.getStringExtra("SYMBOLOGY_ENGINE"));
        SymbologyActivity picker = AppFlow.open(started.intent);
        SettingsTabTest.row(picker, "None").performClick();
        for (CompoundButton box : picker.checkBoxes) {
            if (box.getText().toString().equals("QR_CODE") || box.getText().toString().equals("CODE_128")) {
                box.performClick();
            }
        }
        close(picker, started);

        String stored = OptionsActivity.getServiceString("syms");
        assertTrue(stored, stored.contains("CODE_128") && stored.contains("QR_CODE") && !stored.contains("CODABAR"));
        assertEquals(stored, openFormats(settings).intent.getStringExtra("SYMBOLOGY_SELECTED"));
    }

    /**
     * A service whose symbologies tag is qr_code opens the picker read-only with QR_CODE selected,
     * and closing it writes nothing to the user's syms setting.
     */
    @Test
    public void formatsTheServiceFixesOpenReadOnlyAndLeaveTheUsersListAlone() throws Exception {
        server.define("account.1.services=1,2,3,4\nservice.4.name=Fixed\nservice.4.type=record\nservice.4.tag.symbologies=qr_code");
        OptionsActivity settings = settingsOf("Fixed");
        ShadowActivity.IntentForResult started = openFormats(settings);
        assertFalse(started.intent.getBooleanExtra("SYMBOLOGY_EDITABLE", true));
        assertEquals("QR_CODE", started.intent.getStringExtra("SYMBOLOGY_SELECTED"));
        SymbologyActivity picker = AppFlow.open(started.intent);
        close(picker, started);
        assertNull(OptionsActivity.getServiceString("syms"));
    }

    /**
     * Item 1 sets autoNextMode to 1 and names the when-valid mode in the row; Ticket check then
     * reads 0, and switching back restores 1, so the mode is kept per service.
     */
    @Test
    public void autoNextIsKeptPerServiceWhereTheScannerReadsIt() throws Exception {
        OptionsActivity settings = settingsOf("Check-in");
        MainActivities main = settings.mainActivities;
        String title = settings.getString(R.string.settings_auto_scan_title) + ": ";
        SettingsTabTest.row(settings, title).performClick();
        choose(1);
        assertEquals(1, main.autoNextMode);
        assertEquals(title + settings.getString(R.string.settings_auto_scan_when_valid),
                ((TextView) settings.findViewById(R.id.autoNextScanModeName)).getText().toString());

        AppFlow.pickService(main, "Ticket check");
        assertEquals(0, main.autoNextMode);
        AppFlow.pickService(main, "Check-in");
        assertEquals(1, main.autoNextMode);
    }

    /**
     * Français is chosen by its index in the dialog's items; the current language becomes fr and
     * the app restarts at TorvoVia.
     */
    @Test
    public void theLanguagePickedRestartsTheAppInIt() throws Exception {
        OptionsActivity settings = settingsOf("Check-in");
        settings.findViewById(R.id.optionsLanguageHeaderText).performClick();
        choose(Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()).indexOf("Français"));
        assertEquals("fr", LanguageUtils.getCurrentLanguage());
        assertEquals(TorvoVia.class.getName(), AppFlow.nextStarted(settings).getComponent().getClassName());
    }

    /**
     * When the account fixes the language, sign-in shows a change note, which is declined; after
     * that, tapping the language row gives the preselected toast, and the latest dialog is still
     * the one from before the tap.
     */
    @Test
    public void anAccountThatSetsTheLanguageKeepsThePickerClosed() throws Exception {
        server.define("account.1.language=es");
        AppFlow.typeAndSignIn("demo@example.com", "Demo123!");
        AppFlow.alertShowing(RuntimeEnvironment.getApplication().getString(R.string.settings_language_change_note))
                .getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        AppFlow.forgetStarted();
        OptionsActivity settings = settingsOf("Check-in");
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        settings.findViewById(R.id.optionsLanguageHeaderText).performClick();
        assertEquals(settings.getString(R.string.settings_preselected), ShadowToast.getTextOfLatestToast());
        assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void anEngineServiceShowsItsOptionsButItsPickersChangeNothingWithoutTheLicence() throws Exception {
        server.define("account.1.services=1,2,3,4\nservice.4.name=Engine\nservice.4.type=record\n"
                + "service.4.tag.swift_decoder_url=http://127.0.0.1:8765/engine");
        // Camera permission is granted before sign-in, ahead of the inline camera step at the end.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        OptionsActivity settings = settingsOf("Engine");
        View mode = settings.findViewById(R.id.optionsSdproMode);
        assertEquals(View.VISIBLE, mode.getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.optionsTriggerMode).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.optionsFocusMode).getVisibility());

        // Item 0 for the mode and item 1 for the trigger are both picked, yet each stored value
        // reads back null.
        mode.performClick();
        choose(0);
        settings.findViewById(R.id.optionsTriggerMode).performClick();
        choose(1);
        assertNull(OptionsActivity.readTriggerType());
        assertNull(OptionsActivity.getStringPref("sdproscannermode", null, true));

        // The inline camera option does take effect: the scan tab then holds a decodeComponent,
        // read by reflection.
        settings.findViewById(R.id.optionsInlineCamera).performClick();
        ScanActivity scan = AppFlow.tab(settings.mainActivities, "scan");
        assertNotNull(ReflectionHelpers.getField(scan, "decodeComponent"));
    }
}
