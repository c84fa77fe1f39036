/*
 * Plain data for one reward on display: its text, an image fixed at construction, and a position
 * that the dismiss handler switches to FULLSCREEN after a click.
 */
package me.lorlato.api;

import android.graphics.drawable.Drawable;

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

    /**
     * The constructor does not set this, so it stays 0 until setId is called.
     */
    private int id;

    public final int getId() {
        return id;
    }

    public final void setId(int id) {
        this.id = id;
    }
}
