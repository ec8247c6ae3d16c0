/*
 * String constants naming the follow, loop, pause and smart recognition modes, for passing a mode
 * as text.
 */
package com.welrarex.middlewareInterface;

public class RecognitionMode {
    /**
     * 跟随
     */
    public static final String MODE_FOLLOW = "follow";
    /**
     * 循环
     */
    public static final String MODE_LOOP = "loop";
    /**
     * 暂停
     */
    public static final String MODE_PAUSE = "pause";
    /**
     * smart mode
     */
    public static final String MODE_SMART = "smart";
}
