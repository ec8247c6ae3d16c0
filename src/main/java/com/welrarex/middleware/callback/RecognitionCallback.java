package com.welrarex.middleware.callback;

/**
 * Named by a NativeBridge signature only; Middleware registers none.
 */
public interface RecognitionCallback {
}
