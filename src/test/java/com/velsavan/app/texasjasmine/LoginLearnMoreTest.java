/*
 * Walks from the sign-in screen to Learn More, then to the demo screen, and then to the website
 * link. On the demo screen every button labelled with the kiosk scan title is clicked; with no
 * licence the scan engine stays inactive, the quick-scan value shows "..." and no activity is
 * started. The website button must fire ACTION_VIEW with a fixed URL carrying utm parameters.
 */
package com.velsavan.app.texasjasmine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torvovia.libs.scanengine.ScanEngine;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LoginLearnMoreTest {

    @Before
    public void freshStart() {
        AppFlow.newProcess();
    }

    @Test
    public void tryItNowOpensTheDemoThatCannotScanWithoutALicenceAndVisitWebsiteOpensTheSite() throws Exception {
        TorvoVia login = (TorvoVia) AppStart.launch();
        login.findViewById(R.id.creadrLearnMoreButton).performClick();
        LearnMoreActivity learnMore = AppFlow.open(AppFlow.nextStarted(login));

        learnMore.findViewById(R.id.creadrTryItNowButton).performClick();
        SDProDemoActivity demo = AppFlow.open(AppFlow.nextStarted(learnMore));
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText also returns non-button views whose text contains the title, such as a
        // heading.
        demo.getWindow().getDecorView().findViewsWithText(found, demo.getString(R.string.kiosk_scan_title), View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            // Only buttons are clicked, so a heading with the same text is skipped.
            if (view instanceof Button) {
                view.performClick();
            }
        }
        // Runs the work posted by the clicks before the results are checked.
        ShadowLooper.idleMainLooper();
        assertFalse(ScanEngine.isActivated(demo));
        assertEquals("...", ((TextView) demo.findViewById(R.id.hsmQuickScanValue)).getText().toString());
        assertNull(shadowOf(demo).getNextStartedActivity());

        learnMore.findViewById(R.id.creadrVisitWebsiteButton).performClick();
        Intent site = AppFlow.nextStarted(learnMore);
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals(Uri.parse("https://www.scanapp.example/?utm_source=website&utm_medium=below_register"), site.getData());
    }
}
