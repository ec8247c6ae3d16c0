/*
 * Base reply that carries a message and a success flag.
 */
package com.welrarex.middleware.bean;

public class OsBaseResult {
    public String msg;
    public boolean ok;
}
