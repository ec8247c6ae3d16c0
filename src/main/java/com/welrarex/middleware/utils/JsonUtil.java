package com.welrarex.middleware.utils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * Maps JSON text onto plain result classes with Gson.
 */
public class JsonUtil {

    private static final Gson GSON = new Gson();

    /**
     * Returns null for null or empty text and for text that is not JSON of that class.
     */
    public static <T> T fromJson(String json, Class<T> classOfT) {
        try {
            return GSON.fromJson(json, classOfT);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
