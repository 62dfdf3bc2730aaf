package com.solvobex.nimbus.shared;

import android.util.Base64;

/***
 * Decodes base64 text that was XOR-ed with a repeating key.
 */
public class XorDecoder {

    private static byte[] base64Decode(String str) {
        return Base64.decode(str , Base64.DEFAULT);
    }

    /**
     * Decodes the base64 input and XORs it with the password bytes, reusing the key as needed; an
     * empty password makes the modulo divide by zero.
     */
    public static String decodeXor(String cipher, String password) {
        byte[] secret = base64Decode(cipher);
        byte[] pass = password.getBytes();
        byte[] key = xorBytes(secret, pass);
        return new String(key);
    }

    private static byte[] xorBytes(byte[] first, byte[] second) {
        byte[] result = new byte[first.length];
        for (int i = 0; i < first.length; i++) {
            result[i] = (byte) (first[i] ^ second[i % second.length]); // if the second array is shorter, this prevents an array out of bounds by wrapping through the shorter array repeatedly
        }
        return result;
    }

}
