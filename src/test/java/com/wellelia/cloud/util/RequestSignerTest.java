/*
 * Checks how RequestSigner packs a call. encode turns a method and a parameter map into URL-safe
 * text. With '-' and '_' mapped back to '+' and '/', AesCrypto decrypts that text to JSON holding
 * the method, the parameters and a sign. The test recomputes the sign as a server would, shows
 * that one changed parameter breaks it, and checks that sign puts such a value under _r, readable
 * with the same key pair.
 */
package com.wellelia.cloud.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

/** The `_r` value that carries a request's method, params and sign. */
@RunWith(RobolectricTestRunner.class)
public class RequestSignerTest {

    @Test
    public void packsMethodSortedParamsAndSignThatTheServerCheckAcceptsAndATamperBreaks() throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("uid", "10002");
        params.put("session", "s=1&x");
        params.put("phone_name", "张三的手机");
        params.put("page", 3);
        params.put("verifycode", null);
        String r = RequestSigner.encode("get_userinfo", params, null, null);

        assertTrue(r, r.matches("[A-Za-z0-9_=-]+"));
        JsonObject packed = decode(r);
        assertEquals("get_userinfo", packed.get("method").getAsString());
        // Expected params: keys in sorted order, the null verifycode dropped, page kept as a
        // number, the Chinese text left as is, and '=' and '&' written as Gson's unicode escapes.
        String paramsJson = "{\"page\":3,\"phone_name\":\"张三的手机\",\"session\":\"s\\u003d1\\u0026x\",\"uid\":\"10002\"}";
        assertEquals(paramsJson, new Gson().toJson(packed.get("params")));
        // The sign is the MD5 of the method name followed directly by that exact params JSON, as
        // 32 lowercase hex digits.
        assertEquals(md5("get_userinfo" + paramsJson), packed.get("sign").getAsString());

        // The server's check: the sign again over the method and the params it decoded.
        assertEquals(packed.get("sign").getAsString(), serverSign(packed));
        // addProperty replaces uid where it stands, so key order and all other text stay the same
        // and only the new value makes the signs differ.
        packed.getAsJsonObject("params").addProperty("uid", "10001");
        assertNotEquals(packed.get("sign").getAsString(), serverSign(packed));

        Map<String, Object> fields = RequestSigner.sign("get_userinfo", new HashMap<String, Object>(params), "pub", "pri");
        assertEquals("1.0.0.0", fields.get("v"));
        assertEquals("get_userinfo", JsonParser.parseString(
                AesCrypto.decrypt(((String) fields.get("_r")).replace('-', '+').replace('_', '/'), "pub", "pri"))
                .getAsJsonObject().get("method").getAsString());
    }

    private static JsonObject decode(String r) {
        return JsonParser.parseString(AesCrypto.decrypt(r.replace('-', '+').replace('_', '/'), null, null))
                .getAsJsonObject();
    }

    private static String serverSign(JsonObject packed) throws Exception {
        return md5(packed.get("method").getAsString() + new Gson().toJson(packed.get("params")));
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        // %032x keeps leading zeros (a digest whose first byte is 0x0a would otherwise give 31
        // digits), and signum 1 keeps the number positive when the first bit is set.
        return String.format("%032x", new BigInteger(1, digest));
    }
}
