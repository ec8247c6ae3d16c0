package com.welrarex.middlewareInterface.bean;

/**
 * Named by a NativeBridge signature only.
 */
public class ExceptionCategoryBean {
}
