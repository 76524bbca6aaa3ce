/*
 * Checks that ScanEngine.activate with arbitrary bytes leaves the engine inactive, so getInstance
 * then yields null.
 */
package com.torvovia.libs.scanengine;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.Manifest;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScanEngineActivationTest {

    @Test
    public void activationIsRefusedAndTheEngineStaysWithheld() {
        Application app = RuntimeEnvironment.getApplication();
        // Camera permission is granted so that the refusal cannot come from a missing permission.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.CAMERA);

        // The return of activate is not checked; the state is read back through isActivated and
        // getInstance.
        ScanEngine.activate(app, "any licence file".getBytes());

        assertFalse(ScanEngine.isActivated(app));
        assertNull(ScanEngine.getInstance(app));
    }
}
