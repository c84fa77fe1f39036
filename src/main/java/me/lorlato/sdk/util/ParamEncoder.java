package me.lorlato.sdk.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * RFC 3986 percent-encoding of UTF-8 text: only letters, digits and "-._~" stay as they are.
 */
public final class ParamEncoder {

    public static String encode(String value) {
        try {
            // URLEncoder does form encoding: a space becomes "+", "*" is kept and "~" is encoded.
            // The replaces turn this into RFC 3986, so "a b*~" becomes "a%20b%2A~". A literal "+"
            // is already "%2B", so it is not hit.
            return URLEncoder.encode(value, "UTF-8")
                    .replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported by Java, so this is not reached.
            throw new IllegalStateException(e);
        }
    }
}
