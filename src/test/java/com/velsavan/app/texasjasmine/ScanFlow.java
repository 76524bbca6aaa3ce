package com.velsavan.app.texasjasmine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

/** Steps of the scan tests: enter values as a user would and read the result dialog. */
final class ScanFlow {
    private static final Map<ShadowMediaPlayer, DataSource> STARTED = new LinkedHashMap<>();
    private static final String[] SOUNDS = {"valid", "error", "trash"};

    /** A record service with a text question answered after the scan. */
    static final String INTAKE = "service.8.name=Intake\nservice.8.type=record\naccount.1.services=1,2,3,8\n"
            + "service.8.xml=<question id=\"81\" type=\"manual\" condition=\"post_submit\"><text>Note</text></question>";

    private ScanFlow() {
    }

    /**
     * The host plays no audio: each player the app makes is prepared as on a device (a long sound, so that a
     * second play finds it still playing), and named after the raw sound it was given, so that {@link #heard}
     * can tell which sounds started.
     */
    static void hearSounds() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        Map<Long, String> names = new HashMap<>();
        for (int id : new int[] {R.raw.valid, R.raw.error, R.raw.trash}) {
            AssetFileDescriptor afd = resources.openRawResourceFd(id);
            names.put(afd.getStartOffset(), resources.getResourceEntryName(id));
        }
        STARTED.clear();
        DataSource.setFileDescriptorTransform((fd, offset) -> names.getOrDefault(offset, "fd" + offset));
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(60_000, 0);
            info.scheduleEventAtOffset(1, (player, shadow) -> STARTED.put(shadow, source));
            return info;
        });
    }

    /** The raw sounds started since the last call (each player once). */
    static List<String> heard() {
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        ShadowLooper.idleMainLooper();
        List<String> sounds = new ArrayList<>();
        for (DataSource source : STARTED.values()) {
            for (String sound : SOUNDS) {
                if (DataSource.toDataSource(sound).equals(source)) {
                    sounds.add(sound);
                }
            }
        }
        STARTED.clear();
        return sounds;
    }

    /** Picks an auto-next mode (0 off, 1 when valid, 2 always save, 3 always discard) on the settings tab. */
    static void pickAutoNext(MainActivities main, int mode) throws InterruptedException {
        OptionsActivity settings = AppFlow.tab(main, "settings");
        ((View) settings.findViewById(R.id.autoNextScanModeName).getParent()).performClick();
        ShadowLooper.idleMainLooper();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(mode);
        ShadowLooper.idleMainLooper();
    }

    /** Types a value on the manual tab and submits it with the keyboard's Go key. */
    static ManualActivity typeOnManualTab(MainActivities main, String value) throws InterruptedException {
        ManualActivity manual = AppFlow.tab(main, "manual");
        EditText input = manual.findViewById(R.id.scanManualInput);
        input.setText(value);
        input.onEditorAction(EditorInfo.IME_ACTION_GO);
        return manual;
    }

    /** Waits for the scan result dialog showing the value. */
    static Dialog result(String value) throws InterruptedException {
        Dialog[] shown = new Dialog[1];
        AppFlow.waitFor(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                TextView shownValue = dialog.isShowing() ? dialog.findViewById(R.id.scanValue) : null;
                if (shownValue != null && value.equals(shownValue.getText().toString())) {
                    shown[0] = dialog;
                    return true;
                }
            }
            return false;
        });
        return shown[0];
    }

    /** The n-th text field among the dialog's answers. */
    static EditText answerField(Dialog dialog, int n) {
        List<EditText> fields = new ArrayList<>();
        collect(dialog.findViewById(R.id.answerQuestionsView), fields);
        return fields.get(n);
    }

    private static void collect(View view, List<EditText> fields) {
        if (view instanceof EditText) {
            fields.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), fields);
            }
        }
    }

    static String title(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.pageTitleTextID)).getText().toString();
    }

    /** The response text shown in the dialog (plain text of its CustomWebView). */
    static String text(Dialog dialog) {
        return ((CustomWebView) dialog.findViewById(R.id.scanResponseCWV)).plainText.getText().toString();
    }

    static int colour(Dialog dialog) {
        return ((ColorDrawable) dialog.findViewById(R.id.scanResponseRoot).getBackground()).getColor();
    }

    static int color(int res) {
        return RuntimeEnvironment.getApplication().getColor(res);
    }

    /** The resource of the status icon at the end of the title. */
    static int icon(Dialog dialog) {
        Drawable icon = ((TextView) dialog.findViewById(R.id.pageTitleTextID)).getCompoundDrawables()[2];
        return icon == null ? 0 : shadowOf(icon).getCreatedFromResId();
    }
}
