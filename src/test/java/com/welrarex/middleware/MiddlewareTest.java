package com.welrarex.middleware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import com.welrarex.middleware.base.PreferenceConfig;
import com.welrarex.middleware.callback.MiddlewareEventCallback;
import com.welrarex.middlewareInterface.ExceptionCode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MiddlewareTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        if (Middleware.getInstance() != null) Middleware.getInstance().release();
    }

    @Test
    public void withoutTrialOrActivationEveryLicencePathRefuses() {
        List<Integer> inits = new ArrayList<>();
        List<Integer> actives = new ArrayList<>();
        Middleware middleware = Middleware.initialize(new Middleware.ConfigBuilder().setContext(context).setPid("pid")
                .setCallback(new MiddlewareEventCallback() {
                    @Override
                    public void onInit(int code) {
                        inits.add(code);
                    }
                }).build());
        middleware.activationDevice("dev-1", "key", "secret", "till-3", actives::add);
        middleware.activationByAppId("app", "secret");

        assertEquals(List.of(ExceptionCode.Exception_Expire, ExceptionCode.Exception_InvalidCode,
                ExceptionCode.Exception_InvalidCode), inits);
        assertEquals(List.of(ExceptionCode.Exception_InvalidCode), actives);
        assertFalse(Middleware.isReady());
        assertFalse(middleware.isProbation());
        assertEquals(0, middleware.getMiddlewareInfo().getExpireTime());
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
        assertEquals(3, PreferenceConfig.decodeInt("MODEL_VERSION", 0));
        PreferenceConfig.remove("RESTART_PROBE");
        PreferenceConfig.remove("MODEL_VERSION");
    }
}
