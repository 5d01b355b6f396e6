/*
 * Implements Encrypter as plain Base64 encoding and decoding, through one shared stateless
 * INSTANCE.
 */
package com.alibaba.cloud.analyticdb.tool.encrypt;

import java.util.Base64;

public class Base64Encrypter implements Encrypter {

    public static final Encrypter INSTANCE = new Base64Encrypter();

    @Override
    public String encrypt(String text) {
        return new String(Base64.getEncoder().encode(text.getBytes()));
    }

    @Override
    public String decrypt(String text) {
        // Input that is not valid Base64 makes the decoder throw IllegalArgumentException.
        return new String(Base64.getDecoder().decode(text.getBytes()));
    }
}
