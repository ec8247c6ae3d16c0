/*
 * Tests three parts of the middleware: Middleware's licence refusals when there is no trial or
 * activation, PreferenceConfig values surviving a re-init, and ZipUtils finding and unpacking
 * entries. The ZipUtils test also checks that the archive is closed afterwards, by counting the
 * process's open file handles under /proc/self/fd, which only works on Linux.
 */
package com.welrarex.middleware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.welrarex.middleware.base.PreferenceConfig;
import com.welrarex.middleware.callback.MiddlewareEventCallback;
import com.welrarex.middleware.utils.ZipUtils;
import com.welrarex.middlewareInterface.ExceptionCode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MiddlewareTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Middleware is a process-wide singleton, so it is released after each test.
        if (Middleware.getInstance() != null) Middleware.getInstance().release();
    }

    @Test
    public void withoutTrialOrActivationEveryLicencePathRefuses() {
        List<Integer> inits = new ArrayList<>();
        List<Integer> actives = new ArrayList<>();
        // onInit fires once during initialize with Exception_Expire, and once more for each of the
        // two activation attempts with Exception_InvalidCode.
        Middleware middleware = Middleware.initialize(new Middleware.ConfigBuilder().setContext(context).setPid("pid")
                .setCallback(new MiddlewareEventCallback() {
                    @Override
                    public void onInit(int code) {
                        inits.add(code);
                    }
                }).build());
        // activationDevice also reports its result to its own callback.
        middleware.activationDevice("dev-1", "key", "secret", "till-3", actives::add);
        middleware.activationByAppId("app", "secret");

        assertEquals(List.of(ExceptionCode.Exception_Expire, ExceptionCode.Exception_InvalidCode,
                ExceptionCode.Exception_InvalidCode), inits);
        assertEquals(List.of(ExceptionCode.Exception_InvalidCode), actives);
        assertFalse(Middleware.isReady());
        assertFalse(middleware.isProbation());
        assertEquals(0, middleware.getMiddlewareInfo().getExpireTime());
        // Without a licence, recognize gives an empty array and update throws
        // IllegalStateException.
        assertEquals(0, middleware.recognize().length);
        assertThrows(IllegalStateException.class, () -> middleware.update("apple"));
    }

    @Test
    public void storedValuesSurviveARestartAndTheModelVersionBecomesInt() {
        PreferenceConfig.init(context, null);
        PreferenceConfig.encode("RESTART_PROBE", 0x1d6b);
        PreferenceConfig.encode("MODEL_VERSION", 3.7);

        // A restart opens the store again from its files.
        PreferenceConfig.init(context, null);
        assertEquals(0x1d6b, PreferenceConfig.decodeInt("RESTART_PROBE", -1));
        // The double 3.7 stored under MODEL_VERSION is read back as the int 3, cut off rather than
        // rounded.
        assertEquals(3, PreferenceConfig.decodeInt("MODEL_VERSION", 0));
        // The store outlives the test, so the probe keys are removed.
        PreferenceConfig.remove("RESTART_PROBE");
        PreferenceConfig.remove("MODEL_VERSION");
    }

    /** How many of this process's open files are the given file. */
    private static long openHandles(File file) throws IOException {
        Path target = file.toPath().toRealPath();
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(target);
                } catch (IOException e) {
                    return false;
                }
            }).count();
        }
    }

    @Test
    public void zipUtilsFindAndUnpackEntriesAndCloseTheArchive() throws Exception {
        // The only entry sits under "model/", yet containsEntry finds "a.txt", so entries are
        // matched by file name and not by full path.
        File zip = new File(context.getCacheDir(), "pack.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("model/a.txt"));
            out.write("apple".getBytes(StandardCharsets.UTF_8));
        }
        assertTrue(ZipUtils.containsEntry(zip, "a.txt"));
        assertFalse(ZipUtils.containsEntry(zip, "b.txt"));
        // No handle to the archive is left open.
        assertEquals(0, openHandles(zip));

        File dir = new File(context.getCacheDir(), "out");
        File unpacked = new File(dir, "model/a.txt");
        // unzip returns the files it created and keeps each entry's directory under the target
        // dir.
        assertEquals(List.of(unpacked), ZipUtils.unzip(zip, dir));
        assertEquals("apple", Files.readString(unpacked.toPath()));
        assertEquals(0, openHandles(zip));
    }
}
