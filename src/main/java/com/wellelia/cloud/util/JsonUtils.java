/*
 * Converts app objects to and from JSON through one Gson with default settings, shared by every
 * caller; a Gson instance can be used from several threads at once.
 */
package com.wellelia.cloud.util;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * One shared Gson for the app's own JSON: stored beans, request parameters and MQTT payloads.
 */
public class JsonUtils {

    private static final Gson gson = new Gson();

    public static String toJson(Object object) {
        return gson.toJson(object);
    }

    /**
     * Takes the full Type for generic values such as lists, because the object's runtime class no
     * longer carries its type arguments.
     */
    public static String toJson(Object object, Type type) {
        return gson.toJson(object, type);
    }

    /**
     * Gives null for null or empty text; malformed text throws Gson's JsonSyntaxException.
     */
    public static <T> T fromJson(String json, Class<T> clazz) {
        return gson.fromJson(json, clazz);
    }

    public static <T> T fromJson(String json, Type type) {
        return gson.fromJson(json, type);
    }
}
