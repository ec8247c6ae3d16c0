/*
 * Drives the osai method channel end to end through the Dart harness, with the engine loaded but
 * never licensed. Each test starts a fresh harness. tearDown releases any Middleware instance
 * before finishing the harness, so no engine state carries into the next test. Replies are checked
 * through value, which requires success. Asynchronous results arrive as calls sent toward Dart,
 * which message waits for.
 */
package co.taltavan.haiwai.haiwaiyaoqi_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import co.taltavan.haiwai.start.Dart;

import com.welrarex.middleware.Middleware;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

/** The osai channel on a device whose licence server refuses everything. */
@RunWith(RobolectricTestRunner.class)
public class OsaiPluginTest {

    private static final String OSAI = "co.taltavan.haiwai/osai";

    private Dart dart;

    @Before
    public void setUp() {
        dart = Dart.start();
    }

    @After
    public void tearDown() {
        // Middleware.getInstance() can be null when a test never initialized, hence the check.
        if (Middleware.getInstance() != null) Middleware.getInstance().release();
        dart.finish();
    }

    private Dart.Reply call(String method, Map<String, Object> args) {
        return dart.call(OSAI, method, args);
    }

    private Object value(String method, Map<String, Object> args) {
        // The reply goes into the failure text, so a failed assertion shows its kind and code.
        Dart.Reply r = call(method, args);
        assertEquals(method + " " + r, "success", r.kind);
        return r.value;
    }

    private Map<?, ?> message(String method) {
        // Waits up to 10 s for a call of that method sent toward Dart and returns its argument
        // map.
        Dart.Message m = dart.awaitMessage(method, 10_000);
        assertTrue("no " + method, m != null);
        return (Map<?, ?>) m.arguments;
    }

    private String initialize() {
        assertEquals(true, value("initialize", Map.of("openCamera", false)));
        return (String) message("onInit").get("deviceSerial");
    }

    @Test
    public void initializeLoadsTheEngineButTheLicenceIsRefused() {
        assertEquals(true, value("initialize", Map.of("openCamera", false)));
        // The load progress keeps its keys: type 0 (load), 100 %.
        assertEquals(Map.of("type", 0, "progress", 100), message("onLoadProgress"));
        Map<?, ?> init = message("onInit");
        assertNotEquals(0, init.get("code"));
        assertEquals(false, init.get("isReady"));
        String serial = (String) init.get("deviceSerial");
        // The serial is 24 decimal digits, and getDeviceSerial must return the same one.
        assertTrue(serial, serial.matches("\\d{24}"));
        assertEquals(serial, value("getDeviceSerial", Map.of()));

        Map<?, ?> details = (Map<?, ?>) value("getDeviceDetails", Map.of());
        assertEquals(2002, details.get("code"));
        // The refused licence leaves cdkey and deadline empty, while device_id echoes the serial.
        assertEquals(Map.of("device_id", serial, "cdkey", "", "deadline", ""), details.get("deviceinfo"));
        // A Long 0, not an Integer, so the expire time crosses the channel as a 64-bit value.
        assertEquals(0L, value("getExpireTime", Map.of()));
        assertEquals(false, value("isReady", Map.of()));
    }

    @Test
    public void activationIsRefused() {
        String serial = initialize();
        assertEquals(true, value("activate", Map.of("code", "A1B2-C3")));
        Map<?, ?> result = message("onActivateResult");
        assertNotEquals(0, result.get("exceptionCode"));
        assertEquals(false, result.get("isReady"));
        assertEquals(false, result.get("isActivator"));
        assertEquals(false, result.get("isProbation"));
        assertEquals(serial, result.get("deviceSerial"));
        // A missing code answers INVALID_ARG as an error instead of success.
        assertEquals("INVALID_ARG", call("activate", Map.of()).code);

        assertEquals(true, value("setDeviceSn", Map.of("sn", "SN-77")));
        Object status = value("getActivateStatusBeforeInit", Map.of("fromServer", true));
        // After initialize, the status must differ from the -3 that defaults expects before
        // initialize.
        assertNotEquals(-3, status);
        assertEquals(false, value("isReady", Map.of()));
    }

    @Test
    public void engineJobsAreRefusedWhileNotReady() {
        initialize();
        assertEquals("LEARN_ERROR", call("learn", Map.of("sku", "apple")).code);
        assertEquals("PRELEARN_ERROR",
                call("preLearn", Map.of("products", List.of(Map.of("sku", "a", "name", "Apple")))).code);
        assertEquals("ERROR", call("delete", Map.of("sku", "apple")).code);
        assertEquals("ERROR", call("revoke", Map.of("sku", "apple")).code);
        assertEquals("ERROR", call("clearFeature", Map.of()).code);
        assertEquals(false, value("reviseSku", Map.of("oldSku", "apple", "newSku", "pear")));
        assertEquals(false, value("complete", Map.of()));
        assertEquals(false, value("syncData", Map.of("ip", "127.0.0.1")));
        // Even while the engine is not ready, a call without its required argument answers
        // INVALID_ARG rather than the not-ready code.
        for (String method : new String[]{"learn", "revoke", "preLearn"}) {
            assertEquals(method, "INVALID_ARG", call(method, Map.of()).code);
        }
        assertEquals(List.of(), value("recognize", Map.of()));
        assertEquals(List.of(), value("getSkuList", Map.of()));
        assertEquals(false, value("hasNewModel", Map.of()));
        // upgradeModel and unbind accept the request at once; their outcome arrives later, as
        // onUpgradeModel and onUnbind messages.
        assertEquals(true, value("upgradeModel", Map.of()));
        assertEquals(Map.of("success", false), message("onUpgradeModel"));
        assertEquals(true, value("unbind", Map.of()));
        assertEquals(false, message("onUnbind").get("success"));
        assertEquals("SERVER_ERROR", call("startServer", Map.of()).code);
        assertEquals(false, value("isServerStartup", Map.of()));
    }

    @Test
    public void beforeInitializeAndAfterReleaseQueriesAnswerDefaults() {
        // The same defaults hold before initialize and again after release.
        defaults();
        initialize();
        assertEquals(true, value("release", Map.of()));
        defaults();
    }

    private void defaults() {
        assertEquals(false, value("isReady", Map.of()));
        assertEquals("", value("getDeviceSerial", Map.of()));
        assertEquals(List.of(), value("recognize", Map.of()));
        assertEquals(-3, value("getActivateStatusBeforeInit", Map.of("fromServer", true)));
    }
}
