/*
 * Relays the outcome of a session client call to an optional KPRequestListener: success finishes
 * with the manager and no error, and failure passes the HTTP code and the body's message.
 */
package me.lorlato.api;

import org.json.JSONObject;

import me.lorlato.sdk.api.SessionClient;

final class NullSafeRequestCallback extends SessionClient.Callback {

    private KPManager manager;
    private KPManager.KPRequestListener listener;

    NullSafeRequestCallback(KPManager manager, KPManager.KPRequestListener listener) {
        this.manager = manager;
        this.listener = listener;
    }

    @Override
    public final void onSuccess(JSONObject json) {
        // A null listener makes both outcomes silent no-ops.
        if (listener != null) {
            listener.onFinished(manager, null);
        }
    }

    @Override
    public final void onError(SessionClient.Response<JSONObject> response) {
        if (listener != null) {
            listener.onError(response.getCode(), response.getBody().optString("message"));
        }
    }

}
