/*
 * Checks that after reopenCamera, a new startPreview runs on the camera that getCamera then
 * returns, using Robolectric's camera shadows.
 */
package com.honeywell.camera;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CameraManagerTest {

    @Test
    public void previewRestartsOnTheReopenedCamera() {
        Camera.CameraInfo rear = new Camera.CameraInfo();
        rear.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers a back-facing camera at id 0 so the manager has one to open.
        ShadowCamera.addCameraInfo(0, rear);
        // Clears the singleton so an instance from an earlier test is not reused.
        CameraManager.destroyInstance();
        CameraManager manager = CameraManager.getInstance(RuntimeEnvironment.getApplication());
        manager.startPreview();

        manager.reopenCamera();
        manager.startPreview();

        assertTrue(shadowOf(manager.getCamera()).isPreviewing());
    }
}
