/*
 * Runs a chain of HTTP request nodes: a subclass's execute sends its request, usually through
 * post, and the shared httpRequestCallback parses the JSON reply into the type from getClassT. A
 * reply with ok true goes to the subclass's onResponse and then starts the next node. A null
 * parse, ok false or a transport failure goes to onError with an Error kind instead. When the
 * server message reports an expired token or a device id mismatch, the node puts a TokenHttpCall
 * in front of itself once, so the stored token is renewed and this same node runs again.
 */
package com.welrarex.middleware.http.call;

import android.os.Looper;
import android.text.TextUtils;

import com.welrarex.middleware.base.PreferenceConfig;
import com.welrarex.middleware.bean.OsBaseResult;
import com.welrarex.middleware.core.LogcatManager;
import com.welrarex.middleware.network.HttpRequester;
import com.welrarex.middleware.network.RequestCallback;
import com.welrarex.middleware.network.RequestResult;
import com.welrarex.middleware.utils.JsonUtil;
import com.welrarex.middleware.utils.ThreadPoolExecutorUtils;

import java.util.Map;

import okhttp3.RequestBody;

/**
 * Http链式调用节点
 */
public abstract class HttpCall<Result extends OsBaseResult, Callback> {

    /**
     * 打开LogCat，默认打开
     */
    protected boolean print = true;
    /**
     * 是否尝试重新获取token
     */
    protected boolean tryToken = true;
    /**
     * 接口调用错误类型
     */
    public enum Error {
        JsonSyntax,
        NotOk,
        Network,
        Token,
        Inconsistent,//服务器返回类型不一致
    }
    protected Callback callback;
    protected HttpCall<?, ?> next;
    /**
     * Every subclass shares this one instance, and both post and TokenHttpCall.execute hand it to
     * HttpRequester, so all replies of a node pass through handleResponse.
     */
    protected final RequestCallback<String> httpRequestCallback = new RequestCallback<String>() {

        @Override
        public void onResponse(String json, Map headerField) {
            // Header fields are ignored; only the body is handled.
            handleResponse(json);
        }

        public void handleResponse(String json) {
            // token接口的返回内容含有token，不写入日志
            LogcatManager.printLogcat("%s %s,", HttpCall.this.getClass().getSimpleName(),
                    HttpCall.this instanceof TokenHttpCall ? "***" : json);

            //若解析后result中的ok为false,直接调用error
            Result result = JsonUtil.fromJson(json, getClassT());

            // A null parse result ends in Error.JsonSyntax, and the next node is never started.
            if (result == null) {
                HttpCall.this.onError(Error.JsonSyntax);
            }else if (!result.ok) {
                //token过期或设备号不一致时重新获取token
                if (tryToken && (("token过期".equals(result.msg)) || (TextUtils.indexOf(result.msg, "设备号不一致") >= 0))) {
                    // Cleared before the retry so that a second token complaint from the re-run
                    // ends in onError instead of looping through token renewal again.
                    tryToken = false;
                    TokenHttpCall tokenCall = new TokenHttpCall();
                    // With this node as next, a successful renewal stores the token and then calls
                    // execute on this node again, while a failed one reaches this node's onError
                    // with Error.Token.
                    tokenCall.setNext(HttpCall.this);
                    tokenCall.execute();
                } else {
                    if (!TextUtils.isEmpty(result.msg)) {
                        if (result.msg.contains("类型不一致")) {
                            HttpCall.this.onError(Error.Inconsistent);
                        } else {
                            HttpCall.this.onError(Error.NotOk);
                        }
                    } else {
                        HttpCall.this.onError(Error.NotOk);
                    }

                }
            } else {
                // onResponse runs before next is started, so anything it stores is already in
                // place when the next node executes.
                HttpCall.this.onResponse(result);
                if (next != null) {
                    // If the reply arrived on the main thread, the next node is started on a pool
                    // thread; otherwise it runs directly on the current thread.
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        ThreadPoolExecutorUtils.executeOnOther(() -> next.execute());
                    } else {
                        next.execute();
                    }
                }
            }
        }


        @Override
        public void onError(String url, RequestResult result) {
            HttpCall.this.onError(Error.Network);
            LogcatManager.printLogcat("%s Failure url=%s", HttpCall.this.getClass().getSimpleName(), url);
        }
    };

    public final void post(String url, RequestBody requestBody) {
        HttpRequester.getInstance().post(url, requestBody, httpRequestCallback, null);
    }

    public abstract void execute();

    public abstract void onResponse(Result result);

    public abstract void onError(Error errno);

    public abstract Class<Result> getClassT();

    public void setHttpCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * 设置下一个节点
     */
    public HttpCall<?, ?> setNext(HttpCall<?, ?> next) {
        // Returns this node, not next, so a.setNext(b) yields a.
        this.next = next;
        return this;
    }

    /**
     * 获取token
     */
    protected final String getToken() {
        return PreferenceConfig.decodeString("TOKEN");
    }

    /**
     * Returns true only when TOKEN_TIME, in milliseconds, is still ahead and the stored token is
     * non-empty. Otherwise it starts a renewal that re-executes this node afterwards and returns
     * false, so the caller should not send its request now.
     */
    protected boolean checkToken() {
        //检测token过期
        if (System.currentTimeMillis() > PreferenceConfig.decodeLong("TOKEN_TIME")) {
            // The expired token is removed before renewal, so getToken no longer sees it while the
            // new one is fetched.
            PreferenceConfig.remove("TOKEN");
        } else if (!TextUtils.isEmpty(PreferenceConfig.decodeString("TOKEN"))) {
            //请求的时候判定token是否在过期时间内
            return true;
        }

        //token过期
        TokenHttpCall tokenCall = new TokenHttpCall();
        tokenCall.setNext(HttpCall.this);
        tokenCall.execute();

        return false;
    }


}
