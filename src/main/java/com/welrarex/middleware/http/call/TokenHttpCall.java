/*
 * Fetches a token for this device's serial and stores it with its expiry. Placed as the node
 * before a call that needs a token, its success makes the base class execute that call, and its
 * failure clears the token and reports Error.Token to that call.
 */
package com.welrarex.middleware.http.call;

import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.base.PreferenceConfig;
import com.welrarex.middleware.bean.OsTokenResult;
import com.welrarex.middleware.network.HttpRequester;

public class TokenHttpCall extends HttpCall<OsTokenResult, Object> {

    public TokenHttpCall() {
        this.tryToken = false;
    }

    @Override
    public void execute() {
        HttpRequester.requestToken(Middleware.getInstance().getDeviceSerial(), httpRequestCallback);
    }

    @Override
    public void onResponse(OsTokenResult result) {
        PreferenceConfig.encode("TOKEN", result.token);
        // expires_time is in seconds; the long multiply turns 2,000,000,000 into 2,000,000,000,000
        // ms without wrapping, which checkToken compares with System.currentTimeMillis.
        PreferenceConfig.encode("TOKEN_TIME", result.expires_time * 1000L);
    }

    @Override
    public void onError(Error errno) {
        PreferenceConfig.remove("TOKEN");
        if (next != null) {
            next.onError(Error.Token);
        }
    }

    @Override
    public Class<OsTokenResult> getClassT() {
        return OsTokenResult.class;
    }
}
