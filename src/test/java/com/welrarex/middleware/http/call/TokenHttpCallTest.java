/*
 * Tests TokenHttpCall against a local TokenServer, whose URL is put in the system property named
 * by HttpRequester.TOKEN_SERVER. Each test first calls initialize on the osai channel with the
 * camera off and waits for onInit. fetch chains a waiting HttpCall behind TokenHttpCall and
 * reports "next" when the chain goes on, or the error's name when it fails. The tests then read
 * the stored token and expiry through PreferenceConfig.
 */
package com.welrarex.middleware.http.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import co.taltavan.haiwai.standin.TokenServer;
import co.taltavan.haiwai.start.Dart;

import com.welrarex.middleware.base.PreferenceConfig;
import com.welrarex.middleware.bean.OsBaseResult;
import com.welrarex.middleware.network.HttpRequester;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TokenHttpCallTest {

    private TokenServer server;

    @Before
    public void setUp() throws Exception {
        server = TokenServer.start();
        // Set before any fetch; tearDown clears it again so later tests don't reach a closed
        // server.
        System.setProperty(HttpRequester.TOKEN_SERVER, server.url());
        Dart dart = Dart.start();
        dart.call("co.taltavan.haiwai/osai", "initialize", Map.of("openCamera", false));
        assertNotNull(dart.awaitMessage("onInit", 10_000));
    }

    @After
    public void tearDown() {
        server.close();
        System.clearProperty(HttpRequester.TOKEN_SERVER);
    }

    /** Runs a token fetch with a waiting call behind it, as checkToken does; "next" on success. */
    private static String fetch() throws Exception {
        CompletableFuture<String> outcome = new CompletableFuture<>();
        new TokenHttpCall().setNext(new HttpCall<OsBaseResult, Object>() {
            public void execute() { outcome.complete("next"); }
            public void onResponse(OsBaseResult result) { }
            public void onError(Error errno) { outcome.complete(errno.name()); }
            public Class<OsBaseResult> getClassT() { return OsBaseResult.class; }
        }).execute();
        // Either callback completes the future, so a fetch that never answers fails here with a
        // TimeoutException instead of hanging.
        return outcome.get(20, TimeUnit.SECONDS);
    }

    @Test
    public void fetchStoresFreshTokenAndExpiry() throws Exception {
        assertEquals("next", fetch());
        String first = PreferenceConfig.decodeString("TOKEN");
        assertNotNull(first);
        // The expiry must lie in the future, so it is stored as an absolute time, not a duration.
        assertTrue(PreferenceConfig.decodeLong("TOKEN_TIME") > System.currentTimeMillis());

        assertEquals("next", fetch());
        // The test expects a different token on each fetch.
        assertNotEquals(first, PreferenceConfig.decodeString("TOKEN"));
    }

    @Test
    public void failedFetchRemovesTokenAndStoresNothing() throws Exception {
        // null stands for an unreachable server: that round closes it instead of setting a mode.
        for (TokenServer.Mode mode : new TokenServer.Mode[]{TokenServer.Mode.REFUSE, TokenServer.Mode.NOT_JSON, null}) {
            // Each round first stores a good token, so the failure below has one to remove.
            server.setMode(TokenServer.Mode.ANSWER);
            assertEquals("next", fetch());
            long time = PreferenceConfig.decodeLong("TOKEN_TIME");
            if (mode == null) {
                server.close();
            } else {
                server.setMode(mode);
            }
            // The mode is the assertion message, so a failing round names itself.
            assertEquals(String.valueOf(mode), "Token", fetch());
            assertNull(PreferenceConfig.decodeString("TOKEN"));
            assertEquals(time, PreferenceConfig.decodeLong("TOKEN_TIME"));
        }
    }
}
