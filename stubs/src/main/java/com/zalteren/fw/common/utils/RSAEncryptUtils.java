/*
 * Stand-in for the RSAEncryptUtils class of the maker's framework library, which is not
 * published. It encrypts and decrypts Base64 text with RSA (PKCS#1 padding) in blocks, with the
 * one fixed key pair held below; the SSO server stand-in encrypts with it.
 */
package com.zalteren.fw.common.utils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;

/**
 * Encrypts text to Base64 with RSA and PKCS#1 padding using the public half of one fixed key pair
 * built from PRIVATE_KEY, and decrypts with the private half. crypt works in chunks of KEY_BYTES
 * minus PADDING bytes when encrypting and KEY_BYTES when decrypting, so longer texts are handled
 * block by block.
 */
public class RSAEncryptUtils {
    private static final String           ALGORITHM   = "RSA/ECB/PKCS1Padding";
    private static final int              KEY_BYTES   = 128;
    private static final int              PADDING     = 11;
    private static final String           PRIVATE_KEY = "MIICdgIBADANBgkqhkiG9w0BAQEFAASCAmAwggJcAgKJLkPGNHqtq61UuFrcaUlqlPoGbu/lLj7DeaVlEXcFfBjBYyeE/xbNX1NlGLk5oBRpBgPAo4Jgv/ncYCmyIz9uyxSaCxLf1W0MsMDyq1DL+Ih6Ib65yO5VTz8sHWJ3n/A8HbRO+p2lRbfOGUP1YOP8fLv0gQf2cix+5MdJKbqSK8lC0RKtWvNSHFTZkXQcIg+jwziSFUBrzWHM5f1+xaZQ8SnA7tO6Dt9tTTGO0DiPtipoAXIWfCrMV4UVC3MLVAg/ZYkZTNV7YIxVJvQbdJPzwhXoNCpfMv53vOBNTDbpVdc1SWoq8wlGk0tM4XC/KV+cd7jduaTmPlJ4740PCjCrf05bG+Xf4VlSfLdPHWLCPWcoOjIU4nQUQuoiphna5ffT8WdU1f5CMa9/9px6bNz02lGq7avzrBOTlRXOoeIZ5TgyrRNMcIil9rmilE8t4cgOYHUGyMJj8g5uHTEPI2B23udg5sJGHnpEuCpb3FDyseUamt4sTqDhPaqVQ9RGft831tbmMZwYaEKrdArsYDnbogzSKsJLi5dhFJRLo08vPCxYbb3FZpAEcPouQL+O8+YYzx60nTI1soob3AZaq4Z6kx2ufT6ZoKP0SylhACnfbKMFqGZqNsXOsRVeD4uwpkb66S71KEIkkVsqXbSThqq8v+rSbOMbrWiL8pMYVHRk8hIoynYb8zNZyXUbBGfziw5stypQGqsvOPXRTyIsvYex+AtQiLob5pvQHgG6xpzWISDeTFGFTAr1njsYXzhHB8Zpx3iBc6ZupqPnGjeMZyuf23a+62i+Qx3w5L==";
    private static final RSAPrivateCrtKey privateKey;
    private static final Key              publicKey;
    static {
        try {
            KeyFactory factory = KeyFactory.getInstance("RSA");
            privateKey = (RSAPrivateCrtKey) factory.generatePrivate(new PKCS8EncodedKeySpec(
                    Base64.decodeBase64(PRIVATE_KEY)));
            publicKey = factory.generatePublic(new RSAPublicKeySpec(privateKey.getModulus(),
                    privateKey.getPublicExponent()));
        } catch (GeneralSecurityException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public static String encrypt(String text) {
        byte[] data = crypt(Cipher.ENCRYPT_MODE, publicKey,
                text.getBytes(StandardCharsets.UTF_8), KEY_BYTES - PADDING);
        return Base64.encodeBase64String(data);
    }

    public static String decrypt(String text) {
        byte[] data = crypt(Cipher.DECRYPT_MODE, privateKey, Base64.decodeBase64(text), KEY_BYTES);
        return new String(data, StandardCharsets.UTF_8);
    }

    private static byte[] crypt(int mode, Key key, byte[] data, int blockSize) {
        try {
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(mode, key);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int offset = 0; offset < data.length; offset += blockSize) {
                out.write(cipher.doFinal(data, offset, Math.min(blockSize, data.length - offset)));
            }
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }
}
