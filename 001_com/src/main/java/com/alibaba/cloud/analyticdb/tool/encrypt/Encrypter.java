/*
 * Contract for a reversible string transform, pairing encrypt with a matching decrypt.
 */
package com.alibaba.cloud.analyticdb.tool.encrypt;

public interface Encrypter {

    String encrypt(String text);

    String decrypt(String text);
}
