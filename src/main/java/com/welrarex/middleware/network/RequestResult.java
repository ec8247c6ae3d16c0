/*
 * Holds either an HTTP status code or an exception, and turns it into a readable message.
 */
package com.welrarex.middleware.network;

import java.net.ConnectException;
import java.net.SocketTimeoutException;

/**
 * 请求结果状态，将系统给报的错误信息翻译为看得懂的中文
 */
public class RequestResult {

    private int code;
    private Exception error;

    public RequestResult(int code) {
        this.code = code;
    }

    public RequestResult(Exception error) {
        this.code = 0;
        this.error = error;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMessage(String message) {
    }

    /**
     * Connect and timeout exceptions give fixed messages, and any other exception sets code to -3
     * and returns that exception's own message. Without an exception, a code of 404 gives "result
     * = 404" and 0 gives the no-network text. toString also goes through here, so printing the
     * result can change code.
     */
    public String getMessage() {
        if (error != null) {
            if (error instanceof ConnectException) {
                return "无法连接服务器，请检查网络设置";
            } else if (error instanceof SocketTimeoutException) {
                return "服务器连接超时，请稍后再试";
            } else {
                setCode(-3);
                return error.getMessage();
            }
        } else {
            if (code != 0) {
                return "result = " + code;
            } else {
                return "网络无效";
            }
        }
    }

    @Override
    public String toString() {
        return getMessage();
    }
}
