/*
 * Robolectric entry point that runs the app's launcher screen on the JVM. It installs a key store,
 * initialises the preferences and points the app's server preferences at the given or default host
 * and port. It then resolves the launcher activity from the manifest, starts it and prints every
 * visible text or hint. Finally it lays the window out at 720 by 1280 and draws it into a PNG with
 * native graphics.
 */
package com.quadarix.app.mono.host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quadarix.app.mono.main.utility.PrefManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import androidkeystore.AndroidKeyStoreStandIn;

/**
 * The app's host here, in place of an Android device: starts the launcher activity that the manifest
 * declares, under the manifest's Application class, with the app's server settings pointing at the
 * stub server (stubs/db), prints the texts the screen shows and writes target/screenshot.png.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AndroidKeyStoreStandIn.install();   // Android's key store, for the encrypted prefs
        // Initialised only after the key store is installed, because the preferences it serves are
        // encrypted with it.
        PrefManager.getInstance().init(app);
        // The monika.ip and monika.port system properties override the defaults. commit writes
        // synchronously, so the values are in place before the activity starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("IPAddress", System.getProperty("monika.ip", "127.0.0.1"))
                .putString("Port", System.getProperty("monika.port", "55432"))
                .commit();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Takes the first activity in this package that matches MAIN and LAUNCHER; an empty result
        // throws IndexOutOfBoundsException.
        ResolveInfo info = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        Activity activity = Robolectric.buildActivity(cls, launcher).setup().get();

        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + cls.getName() + " (application " + app.getClass().getName() + ")");
        // Texts are printed from the tree as setup left it, before the explicit measure and layout
        // below.
        printTexts(root);
        // The exact 720 by 1280 size matches the bitmap, so the drawing fills it.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream does not create the target directory, so it must already exist.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE is skipped along with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Empty text falls back to the hint, and a null or empty hint prints nothing.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) System.out.println("  " + shown);
        }
        // Walks depth-first in child order, so the printed lines follow the tree top to bottom.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
