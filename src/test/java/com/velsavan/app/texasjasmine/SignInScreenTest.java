/*
 * Robolectric test that launches the app from its launcher entry. It checks that the sign-in
 * screen opens with its inputs, the auto sign-in checkbox and three visible buttons, that the
 * title shows the app name, and that the scan engine has not been activated by launching alone.
 */
package com.velsavan.app.texasjasmine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.torvovia.libs.scanengine.ScanEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInScreenTest {

    @Test
    public void launcherShowsSignInUnderCustomTitleAndDecoderIsNotActivated() throws Exception {
        Activity activity = AppStart.launch();

        assertTrue(activity instanceof TorvoVia);
        assertFalse(activity.isFinishing());
        assertTrue(activity.findViewById(R.id.creadrUsernameInput) instanceof EditText);
        assertTrue(activity.findViewById(R.id.creadrPasswordInput) instanceof EditText);
        assertTrue(activity.findViewById(R.id.creadrAutoLoginCB) instanceof CheckBox);
        for (int id : new int[] { R.id.creadrSignInButton, R.id.creadrRegisterButton, R.id.creadrLearnMoreButton }) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        TextView title = activity.getWindow().getDecorView().findViewById(R.id.appTitle);
        assertEquals(activity.getString(R.string.app_name), title.getText().toString());

        // The activation check reads the application context, not the activity's own.
        assertFalse(ScanEngine.isActivated(activity.getApplicationContext()));
    }
}
