/*
 * Relays a session client result to a KPRequestListener: success reports the manager as finished,
 * and failure hands over the response code and the message field of the error body.
 */
package me.lorlato.api;

import org.json.JSONObject;

import me.lorlato.sdk.api.SessionClient;

final class PlainRequestCallback extends SessionClient.Callback {

    private KPManager manager;
    private KPManager.KPRequestListener listener;

    PlainRequestCallback(KPManager manager, KPManager.KPRequestListener listener) {
        this.manager = manager;
        this.listener = listener;
    }

    @Override
    public final void onSuccess(JSONObject json) {
        listener.onFinished(manager, null);
    }

    @Override
    public final void onError(SessionClient.Response<JSONObject> response) {
        // A body without a message field yields an empty string.
        listener.onError(response.getCode(), response.getBody().optString("message"));
    }

}
