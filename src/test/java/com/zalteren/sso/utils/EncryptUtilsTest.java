/*
 * Round-trip checks of EncryptUtils: strings and maps encrypted with a key and decrypted with the
 * same key, plus the Base64 and MD5 helpers.
 */
package com.zalteren.sso.utils;

import static org.junit.Assert.*;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class EncryptUtilsTest {
    @Test
    public void encryptsAndDecryptsStringsWithAKey() throws Exception {
        String secret = EncryptUtils.encrypt("用户 bob=1&x", "key");
        assertNotEquals("用户 bob=1&x", secret);
        assertEquals("用户 bob=1&x", EncryptUtils.decrypt(secret, "key"));
        // A blank key leaves the text unchanged, and the one-argument decrypt returns this plain
        // text as it is.
        assertEquals("abc", EncryptUtils.encrypt("abc", " "));
        assertEquals("abc", EncryptUtils.decrypt("abc"));
    }

    @Test
    public void encryptsAndDecryptsMaps() throws Exception {
        Map<String, String> data = Collections.singletonMap("name", "bob");
        Map<String, String> secret = EncryptUtils.encrypt(data, "key", 0);
        // Keys are encrypted as well as values, so the original name is not a key of the result.
        assertFalse(secret.containsKey("name"));
        assertEquals(data, EncryptUtils.decrypt(secret, "key"));

        Map<String, Object> objects = new HashMap<String, Object>();
        objects.put("list", new int[] {1, 2});
        objects.put("none", null);
        Map<String, String> restored = new HashMap<String, String>();
        // The overload for Object values returns Object values, so they are cast back to String
        // before decrypting.
        for (Map.Entry<String, Object> e : EncryptUtils.encrypt(objects, "key").entrySet()) {
            restored.put(e.getKey(), (String) e.getValue());
        }
        Map<String, String> expected = new HashMap<String, String>();
        // A non-string value comes back as its JSON text, and a null value stays null.
        expected.put("list", "[1,2]");
        expected.put("none", null);
        assertEquals(expected, EncryptUtils.decrypt(restored, "key"));
    }

    @Test
    public void base64AndMd5() throws Exception {
        assertEquals("5L2g5aW9", EncryptUtils.toBase64String("你好"));
        assertEquals("你好", EncryptUtils.formBase64String("5L2g5aW9"));
        // md5Encrypt gives 32 lowercase hex digits.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", EncryptUtils.md5Encrypt("abc"));
    }
}
