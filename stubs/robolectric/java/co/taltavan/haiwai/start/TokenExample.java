// The token example: starts the token server stand-in, points the welrarex.token.server setting at
// it, initialises Middleware through the osai channel as the app does (Dart harness), fetches a
// token twice with TokenHttpCall, then shows the error paths (ok:false, not JSON, nothing
// listening). See README.md for the command.
package co.taltavan.haiwai.start;

import co.taltavan.haiwai.standin.TokenServer;

import com.welrarex.middleware.base.PreferenceConfig;
import com.welrarex.middleware.bean.OsBaseResult;
import com.welrarex.middleware.http.call.HttpCall;
import com.welrarex.middleware.http.call.TokenHttpCall;
import com.welrarex.middleware.network.HttpRequester;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Instant;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TokenExample {

    public static void main(String[] args) {
        DartConsole.runAndExit(TokenExample.class);
    }

    @Test
    public void run() throws Exception {
        TokenServer server = TokenServer.start();
        System.setProperty(HttpRequester.TOKEN_SERVER, server.url());
        System.out.println("token server stand-in: -D" + HttpRequester.TOKEN_SERVER + "=" + server.url());

        Dart dart = Dart.start();
        System.out.println("osai initialize: " + dart.call("co.taltavan.haiwai/osai", "initialize",
                Map.of("openCamera", false)));
        System.out.println("onInit " + DartConsole.json(dart.awaitMessage("onInit", 10_000).arguments));

        fetch("fetch 1");
        fetch("fetch 2");
        server.setMode(TokenServer.Mode.REFUSE);
        fetch("server answers ok:false");
        server.setMode(TokenServer.Mode.ANSWER);
        fetch("fetch 3");
        server.setMode(TokenServer.Mode.NOT_JSON);
        fetch("server answers not JSON");
        server.setMode(TokenServer.Mode.ANSWER);
        fetch("fetch 4");
        server.close();
        fetch("nothing listening");
    }

    /** One TokenHttpCall with a waiting call behind it (as HttpCall.checkToken chains it). */
    private static void fetch(String what) throws Exception {
        CompletableFuture<String> outcome = new CompletableFuture<>();
        new TokenHttpCall().setNext(new HttpCall<OsBaseResult, Object>() {
            public void execute() { outcome.complete("stored, waiting call runs"); }
            public void onResponse(OsBaseResult result) { }
            public void onError(Error errno) { outcome.complete("waiting call gets " + errno); }
            public Class<OsBaseResult> getClassT() { return OsBaseResult.class; }
        }).execute();
        String result = outcome.get(30, TimeUnit.SECONDS);
        long time = PreferenceConfig.decodeLong("TOKEN_TIME");
        System.out.printf("%-24s -> %s%n%27sTOKEN=%s TOKEN_TIME=%d (%s, in %d s)%n", what, result, "",
                PreferenceConfig.decodeString("TOKEN"), time, Instant.ofEpochMilli(time),
                (time - System.currentTimeMillis()) / 1000);
    }
}
