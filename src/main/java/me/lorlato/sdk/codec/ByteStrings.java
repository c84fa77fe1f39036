/*
 * Decodes bytes with the named charset, passing null through and turning an unknown charset into
 * IllegalStateException.
 */
package me.lorlato.sdk.codec;

import java.io.UnsupportedEncodingException;

public final class ByteStrings {

    public static String decode(byte[] from, String charsetName) {
        try {
            return from == null ? null : new String(from, charsetName);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(charsetName + ": " + e);
        }
    }

}
