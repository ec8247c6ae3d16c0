package com.welrarex.middleware.camera;

import android.graphics.SurfaceTexture;

/**
 * A SurfaceTexture that no GL texture backs, for cameras that need a preview target when no
 * display is bound.
 */
public class DummySurfaceTexture extends SurfaceTexture {

    public DummySurfaceTexture() {
        // Detached mode: frames are consumed without a GL context.
        super(false);
    }
}
