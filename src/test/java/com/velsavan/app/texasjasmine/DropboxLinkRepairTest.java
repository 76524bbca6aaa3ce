/*
 * Checks that a scan whose Dropbox photo answer has an empty link stays saved on the device until
 * the Dropbox account is linked, and then goes up with the link filled in. An ondevicerecord
 * service with an autofilled dropboximage question naming /site-photo.jpg is defined, and that
 * file is written into the local Dropbox folder. The scan is submitted and saved, an upload from
 * the settings tab must fail, and linking the account then sends the saved scan.
 */
package com.velsavan.app.texasjasmine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import com.velsavan.appserver.AppServer;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 5: a legacy Dropbox photo answer (the Dropbox Sync stand-in's folder holds the file) is saved with the scan
 * without its link; the saved scans go up only once the link can be filled in, and then with it.
 */
@RunWith(RobolectricTestRunner.class)
public class DropboxLinkRepairTest {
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

    @Test
    public void aSavedScanGoesUpWithItsDropboxLinkFilledInOnceTheAccountIsLinked() throws Exception {
        // An ondevicerecord service without auto sync: its scans are saved and uploaded from the settings tab.
        server.define("service.8.name=Site photos\nservice.8.type=ondevicerecord\nservice.8.tag.auto_sync_up_url=\n"
                + "service.8.xml=<question id=\"81\" type=\"dropboximage\" condition=\"post_submit\"><text>Site photo</text>"
                + "<answer autofill=\"1\">&lt;dropbox link=\"\" type=\"image\" file=\"/site-photo.jpg\" user=\"\" /&gt;</answer></question>\n"
                + "account.1.services=1,2,3,8\n");
        File dropbox = new File(RuntimeEnvironment.getApplication().getFilesDir(), "dropbox/files");
        assertTrue(dropbox.mkdirs());
        // The file that the autofilled answer names; the link filled in later is this file's file:
        // URL, as the final assertion shows.
        ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "jpg", new File(dropbox, "site-photo.jpg"));
        MainActivities main = AppFlow.signIn("demo@example.com", "Demo123!");
        AppFlow.pickService(main, "Site photos");

        ScanFlow.typeOnManualTab(main, "SITE-7");
        Dialog result = ScanFlow.result("SITE-7");
        assertNotNull(CloudFlow.find(result.getWindow().getDecorView(), DropboxFileWidget.class));
        result.findViewById(R.id.submitQues).performClick();
        // Without auto sync, submitting only saves the scan on the device and nothing reaches the
        // server.
        AppFlow.waitFor(() -> MainActivities.countSavedScans() == 1);

        OptionsActivity settings = AppFlow.tab(main, "settings");
        View upload = settings.findViewById(R.id.optionsUploadScans);
        assertEquals(View.VISIBLE, upload.getVisibility());
        upload.performClick();
        // With no account linked the link cannot be filled in, so the upload fails and the scan
        // stays saved and unsent.
        AppFlow.waitFor(() -> CloudFlow.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "The upload failed.") != null);
        assertEquals(1, MainActivities.countSavedScans());
        assertTrue(server.scans().isEmpty());

        assertTrue(DropboxUtils.openDropboxActivity(main));
        Activity account = AppFlow.open(AppFlow.nextStarted(main));
        CloudFlow.withText(account.getWindow().getDecorView(), "Connect to Dropbox").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // After the dialog's neutral button, the saved scan reaches the server with no further tap
        // on upload.
        AppFlow.waitFor(() -> !server.scans().isEmpty());

        String answer = server.scans().get(0).answers.get("81");
        // The expected link is the local file's file: URL, while the file attribute keeps its
        // leading slash, /site-photo.jpg.
        String link = new File(dropbox, "site-photo.jpg").toURI().toURL().toExternalForm();
        assertTrue(answer, answer.contains("link=\"" + link + "\"") && answer.contains("file=\"/site-photo.jpg\""));
        // The saved copy is removed only after the upload has succeeded.
        AppFlow.waitFor(() -> MainActivities.countSavedScans() == 0);
    }
}
