package com.welrarex.middleware.bean;

/**
 * Returned by a NativeBridge native that Middleware does not call.
 */
public class DeviceInfo {
}
