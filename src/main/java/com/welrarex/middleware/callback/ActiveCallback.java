package com.welrarex.middleware.callback;

/**
 * Result of Middleware.activationDevice; IActivityCallbackStub carries it over Binder.
 */
public interface ActiveCallback {

    /**
     * @param code the engine's answer to the activation: 0 when it succeeded, otherwise its refusal code
     */
    void onActive(int code);
}
