package me.lorlato.sdk.util;

import android.util.Base64;

/**
 * Base64 in lines of at most 76 characters, each ended by CRLF.
 */
public final class Base64Encoder {

    public static byte[] encode(byte[] data) {
        // With CRLF, lines end in \r\n and keep their '=' padding.
        return Base64.encode(data, Base64.CRLF);
    }
}
