/*
 * Builds a form POST as its parent does and then signs it with an HMAC signer made from the
 * consumer key and secret plus the given parameter provider.
 */
package me.lorlato.sdk.http;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;

import me.lorlato.sdk.auth.RequestAuthenticator;
import me.lorlato.sdk.params.ParamProvider;
import me.lorlato.sdk.signing.HmacSigner;

public final class SignedPostRequest extends PostRequest {

    private final RequestAuthenticator signer;

    public SignedPostRequest(HttpClient client, String url, String consumerKey, String consumerSecret,
                             ParamProvider paramProvider) {
        super(client, url);
        HmacSigner s = new HmacSigner(consumerKey, consumerSecret);
        s.setParamProvider(paramProvider);
        this.signer = s;
    }

    @Override
    protected final HttpRequestBase createRequest() {
        HttpRequestBase request = super.createRequest();
        try {
            // If signing throws, the exception is dropped and the request is sent as it stands.
            signer.sign(request);
        } catch (Exception e) {
        }
        return request;
    }
}
