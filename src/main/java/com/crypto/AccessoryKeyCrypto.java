/*
 * Encrypts an accessory's secrets: a camera's accessory_key is encrypt("devID:pwd"), and a
 * scanned accessory code is its din id encrypted the same way (see DinIdCodec).
 */
package com.crypto;

import dradazo.itaffy.me.dradazo.util.CipherUtil;

public class AccessoryKeyCrypto {
    // Placeholder: the product's key is not in the repository.
    private static final String KEY = "ACCESSORY_KEY_PLACEHOLDER";

    public static String encrypt(String text) {
        return CipherUtil.encrypt(text, KEY);
    }

    // Null when the text was not made by encrypt.
    public static String decrypt(String text) {
        return CipherUtil.decrypt(text, KEY);
    }
}
