package me.lorlato.sdk.params;

/**
 * Gives the extra parameters that are signed, and sent in the Authorization header, with each
 * request.
 */
public interface ParamProvider {

    /** The parameters unencoded, each key with its values. */
    QueryParams getSignedParams();
}
