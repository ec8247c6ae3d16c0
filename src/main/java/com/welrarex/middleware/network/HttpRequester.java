package com.welrarex.middleware.network;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends POST requests on OkHttp's own threads and reports each reply to a RequestCallback.
 */
public class HttpRequester {

    /**
     * System property naming the token server, e.g. http://127.0.0.1:8080. No address is built in.
     */
    public static final String TOKEN_SERVER = "welrarex.token.server";

    private static final HttpRequester INSTANCE = new HttpRequester();

    private final OkHttpClient client = new OkHttpClient();

    public static HttpRequester getInstance() {
        return INSTANCE;
    }

    /**
     * Posts the device serial as the form field "serial" to {server}/token.
     */
    public static void requestToken(String serial, RequestCallback<String> callback) {
        RequestBody body = new FormBody.Builder().add("serial", serial == null ? "" : serial).build();
        getInstance().post(System.getProperty(TOKEN_SERVER) + "/token", body, callback, null);
    }

    /**
     * A 2xx reply gives onResponse(body text, headers); any other code gives onError with that
     * code, and a failed or unsendable request gives onError with the exception.
     */
    public void post(String url, RequestBody body, RequestCallback<String> callback, Map<String, String> headers) {
        Request.Builder builder = new Request.Builder().post(body);
        try {
            builder.url(url);
        } catch (IllegalArgumentException e) {
            callback.onError(url, new RequestResult(e));
            return;
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                builder.header(header.getKey(), header.getValue());
            }
        }
        client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onError(url, new RequestResult(e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (response) {
                    if (!response.isSuccessful()) {
                        callback.onError(url, new RequestResult(response.code()));
                        return;
                    }
                    String text;
                    try {
                        text = response.body().string();
                    } catch (IOException e) {
                        callback.onError(url, new RequestResult(e));
                        return;
                    }
                    callback.onResponse(text, response.headers().toMultimap());
                }
            }
        });
    }
}
