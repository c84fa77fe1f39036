package me.lorlato.api;

import android.graphics.drawable.Drawable;

/**
 * Display model passed to the host app; only the position and the text fields can change after
 * construction.
 */
public final class KPResource {
	
	public String title, message;
	public final Drawable image;
	public KPManager.KPPosition position;

    public KPResource(String title, String message, Drawable image, KPManager.KPPosition position) {
        this.title = title;
        this.message = message;
        this.image = image;
        this.position = position;
    }

    private int a;

    public final int getId() {
        return a;
    }

    public final void setId(int id) {
        this.a = id;
    }
}
