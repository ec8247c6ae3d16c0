/*
 * Boots the app through the Dart test harness under Robolectric and checks MainActivity's window
 * setup and its platform channels. One test covers the whole lifetime: the activity starts
 * immersive with the screen kept on, hides the bars again when focus returns, and answers on each
 * registered channel. After dart.finish it no longer answers.
 */
package co.taltavan.haiwai.haiwaiyaoqi_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.WindowManager;

import co.taltavan.haiwai.start.Dart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The full flag set the activity is expected to apply; the assertions compare for equality, so
     * any extra or missing flag fails.
     */
    private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    @Test
    public void startsImmersiveWithScreenOnAndRegistersEveryPlugin() {
        Dart dart = Dart.start();
        MainActivity activity = dart.activity();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        View decor = activity.getWindow().getDecorView();
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility());

        // A swipe brings the bars back: losing focus leaves them, regaining it hides them again.
        decor.setSystemUiVisibility(0);
        activity.onWindowFocusChanged(false);
        assertEquals(0, decor.getSystemUiVisibility());
        activity.onWindowFocusChanged(true);
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility());

        assertEquals(true, dart.call("co.taltavan.haiwai/osai", "setVid", Map.of()).value);
        for (String channel : new String[]{"co.taltavan.haiwai/osai", "co.taltavan.haiwai/qihua_scale",
                "co.taltavan.haiwai/usb_printer", "co.taltavan.haiwai/native_serial",
                "co.taltavan.haiwai/uvc_frame", "com.haiwaiyaoqi/camera"}) {
            // An unknown method answers notImplemented, which shows that a handler is registered
            // on each of these channels.
            assertEquals(channel, "notImplemented", dart.call(channel, "nosuch", Map.of()).kind);
        }
        // A channel with no handler at all answers missing instead.
        assertEquals("missing", dart.call("co.taltavan.haiwai/nobody", "list", null).kind);
        assertTrue(dart.listen("co.taltavan.haiwai/native_serial_stream", e -> { }));
        assertTrue(dart.listen("co.taltavan.haiwai/qihua_scale_stream", e -> { }));

        dart.finish();
        // After finish, the same call answers missing and listen returns false, so the osai
        // handler and the scale stream listener are gone.
        assertEquals("missing", dart.call("co.taltavan.haiwai/osai", "setVid", Map.of()).kind);
        assertFalse(dart.listen("co.taltavan.haiwai/qihua_scale_stream", e -> { }));
    }
}
