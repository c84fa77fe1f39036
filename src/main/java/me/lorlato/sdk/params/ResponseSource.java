/*
 * Declares the header, content-type, encoding, body and stream accessors that a response provider
 * implements.
 */
package me.lorlato.sdk.params;

import java.io.InputStream;

public interface ResponseSource {

    void setHeader(String name, String value);

    String getHeader(String name);

    String getContentType();
    String getEncoding();

    InputStream openStream();

    String getBody();

}
