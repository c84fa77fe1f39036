package me.lorlato.sdk.api;

import android.graphics.drawable.Drawable;

/**
 * Travels as a request's tag and hands the loaded drawable on to the caller's callback.
 */
final class DrawableResponseHandler extends ImageLoader.DrawableCallback {

    private final ImageLoader.DrawableCallback callback;

    DrawableResponseHandler(ImageLoader loader, ImageLoader.DrawableCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onDrawableLoaded(Drawable drawable) {
        // The drawable is passed on as it came, null included.
        callback.onDrawableLoaded(drawable);
    }
}
