/*
 * Signs a request in place. It first builds the oauth parameters and any provider parameters, such
 * as a cookie store's cookies. These are merged with the decoded query pairs and any form body
 * into one parameter set. From that set it forms the base string, hashes it with HMAC-SHA1, and
 * writes the header parameters plus the signature into Authorization. The provider is read on
 * every sign call, so its parameters are those present at the moment of signing; without a
 * provider, only the oauth parameters are sent.
 */
package me.lorlato.sdk.signing;

import android.util.Base64;

import java.net.URI;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.List;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import me.lorlato.sdk.auth.RequestAuthenticator;
import me.lorlato.sdk.params.ParamProvider;
import me.lorlato.sdk.params.QueryParams;
import me.lorlato.sdk.util.ParamEncoder;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * OAuth 1.0 HMAC-SHA1 signing (RFC 5849) with the app key as consumer key and the app secret as
 * consumer secret, over the query, the form body, the oauth parameters and the provider's
 * parameters. The signature goes with the oauth and provider parameters into the Authorization
 * header.
 */
public final class HmacSigner implements RequestAuthenticator {

    private static final SecureRandom random = new SecureRandom();

    private final String consumerKey;
    private final String consumerSecret;
    private ParamProvider paramProvider;

    public HmacSigner(String consumerKey, String consumerSecret) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
    }

    public final void setParamProvider(ParamProvider paramProvider) {
        this.paramProvider = paramProvider;
    }

    @Override
    public final void sign(HttpRequestBase request) throws Exception {
        QueryParams header = new QueryParams();
        header.addValue("oauth_consumer_key", consumerKey, true);
        // A random 64-bit nonce in hex, so two requests in the same second still differ.
        header.addValue("oauth_nonce", Long.toHexString(random.nextLong()), true);
        header.addValue("oauth_signature_method", "HMAC-SHA1", true);
        // Whole seconds since the epoch; for example, 1234567 ms gives 1234.
        header.addValue("oauth_timestamp", Long.toString(System.currentTimeMillis() / 1000L), true);
        header.addValue("oauth_version", "1.0", true);
        // Provider parameters join the header set, so they are both signed and sent in
        // Authorization.
        if (paramProvider != null) {
            header.loadEntries(paramProvider.getSignedParams(), true);
        }

        URI uri = request.getURI();
        // URLEncodedUtils returns decoded pairs. A body adds pairs only when it is form-encoded,
        // since that is the only content type the entity parser reads.
        List<NameValuePair> pairs = URLEncodedUtils.parse(uri, "UTF-8");
        if (request instanceof HttpEntityEnclosingRequest
                && ((HttpEntityEnclosingRequest) request).getEntity() != null) {
            pairs.addAll(URLEncodedUtils.parse(((HttpEntityEnclosingRequest) request).getEntity()));
        }
        // The header's values are copied, not shared, so the form's never reach the header.
        QueryParams signed = new QueryParams();
        for (String key : header.keySet()) {
            for (Object value : (Set<?>) header.get(key)) {
                signed.addValue(key, (String) value, false);
            }
        }
        for (NameValuePair pair : pairs) {
            signed.addValue(pair.getName(), pair.getValue(), true);
        }

        StringBuilder normalized = new StringBuilder();
        // Each key contributes all of its values as key=value pairs; for example, two values a and
        // b under "first name" give first%20name=a&first%20name=b.
        for (String key : signed.keySet()) {
            if (normalized.length() > 0) {
                normalized.append('&');
            }
            normalized.append(signed.buildQuery(URLDecoder.decode(key, "UTF-8")));
        }
        int port = uri.getPort();
        boolean defaultPort = port == -1 || ("http".equalsIgnoreCase(uri.getScheme()) && port == 80)
                || ("https".equalsIgnoreCase(uri.getScheme()) && port == 443);
        String baseUrl = uri.getScheme().toLowerCase() + "://" + uri.getHost().toLowerCase()
                + (defaultPort ? "" : ":" + port) + uri.getRawPath();
        // The base string is METHOD&encoded URL&encoded parameter string, so the already-encoded
        // pairs are encoded a second time.
        String baseString = request.getMethod().toUpperCase() + "&" + ParamEncoder.encode(baseUrl)
                + "&" + ParamEncoder.encode(normalized.toString());

        Mac mac = Mac.getInstance("HmacSHA1");
        // The key is the encoded secret followed by "&" with nothing after it, because there is no
        // token secret.
        mac.init(new SecretKeySpec((ParamEncoder.encode(consumerSecret) + "&").getBytes("UTF-8"),
                "HmacSHA1"));
        // NO_WRAP keeps the signature on one line, as a header value needs.
        String signature = Base64.encodeToString(mac.doFinal(baseString.getBytes("UTF-8")),
                Base64.NO_WRAP);
        // Added only after hashing, so the signature is never part of the data it signs.
        header.addValue("oauth_signature", signature, true);

        StringBuilder authorization = new StringBuilder("OAuth ");
        for (String key : header.keySet()) {
            // 6 is the length of "OAuth ", so a comma goes before every pair except the first.
            if (authorization.length() > 6) {
                authorization.append(", ");
            }
            authorization.append(header.toQuotedPair(key));
        }
        request.setHeader("Authorization", authorization.toString());
    }
}
