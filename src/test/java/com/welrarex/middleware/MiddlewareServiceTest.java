/*
 * Tests binding to MiddlewareService. The bind intent carries a MiddlewareConfig that goes through
 * a Parcel, as it would across processes, and onBind sets up the Middleware singleton and returns
 * a binder that exposes IMiddlewareService. The Foreground variant also posts a notification
 * titled from the config, while the plain one does not. tearDown releases the Middleware and
 * CameraManager singletons, because both outlive a single test.
 */
package com.welrarex.middleware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import com.welrarex.middleware.camera.CameraManager;
import com.welrarex.middleware.core.MiddlewareService;
import com.welrarex.middlewareInterface.ExceptionCode;
import com.welrarex.middlewareInterface.IActivityCallbackStub;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MiddlewareServiceTest {

    @After
    public void tearDown() {
        // getInstance is null once a test has unbound, so the release is guarded.
        if (Middleware.getInstance() != null) Middleware.getInstance().release();
        CameraManager.getInstance().release();
    }

    /** A bind intent as the service receives it: the config travels through a Parcel. */
    private static Intent bindIntent(Class<?> cls, String title) {
        Middleware.MiddlewareConfig config = new Middleware.ConfigBuilder().setPid("pid").build();
        config.aiNotificationContentTitle = title;
        Bundle bundle = new Bundle();
        bundle.putParcelable("CONFIG", config);
        // Writing the whole intent out and reading it back through Intent.CREATOR means the nested
        // config is truly unparcelled when the service first reads its extras.
        Parcel parcel = Parcel.obtain();
        new Intent().setClassName("co.taltavan.haiwai.haiwaiyaoqi_android", cls.getName())
                .putExtra("MIDDLEWARE", bundle).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent intent = Intent.CREATOR.createFromParcel(parcel);
        // Without this class loader the nested Bundle could not resolve MiddlewareConfig when the
        // service reads it.
        intent.setExtrasClassLoader(MiddlewareServiceTest.class.getClassLoader());
        return intent;
    }

    @Test
    public void foregroundBindInitialisesOnceAndCallsReachMiddleware() throws Exception {
        Intent intent = bindIntent(MiddlewareService.Foreground.class, "Till-AI");
        MiddlewareService service = Robolectric.buildService(MiddlewareService.Foreground.class, intent).create().get();
        IBinder binder = service.onBind(intent);
        // In the same process queryLocalInterface returns the binder object itself, which the
        // assertSame below checks.
        IMiddlewareService api = (IMiddlewareService) binder.queryLocalInterface(IMiddlewareService.DESCRIPTOR);
        Middleware middleware = Middleware.getInstance();

        assertSame(binder, api);
        assertEquals("Till-AI", shadowOf(service).getLastForegroundNotification().extras
                .getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(middleware.getDeviceSerial(), api.getDeviceSerial());
        // No licence has been granted, so the middleware is not ready and its expire time is 0.
        assertFalse(api.ready());
        assertEquals(0, api.getMiddlewareInfo().getExpireTime());
        // Rule code 2 maps to SelectionRule.USB.
        api.setCameraSelectionRule(2);
        assertEquals(CameraManager.SelectionRule.USB, CameraManager.getInstance().getRule());

        // A second bind returns the same binder and keeps the same Middleware instance, so setup
        // happens only once.
        assertSame(binder, service.onBind(intent));
        assertSame(middleware, Middleware.getInstance());
        service.onUnbind(intent);
        assertNull(Middleware.getInstance());
    }

    @Test
    public void registeredCallbackSeesTheRefusedActivationAndCameraChanges() throws Exception {
        Intent intent = bindIntent(MiddlewareService.class, null);
        MiddlewareService service = Robolectric.buildService(MiddlewareService.class, intent).create().get();
        IMiddlewareService api = (IMiddlewareService) service.onBind(intent);
        List<String> events = new ArrayList<>();
        // A dynamic proxy implements RemoteCallback and records each of its own methods as name
        // plus arguments; calls declared by any other type return null and are not recorded.
        api.registerCallback((RemoteCallback) Proxy.newProxyInstance(RemoteCallback.class.getClassLoader(),
                new Class<?>[]{RemoteCallback.class}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == RemoteCallback.class) {
                        events.add(method.getName() + Arrays.toString(args));
                    }
                    return null;
                }));
        List<Integer> actives = new ArrayList<>();

        // Activation with no valid licence reports Exception_InvalidCode both to this activity
        // callback and, as onInit, to the registered callback.
        api.activateDevice("dev-1", "key", "secret", "till-3", new IActivityCallbackStub(actives::add));
        // Fires the listener that CameraManager holds, which the service passes on to the callback
        // as onCameraChange.
        CameraManager.getInstance().getCameraChangeListener().onCameraChange(true);

        // The plain MiddlewareService, unlike Foreground, posts no notification.
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertEquals(List.of(ExceptionCode.Exception_InvalidCode), actives);
        assertEquals(List.of("onInit[" + ExceptionCode.Exception_InvalidCode + "]", "onCameraChange[true]"), events);
    }
}
