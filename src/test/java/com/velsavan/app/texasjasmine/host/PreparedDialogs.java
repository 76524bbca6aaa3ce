package com.velsavan.app.texasjasmine.host;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Host configuration: Robolectric's showDialog calls onPrepareDialog only when it creates the dialog, so a
 * managed dialog shown again keeps its first contents. As on a device, it is prepared before every show.
 * Registered in robolectric.properties; the tab host's shadows extend it.
 */
@Implements(Activity.class)
public class PreparedDialogs extends ShadowActivity {
    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        Dialog dialog = getDialogById(id);
        if (dialog == null) {
            return super.showDialog(id, args);
        }
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onPrepareDialog", ClassParameter.from(int.class, id),
                ClassParameter.from(Dialog.class, dialog), ClassParameter.from(Bundle.class, args));
        dialog.show();
        return true;
    }
}
