/*
 * Base reply extended with a token and its expiry timestamp.
 */
package com.welrarex.middleware.bean;

public class OsTokenResult extends OsBaseResult {

    /**
     * 有效期 时间戳
     */
    public long expires_time;
    /**
     * 令牌
     */
    public String token;

}
