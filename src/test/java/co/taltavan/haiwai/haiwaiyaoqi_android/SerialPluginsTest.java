/*
 * Drives the serial-port and scale method channels through Dart against a pseudo-terminal pair
 * made by socat: the app is given one end's path and the test plays the device on the other. Each
 * test calls ptys first, which fills the socat, peer-stream and dart fields, and tearDown releases
 * them afterwards. peerWrite and peerRead act as the device, while dart.call and dart.listen act
 * as the Flutter side. Events pushed on a channel's "_stream" land in the list that listen
 * returns, so tests poll it with Dart.idleUntil instead of sleeping.
 */
package co.taltavan.haiwai.haiwaiyaoqi_android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import co.taltavan.haiwai.start.Dart;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/** Serial port and scale channels against a socat pty pair: the app's end and a peer end. */
@RunWith(RobolectricTestRunner.class)
public class SerialPluginsTest {

    /**
     * Method channel names; each channel's events arrive on this name plus "_stream".
     */
    private static final String SERIAL = "co.taltavan.haiwai/native_serial";
    private static final String SCALE = "co.taltavan.haiwai/qihua_scale";

    /**
     * These fields are set by ptys and stay null if a test fails before ptys finishes, which is
     * why tearDown checks each one.
     */
    private Process socat;
    private Dart dart;
    private FileInputStream peerIn;
    private FileOutputStream peerOut;

    /** Starts a pty pair; the peer end is opened here. */
    private void ptys(String port, String peer) throws Exception {
        // raw mode and echo=0 pass bytes through unchanged and stop the pty from echoing the app's
        // writes back, so peerRead sees only what the app sent; link= puts symlinks at the two
        // given paths.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port, "pty,raw,echo=0,link=" + peer).start();
        // socat makes the links after it starts, so wait up to 5 s for both; opening the peer path
        // before it exists would throw FileNotFoundException.
        assertTrue(Dart.idleUntil(() -> new File(port).exists() && new File(peer).exists(), 5_000));
        peerIn = new FileInputStream(peer);
        peerOut = new FileOutputStream(peer);
        dart = Dart.start();
    }

    @After
    public void tearDown() throws Exception {
        // Dart is finished first, so the app closes its port while the pty still exists; waitFor
        // then blocks until socat has exited, so the next test's socat does not race it for the
        // same link paths.
        if (dart != null) dart.finish();
        if (peerIn != null) { peerIn.close(); peerOut.close(); }
        if (socat != null) { socat.destroy(); socat.waitFor(); }
    }

    private void peerWrite(String s) throws IOException {
        peerOut.write(s.getBytes(StandardCharsets.US_ASCII));
        peerOut.flush();
    }

    /**
     * Waits up to 5 s for n bytes to be available, then does a single read of at most n. If the
     * bytes never arrive it can return fewer characters, and on IOException it returns the
     * exception text, so the caller's assertEquals fails and shows why.
     */
    private String peerRead(int n) {
        Dart.idleUntil(() -> { try { return peerIn.available() >= n; } catch (IOException e) { return false; } }, 5_000);
        byte[] b = new byte[n];
        try { return new String(b, 0, peerIn.read(b), StandardCharsets.US_ASCII); } catch (IOException e) { return e.toString(); }
    }

    /**
     * Pairs up alternating key and value arguments; an odd count throws
     * ArrayIndexOutOfBoundsException on the missing value.
     */
    private static Map<String, Object> args(Object... kv) {
        Map<String, Object> m = new java.util.HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    @Test
    public void nativeSerialListsOpensWritesReadsAndCloses() throws Exception {
        String port = "/dev/ttyUSB90";
        ptys(port, "/tmp/serial-test-peer");
        // Listen before opening, so no event from the port can be missed.
        List<Object> events = dart.listen(SERIAL + "_stream");
        assertTrue(((List<?>) dart.call(SERIAL, "list", null).value).contains(port));
        assertEquals(true, dart.call(SERIAL, "open", args("path", port, "baudRate", 115200)).value);
        // Bytes 72 and 105 are ASCII "Hi", which the peer must then read.
        assertEquals(true, dart.call(SERIAL, "write", args("path", port, "data", new byte[]{72, 105})).value);
        assertEquals("Hi", peerRead(2));
        peerWrite("OK");
        assertTrue(Dart.idleUntil(() -> !events.isEmpty(), 5_000));
        Map<?, ?> event = (Map<?, ?>) events.get(0);
        assertEquals(port, event.get("path"));
        // The peer's "OK" comes back as bytes 79 and 75, tagged with the port path so that events
        // from several ports can be told apart.
        assertArrayEquals(new byte[]{79, 75}, (byte[]) event.get("data"));
        assertEquals(true, dart.call(SERIAL, "close", args("path", port)).value);
        // Data sent after close must produce no event; idleUntil with a condition that is never
        // true serves as a fixed 300 ms pause before the count is checked again.
        peerWrite("late");
        Dart.idleUntil(() -> false, 300);
        assertEquals(1, events.size());
    }

    @Test
    public void scaleSendsReadingsAndCommands() throws Exception {
        String port = "/dev/ttyUSB91";
        ptys(port, "/tmp/scale-test-peer");
        List<Object> events = dart.listen(SCALE + "_stream");
        assertTrue(((List<?>) dart.call(SCALE, "listPorts", null).value).contains(port));
        // Protocol 0 is the format that the events report as "standard".
        assertEquals(true, dart.call(SCALE, "open", args("port", port, "baudRate", 9600, "protocol", 0)).value);
        assertEquals(true, dart.call(SCALE, "isOpen", null).value);
        // Two frames, one ending in CRLF and one in LF. Fields in order: S/U gives stable, N/Z
        // gives zero, N/G is passed through as netFlag, then sign, weight and unit. The weight
        // stays unsigned (1.25 rather than -1.25) and the sign is kept separately.
        peerWrite("S,N,N,-,1.250,kg\r\nU,Z,G,+,0.000,lb\n");
        assertTrue(Dart.idleUntil(() -> events.size() == 2, 5_000));
        assertEquals(Map.of("weight", 1.25, "sign", "-", "unit", "kg", "stable", true, "zero", false,
                "netFlag", "N", "protocol", "standard"), events.get(0));
        assertEquals(Map.of("weight", 0.0, "sign", "+", "unit", "lb", "stable", false, "zero", true,
                "netFlag", "G", "protocol", "standard"), events.get(1));
        for (String command : new String[]{"zero", "tare", "clearTare"}) {
            assertEquals(true, dart.call(SCALE, command, null).value);
        }
        // "ZERO\n" (5) + "TARE\n" (5) + "CLEARTARE\n" (10) = 20 bytes, so one peerRead(20)
        // collects all three commands in order.
        assertEquals("ZERO\nTARE\nCLEARTARE\n", peerRead(20));
        assertEquals(true, dart.call(SCALE, "close", null).value);
        assertEquals(false, dart.call(SCALE, "isOpen", null).value);
    }

    @Test
    public void failuresAndMalformedFrames() throws Exception {
        ptys("/tmp/scale-test-port", "/tmp/scale-test-peer");
        // A missing path makes open return false rather than throw; baudRate is left out here.
        assertEquals(false, dart.call(SERIAL, "open", args("path", "/tmp/no-such-tty")).value);
        // A port whose file exists but was never opened through the channel refuses to be written
        // to.
        assertEquals(false, dart.call(SERIAL, "write", args("path", "/tmp/scale-test-port", "data", new byte[]{1})).value);
        assertEquals(false, dart.call(SCALE, "open", args("port", "/tmp/no-such-tty", "protocol", 1)).value);
        assertEquals(false, dart.call(SCALE, "isOpen", null).value);

        // verA: a malformed frame and a standard one are skipped, the next verA frame arrives.
        List<Object> events = dart.listen(SCALE + "_stream");
        // Protocol 1 is the format the events report as "verA", which adds tare and tareSign
        // fields.
        assertEquals(true, dart.call(SCALE, "open", args("port", "/tmp/scale-test-port", "protocol", 1)).value);
        // First frame: the weight "abc" does not parse. Second: only six fields, the standard
        // layout. Third: eight fields, giving weight 2.5 "+", tare 0.12 "-".
        peerWrite("S,N,N,+,abc,kg,+,0.1\nS,N,G,+,2.0,kg\nS,N,N,+,2.500,kg,-,0.120\n");
        assertTrue(Dart.idleUntil(() -> !events.isEmpty(), 5_000));
        // After the first event, pause 200 ms so that any wrongly accepted extra frame would show
        // up before the whole list is compared.
        Dart.idleUntil(() -> false, 200);
        assertEquals(List.of(Map.of("weight", 2.5, "sign", "+", "tare", 0.12, "tareSign", "-", "unit", "kg",
                "stable", true, "zero", false, "netFlag", "N", "protocol", "verA")), events);
    }
}
