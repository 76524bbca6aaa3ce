/*
 * Launches the app's manifest launcher activity under Robolectric, draws its screen into a PNG and
 * prints the texts it shows. The screen is fixed at 360x640dp xhdpi with native graphics, so the
 * drawing has real pixels. The app server runs for the whole launch and is stopped in a finally
 * block. launch resolves and starts the activity. shownTexts then walks the finished view tree and
 * collects whatever a user would read on it.
 */
package com.velsavan.app.texasjasmine;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsavan.appserver.AppServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start (README): runs the app in its host, Robolectric. The application named in the manifest is
 * created, the launcher activity is started with the app server's stand-in running, the screen is drawn into
 * target/start-screen.png and the texts it shows are printed. Not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    /** Starts the activity that the manifest names as the launcher, as the home screen would. */
    static Activity launch() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        // Limiting the intent to the app's own package means resolution can only find this app's
        // launcher activity, not one from another installed package.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // resolveActivity returns null when no activity matches, so a manifest without a launcher
        // entry fails on the next line with a NullPointerException.
        ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
        // The intent handed to the activity carries its explicit class, matching what a
        // home-screen launch would deliver.
        main.setClassName(app, info.activityInfo.name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        // setup() runs create, start, resume and makes the window visible, so the decor view is
        // laid out and has a size before it is drawn.
        Activity activity = Robolectric.buildActivity(launcher, main).setup().get();
        // Runs work already posted to the main looper, so anything the activity queues during
        // startup shows up in the drawn screen.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Collects texts depth-first in tree order and appends to the given list, which it also
     * returns. A view that is not VISIBLE (INVISIBLE or GONE) is skipped together with its whole
     * subtree. A TextView's text wins over its hint, and a hint is bracketed. For example, an
     * empty field with hint "Email" adds "[Email]", and a label reading "Sign in" adds "Sign in".
     */
    static List<String> shownTexts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text != null && text.length() > 0) {
                out.add(text.toString());
            } else if (hint != null && hint.length() > 0) {
                out.add("[" + hint + "]");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                shownTexts(group.getChildAt(i), out);
            }
        }
        return out;
    }

    @Test
    public void start() throws Exception {
        AppServer server = AppServer.start();
        try {
            Activity activity = launch();
            View root = activity.getWindow().getDecorView();
            // createBitmap throws on a zero width or height, so this relies on setup() having laid
            // out the decor view.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The relative path resolves against the working directory, and the target directory
            // must already exist or the stream cannot be opened.
            File png = new File("target/start-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality argument of 100 has no effect here.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Started " + activity.getClass().getName() + "; screen drawn into " + png.getAbsolutePath());
            for (String text : shownTexts(root, new ArrayList<String>())) {
                System.out.println("  " + text);
            }
        } finally {
            // Stopping in finally keeps a failed launch or drawing step from leaving the app
            // server running.
            server.stop();
        }
    }
}
