package me.lorlato.sdk.cookie;

import me.lorlato.sdk.params.ParamProvider;

import org.apache.http.client.CookieStore;

/**
 * The HTTP client's cookie store, whose cookies are also signed with each request.
 */
public interface KPCookieStore extends CookieStore, ParamProvider {
}
