/*
 * Runs one activity of the app inside Robolectric and lets it work long enough to show real
 * output. The activity and its string extras come from system properties. For a server screen, the
 * camera and audio permissions, the cameras from CameraFrames, a device id and the UPnP preference
 * are all set before the activity is built, so they are in place when it is created. After setup
 * the camera surface is attached and, for ServerActivity only, frames are fed. The main looper is
 * then driven in 50 ms steps for the set time; afterwards printTexts walks the decor view and any
 * dialog on top, and the screen is drawn into a PNG.
 */
package com.gallalio.android.WebCam;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gallalio.android.WebCam.Activities.BaseServerActivity;
import com.gallalio.android.WebCam.Activities.CameraFrames;
import com.gallalio.android.WebCam.Activities.ServerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): launches the launcher screen, or the screen named by
 * -Dstart.activity (a class name below com.gallalio.android.WebCam, with string extras from
 * -Dstart.extras=key=value,key=value), keeps the main looper running in real time for
 * -Dstart.seconds, prints the texts that the screen shows and writes a PNG of it to -Dstart.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        String name = System.getProperty("start.activity", "");
        Intent intent;
        if (name.isEmpty()) {
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        } else {
            // The name is relative to the app's package:
            // -Dstart.activity=Activities.ServerActivity opens
            // com.gallalio.android.WebCam.Activities.ServerActivity.
            intent = new Intent().setClassName(context, "com.gallalio.android.WebCam." + name);
        }
        // Each pair splits at its first '=', so "a=1,b=x=y" gives a="1" and b="x=y". An empty
        // property, or a pair with no key (eq of -1 or 0), adds nothing.
        for (String pair : System.getProperty("start.extras", "").split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
        }
        // A name that is not found, or that is not an Activity, throws here before anything is
        // started.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        boolean server = BaseServerActivity.class.isAssignableFrom(cls);
        if (server) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
            CameraFrames.addCameras();
            // A device always has an ANDROID_ID (the mDNS host name); no UPnP search leaves this machine.
            Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
            // commit writes synchronously, so the flag is stored before the activity is created.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("upnp_on", false).commit();
        }
        // setup() takes the activity through create, start, post-create and resume and makes it
        // visible, so its views exist before the loop below.
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        if (server) {
            // This needs the built activity, so it can only come after setup.
            CameraFrames.attachSurface((BaseServerActivity) activity);
            if (activity instanceof ServerActivity) CameraFrames.feedFromProperty((ServerActivity) activity);
        }
        System.out.println("Started " + cls.getName());
        // The default of 5 puts the end 5000 ms away, which is about 50 rounds of the loop below.
        long end = System.currentTimeMillis() + 1000L * Long.parseLong(System.getProperty("start.seconds", "5"));
        while (System.currentTimeMillis() < end) {
            // idleFor moves the main looper's clock on by 50 ms and runs the tasks that fall due.
            // The sleep keeps that clock near wall time, so work posted from other threads is
            // handled at a device-like pace.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("== Texts of the screen:");
        printTexts(root);
        // Only the most recently created dialog is checked, and only while it is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== Texts of the dialog on top:");
            printTexts(dialog.getWindow().getDecorView());
        }
        String png = System.getProperty("start.png", "target/screen.png");
        // A root that was never laid out has size 0, and createBitmap rejects a zero dimension,
        // hence the floor of 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Picture: " + png);
    }

    private static void printTexts(View view) {
        // An invisible or gone view hides its whole subtree, so its children are not visited.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty texts are skipped, so blank labels and empty fields print no lines.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
