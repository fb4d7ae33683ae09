/*
 * Provides a reversible string transform, a pair of Base64 helpers, and an MD5 hex digest. encrypt
 * runs two rounds: each round Base64-encodes both the value and the key, then inserts one key
 * character into the value at two places. decrypt undoes those rounds in reverse order. The Map
 * overloads apply the same transform to every key and value. A null key falls back to the shared
 * encryptKey field, and a blank value or blank key comes back unchanged.
 */
package com.zalteren.sso.utils;

import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;

public class EncryptUtils {

    private static String encryptKey = "";
    public static final String DEFAULT_ENCRYPT_KEY = "DEFAULT_ENCRYPT_KEY";
    /**
     * The key length modulo this divisor picks the insertion point and the key character; a result
     * of 0 becomes 10.
     */
    private static final int ENCRYPT_DIVISOR = 10;
    private static final int ENCRYPT_MUST_INSERT_INDEX = 1;
    /**
     * Number of rounds; encrypt and decrypt must use the same count, or the output cannot be
     * reversed.
     */
    private static final int ENCRYPT_COUNT = 2;
    public static final String DEFAULT_ENCODING = "UTF-8";

    /**
     * 向字符串中插入另一个字符串
     * 
     * @param s
     *            待插入的字符串
     * @param index
     *            待插入的位置
     * @param subStr
     *            待插入的另一个字符串
     * @return
     */
    public static String insert(String s, int index, String subStr) {
        // Requires 0 <= index <= s.length(); otherwise substring throws.
        s = s.substring(0, index) + subStr + s.substring(index, s.length());
        return s;
    }

    /**
     * 删除字符串中从起始位置开始的指定长度子串
     * 
     * @param s
     *            待删除指定子串的字符串
     * @param begin
     *            指定子串的起始位置
     * @param length
     *            指定子串的长度
     * @return
     */
    public static String delete(String s, int begin, int length) {
        StringBuilder builder = new StringBuilder(s);
        // StringBuilder.delete limits the end of the range to the length, but a begin past the end
        // throws.
        builder.delete(begin, begin + length);
        return builder.toString();
    }

    /**
     * Base64编码,获取Base64编码的字符串
     * 
     * @param s
     * @return
     * @throws UnsupportedEncodingException
     */
    public static String toBase64String(String s)
            throws UnsupportedEncodingException {
        return toBase64String(s, DEFAULT_ENCODING);
    }

    /**
     * Base64编码,获取Base64编码的字符串
     * 
     * @param s
     * @param encoding
     *            : 编码类型
     * @return
     * @throws UnsupportedEncodingException
     */
    private static String toBase64String(String s, String encoding)
            throws UnsupportedEncodingException {
        return Base64.encodeBase64String(s.getBytes(encoding));
    }

    /**
     * Base64解码
     * 
     * @param s
     * @param encodingType
     *            : 编码类型
     * @return
     * @throws UnsupportedEncodingException
     */
    public static String formBase64String(String s, String encodingType)
            throws UnsupportedEncodingException {
        byte[] bytes = Base64.decodeBase64(s);
        return new String(bytes, encodingType);
    }

    /**
     * Base64解码
     * 
     * @param s
     * @return
     * @throws UnsupportedEncodingException
     */
    public static String formBase64String(String s)
            throws UnsupportedEncodingException {
        return formBase64String(s, DEFAULT_ENCODING);
    }

    /**
     * 字符串加密
     * 
     * @param value
     * @param key
     * @return
     * @throws UnsupportedEncodingException
     */
    public static String encrypt(String value, String key)
            throws UnsupportedEncodingException {
        // The shared key applies only when the caller passes null; a caller-supplied blank key
        // also leaves the value untouched.
        if (key == null) {
            key = EncryptUtils.encryptKey;
        }
        if (StringUtils.isNotBlank(value) && StringUtils.isNotBlank(key)) {
            int count = 0;
            do {
                value = toBase64String(value);
                key = toBase64String(key);
                // Example round: if the Base64 key has length 8, then remainder is 8 and the
                // character inserted is key[7]. A value "abc" becomes "YWJj" (length 4), which is
                // too short for the insert at 8, so it only gains key[7] at index 1.
                int remainder = key.length() % ENCRYPT_DIVISOR;
                if (remainder < ENCRYPT_MUST_INSERT_INDEX) {
                    remainder = ENCRYPT_DIVISOR;
                }
                // The insert at remainder comes first; the later insert at index 1 then moves this
                // character to remainder + 1, which decrypt relies on when it deletes at index 1
                // before deleting at remainder.
                if (value.length() > remainder) {
                    value = insert(value, remainder,
                            key.substring(remainder - 1, remainder));
                }
                if (value.length() > ENCRYPT_MUST_INSERT_INDEX) {
                    value = insert(value, ENCRYPT_MUST_INSERT_INDEX,
                            key.substring(remainder - 1, remainder));
                }
                count++;
            } while (count < ENCRYPT_COUNT);

        }
        return value;
    }

    /**
     * 字符串加密
     * 
     * @param value
     * @return
     * @throws UnsupportedEncodingException
     */
    public static String encrypt(String value) throws UnsupportedEncodingException {
        return encrypt(value, null);
    }

    /**
     * 字典集合加密
     * @param data:key-value结构的字典
     * @param encryptKey:加密的密钥
     * @param dictionaryType:加密使用的字典项
     * @return
     * @throws UnsupportedEncodingException
     */
    public static Map<String, String> encrypt(Map<String, String> data,
            String encryptKey, Integer dictionaryType)
            throws UnsupportedEncodingException {
        // Both keys and values are encrypted, so lookups in the result need encrypted keys; null
        // values stay null because encrypt returns blank input unchanged.
        Map<String, String> result = new HashMap<String, String>();
        if (data != null && data.keySet().size() > 0) {
            for (String key : data.keySet()) {
                result.put(encrypt(key, encryptKey), encrypt(data.get(key),encryptKey));
            }
        }
        return result;
    }

    /**
     * 字典集合加密
     * @param data:key-value结构的字典
     * @param dictionaryType:加密使用的字典项
     * @return
     * @throws UnsupportedEncodingException
     */
    public static Map<String, String> encrypt(Map<String, String> data,Integer dictionaryType)
            throws UnsupportedEncodingException {
        return encrypt(data, null, 0);
    }

    /**
     * 可继承字典集合加密
     * 
     * @param data
     *            key-value结构的对象字典,key只支持String类型.
     * @param encryptKey
     *            加密的密钥
     * @return
     * @throws UnsupportedEncodingException
     */
    public static Map<String, Object> encrypt(Map<String, Object> data,
            String encryptKey) throws UnsupportedEncodingException {
        Map<String, String> _data = new HashMap<String, String>();
        if (data != null && data.keySet().size() > 0) {
            for (String key : data.keySet()) {
                // Only values that are exactly String are kept as they are; any other non-null
                // value is first turned into fastjson JSON text, so callers get strings back even
                // for object values.
                if (data.get(key) == null || data.get(key).getClass() == String.class) {
                    _data.put(key, (String) data.get(key));
                } else {
                    _data.put(key, JSONObject.toJSONString(data.get(key)));
                }
            }
        }
        _data = encrypt(_data, encryptKey, 0);
        // The result holds only String values, though its declared type says Object.
        data = new HashMap<String, Object>();
        if (_data != null && _data.keySet().size() > 0) {
            for (String key : _data.keySet()) {
                data.put(key, _data.get(key));
            }
        }
        return data;
    }

    /**
     * 可继承字典集合加密
     * 
     * @param data
     * @return
     * @throws UnsupportedEncodingException
     */
    public static Map<String, Object> encrypt(Map<String, Object> data)
            throws UnsupportedEncodingException {
        return encrypt(data, null);
    }

    /**
     * 字符串解密
     * 
     * @param value
     * @param key
     * @return
     */
    public static String decrypt(String value, String key) {
        if (key == null) {
            key = EncryptUtils.encryptKey;
        }
        if (StringUtils.isNotBlank(value) && StringUtils.isNotBlank(key)) {
            try {
                int count = 0;
                // The key is encoded for all rounds up front, so the first decrypt round uses the
                // key as encrypt's last round had it; each round then decodes the key by one step.
                do {
                    key = toBase64String(key);
                    count++;
                } while (count < ENCRYPT_COUNT);

                count = 0;
                do {
                    int remainder = key.length() % ENCRYPT_DIVISOR;
                    if (remainder < ENCRYPT_MUST_INSERT_INDEX) {
                        remainder = ENCRYPT_DIVISOR;
                    }
                    // Removes the index-1 character first and the one at remainder second, the
                    // reverse of encrypt's insert order. For example, "YcWJj" loses its 'c' and
                    // Base64-decodes back to "abc".
                    if (value.length() > ENCRYPT_MUST_INSERT_INDEX) {
                        value = delete(value, ENCRYPT_MUST_INSERT_INDEX,
                                ENCRYPT_MUST_INSERT_INDEX);
                    }
                    if (value.length() > remainder) {
                        value = delete(value, remainder,
                                ENCRYPT_MUST_INSERT_INDEX);
                    }
                    value = formBase64String(value);
                    key = formBase64String(key);

                    count++;
                } while (count < ENCRYPT_COUNT);
            } catch (Exception e) {
                // Any failure, such as invalid Base64 bytes for UTF-8 or too few characters, gives
                // a null result rather than an exception.
                value = null;
            }
        }
        return value;
    }

    /**
     * 字符串解密
     * 
     * @param value
     * @return
     */
    public static String decrypt(String value) {
        return decrypt(value, null);
    }

    /**
     * 字典集合解密
     * 
     * @param data
     *            字典集合
     * @param encryptKey
     *            解密的密钥
     * @return
     */
    public static Map<String, String> decrypt(Map<String, String> data,
            String encryptKey) {
        Map<String, String> result = new HashMap<String, String>();
        if (data != null && data.keySet().size() > 0) {
            for (String key : data.keySet()) {
                // Keys and values are decrypted independently; a key that fails to decrypt becomes
                // null in the result.
                result.put(decrypt(key, encryptKey), decrypt(data.get(key),encryptKey));
            }
        }
        return result;
    }

    /**
     * 字典集合解密
     * 
     * @param data
     *            字典集合
     * @return
     */
    public static Map<String, String> decrypt(Map<String, String> data) {
        return decrypt(data, null);
    }

    /**
     * MD5加密.
     * @param str
     * @return
     */
    public static String md5Encrypt(String str) {
        // Null or empty input is rejected up front.
        if (str == null || str.length() == 0) {
            throw new IllegalArgumentException(
                    "String to encript cannot be null or zero length");
        }
        StringBuffer hexString = new StringBuffer();
        try{
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(str.getBytes(StandardCharsets.UTF_8));
            byte[] hash = md.digest();
            for (int i = 0; i < hash.length; i++) {
                // Bytes below 0x10 get a leading zero so that every byte adds two hex digits,
                // giving 32 characters for the 16-byte digest; for example, 0x0a is written as
                // "0a".
                if ((0xff & hash[i]) < 0x10) {
                    hexString.append("0"
                            + Integer.toHexString(0xFF & hash[i]));
                } else {
                    hexString.append(Integer.toHexString(0xFF & hash[i]));
                }
            }
        }catch(NoSuchAlgorithmException e){
            // If MD5 is unavailable, the stack trace is printed and an empty string is returned.
            e.printStackTrace();
        }
        return hexString.toString();
    }
}
