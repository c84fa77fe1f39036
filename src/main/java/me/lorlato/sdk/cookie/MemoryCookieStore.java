package me.lorlato.sdk.cookie;

import me.lorlato.sdk.params.QueryParams;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;

/**
 * Keeps cookies in memory for as long as the client lives.
 */
public final class MemoryCookieStore extends BasicCookieStore implements KPCookieStore {

    @Override
    public final QueryParams getSignedParams() {
        QueryParams params = new QueryParams();
        // Each stored cookie becomes one signed parameter, name to value.
        for (Cookie cookie : getCookies()) {
            params.add(cookie.getName(), cookie.getValue());
        }
        return params;
    }
}
