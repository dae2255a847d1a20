/*
 * Runs the app for a set time and prints a text picture of the main screen whenever it changes,
 * then saves a screenshot. The loop alternates idling the main looper with 200 ms sleeps so
 * replies from background threads can reach the UI. describe builds each picture from the quote
 * client's state and the visible views, and texts flattens a view tree into its visible text.
 */
package com.lorvenor.fxalerts;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric, its host here: MyApplication + MainActivity against the
 * stand-in server (stubs/server.js), runs it for run.seconds (default 30) printing what the main
 * screen shows, and saves target/main-screen.png. The device id is "run-app-device", so alerts that
 * a running server holds for it show up. Not part of the test suite: run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    @Test
    public void run() throws Exception {
        // The id is written before the activity is built, so it is in place when the app first
        // reads it.
        android.provider.Settings.Secure.putString(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "run-app-device");
        // run.seconds is a JVM system property; for example -Drun.seconds=60 sets the end 60000 ms
        // from now.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("run.seconds", 30);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        String last = "";
        while (System.currentTimeMillis() < end) {
            // Idling runs the work posted to the main thread; without it, results posted back from
            // the network would never be applied.
            shadowOf(Looper.getMainLooper()).idle();
            String screen = describe(activity);
            // Printing only on change means a screen that stays the same is printed once.
            if (!screen.equals(last)) {
                System.out.println("---- " + new java.util.Date() + "\n" + screen);
                last = screen;
            }
            Thread.sleep(200);
        }
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size from the layout pass that setup ran.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
        // The controller was built here, so the run tears down the activity itself.
        controller.pause().stop().destroy();
    }

    static String describe(MainActivity activity) {
        StringBuilder out = new StringBuilder();
        // The first line gives the connection state, the premium check state and the number of
        // quotes held.
        out.append("status: ").append(QuoteClient.getInstance().getState())
                .append(", auth: ").append(QuoteClient.getInstance().authenticator.getState())
                .append(", quotes: ").append(QuoteClient.getInstance().quotes.size()).append('\n');
        View upgrade = activity.findViewById(R.id.upgradeRelativeLayout);
        if (upgrade.getVisibility() == View.VISIBLE) out.append("[upgrade banner]\n");
        View prompt = activity.findViewById(R.id.addAlertPromptTextView);
        if (prompt.getVisibility() == View.VISIBLE) out.append("[").append(((TextView) prompt).getText()).append("]\n");
        RecyclerView list = activity.findViewById(R.id.alertsRecyclerView);
        // Only the list's current children are described, which are the rows laid out at that
        // moment.
        for (int i = 0; i < list.getChildCount(); i++) {
            out.append("  | ").append(texts(list.getChildAt(i)).trim()).append('\n');
        }
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed, so only a showing one is printed.
        if (dialog != null && dialog.isShowing()) {
            out.append("dialog: ").append(texts(dialog.getWindow().getDecorView()).trim()).append('\n');
        }
        // ShadowToast keeps the latest toast's text, so once a toast has shown, every later
        // picture includes it.
        if (ShadowToast.getTextOfLatestToast() != null) {
            out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return out.toString();
    }

    static String texts(View view) {
        // A hidden view adds nothing, and neither do its children.
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Each non-empty text is followed by a space, so "EURUSD" then "Bid" give "EURUSD Bid
            // "; callers trim the trailing space, and button labels count as TextView text.
            return text.length() > 0 ? text + " " : "";
        }
        StringBuilder out = new StringBuilder();
        // Any other view that is not a group adds an empty string.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
