/*
 * Builds the encrypted token the servers expect. encode sorts, signs, packs and encrypts the
 * params, and sign puts the token beside the protocol version as a request's form fields.
 */
package com.wellelia.cloud.util;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Packs a request's method name and parameters into the {@code _r} value the servers read.
 * <p>
 * The packed text is the JSON object {@code {"method":..,"params":{..},"sign":..}}: params with
 * their keys in sorted order (null values are left out by Gson), and sign the MD5 of the method name
 * followed by that params JSON. The JSON is then encrypted with {@link AesCrypto} under the given
 * key and iv (null for the app's default ones; the box's requests use the device's pubkey and
 * prikey), and its Base64 is written in the URL-safe alphabet ('-' for '+', '_' for '/'), because
 * callers also put the value into URLs as it is (share links, the captcha image).
 */
public class RequestSigner {

    /** The protocol version sent beside {@code _r} as {@code v}. */
    public static final String VERSION = "1.0.0.0";

    /**
     * Gives the {@code _r} value for these params.
     */
    public static String encode(String method, Map<String, ?> params, String key, String iv) {
        // A TreeMap orders the keys in natural String order, so the same params always give the
        // same JSON and signature, whatever map the caller passed: {"pwd":..,"account":..} becomes
        // {"account":..,"pwd":..}. A null key makes putAll throw, and null params give {}.
        Map<String, Object> sorted = new TreeMap<>();
        if (params != null) {
            sorted.putAll(params);
        }
        String paramsJson = JsonUtils.toJson(sorted);
        Map<String, Object> packed = new LinkedHashMap<>();
        packed.put("method", method);
        packed.put("params", sorted);
        // The sign covers exactly the params text that goes into the packed JSON, since both come
        // from the same sorted map and the same Gson; a null method is signed as the empty string.
        packed.put("sign", Md5Util.md5((method == null ? "" : method) + paramsJson));
        String encrypted = AesCrypto.encrypt(JsonUtils.toJson(packed), key, iv);
        // Only '+' and '/' are swapped and the '=' padding is kept, so "ab+/cd==" becomes
        // "ab-_cd=="; a null from AesCrypto is passed on as null.
        return encrypted == null ? null : encrypted.replace('+', '-').replace('/', '_');
    }

    /**
     * Gives the form fields of a signed request: {@code v} and {@code _r}. The box's file requests
     * post this map as their whole body.
     */
    public static Map<String, Object> sign(String method, Map<String, Object> params, String key, String iv) {
        Map<String, Object> fields = new HashMap<>();
        fields.put("v", VERSION);
        fields.put("_r", encode(method, params, key, iv));
        return fields;
    }
}
