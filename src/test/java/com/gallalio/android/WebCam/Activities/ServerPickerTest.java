package com.gallalio.android.WebCam.Activities;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gallalio.android.ServerPicker.ServerPickerActivity;
import com.gallalio.android.WebCam.EditorActivity;
import com.gallalio.android.WebCam.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.net.InetAddress;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * "Find cameras": a camera server announced on 127.0.0.1 the way IpCameraServer does is listed,
 * another HTTP service is not, and picking the camera opens the editor prefilled.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerPickerTest {

    @Test
    public void announcedCameraIsListedAndFillsEditor() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("_dont_show_privacy_policy", true).commit();
        // A device has an Android ID (this device's own mDNS name comes from it); Robolectric has none.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // An announcer bound to the loopback address, so discovery in the test never leaves the
        // machine.
        JmDNS announcer = JmDNS.create(InetAddress.getByName("127.0.0.1"), "testcam");
        ActivityController<ServerPickerActivity> picker = null;
        try {
            // Both services share the type "_http._tcp.local." and differ only in name, port and
            // text, so the text is what sets them apart.
            announcer.registerService(ServiceInfo.create("_http._tcp.local.", "Door", 18081, "IP Camera for Android"));
            announcer.registerService(ServiceInfo.create("_http._tcp.local.", "Printer", 18082, "path=/"));

            WebCamActivity home = Robolectric.buildActivity(WebCamActivity.class).setup().get();
            // The add button starts the picker for a result with request code 2, as the next
            // asserts check.
            home.findViewById(R.id.button_add).performClick();
            ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
            assertEquals(ServerPickerActivity.class.getName(), pick.intent.getComponent().getClassName());
            assertEquals(2, pick.requestCode);

            picker = Robolectric.buildActivity(ServerPickerActivity.class, pick.intent).setup();
            ListView list = picker.get().findViewById(android.R.id.list);
            // Polls for at most 100 times 200 ms, which is 20 seconds. Each pass idles the main
            // looper so discovery results posted to it reach the adapter.
            for (int i = 0; i < 100 && list.getAdapter().getCount() == 0; i++) {
                Thread.sleep(200);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Both services were announced together; give the other one time to show up too.
            Thread.sleep(2000);
            shadowOf(Looper.getMainLooper()).idle();
            // Only "Door" is counted, because the "Printer" service is left out of the list.
            assertEquals(1, list.getAdapter().getCount());
            View row = list.getAdapter().getView(0, null, list);
            assertEquals("Door", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
            // The second line of the row shows the host and port, joined by a colon.
            assertEquals("127.0.0.1:18081", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());

            list.performItemClick(row, 0, 0);
            assertTrue(picker.get().isFinishing());
            // Robolectric does not carry results between activities, so the picker's result intent
            // is handed to the home screen here.
            shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker.get()).getResultIntent());

            // The home screen answers the result by opening the editor with request code 1.
            ShadowActivity.IntentForResult edit = shadowOf(home).getNextStartedActivityForResult();
            assertEquals(1, edit.requestCode);
            EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, edit.intent).setup().get();
            EditText name = editor.findViewById(R.id.name_edit);
            assertEquals("Door", name.getText().toString());
            assertTrue(name.isEnabled());
            assertEquals("http://127.0.0.1:18081", ((EditText) editor.findViewById(R.id.url_edit)).getText().toString());
        } finally {
            // Runs even when an assert fails, so the picker is torn down and the announcer's
            // sockets and threads are closed.
            if (picker != null) picker.pause().stop().destroy();
            announcer.close();
        }
    }
}
