package me.lorlato.sdk.auth;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * Signs a request that is built and about to be sent.
 */
public interface RequestAuthenticator {

    /**
     * Works on the request in place, so call it once the URI and body are final.
     */
    void sign(HttpRequestBase request) throws Exception;
}
