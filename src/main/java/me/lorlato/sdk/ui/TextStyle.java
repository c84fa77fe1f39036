/*
 * Holds a text size in dp, a typeface style, a color and an optional shadow, built either from
 * fixed values or from a layout JSON element, and copies them onto a TextView through applyStyle.
 */
package me.lorlato.sdk.ui;

import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public final class TextStyle
{
	public final static class Shadow
	{
		public Shadow(float radius, float dx, float dy, int color)
		{
			// setShadowLayer removes the shadow when the radius is 0, so 0 becomes a tiny radius
			// that still draws a sharp shadow.
			if (radius == 0) radius = 0.00001f;
			
			this.radius = radius;
			this.dx = dx;
			this.dy = dy;
			this.color = color;
		}
		
		public Shadow(JSONObject json) throws JSONException
		{
			// radius, dx and dy are required; a missing color object gives black.
			this(json.getLong("radius"),
				 json.getLong("dx"),
				 json.getLong("dy"),
				 parseColor(json.optJSONObject("color")));
		}
		
		
		public float radius;
		public float dx;
		public float dy;
		public int color;
	}
	
	
	/**
	 * Sizes are always applied in dp.
	 */
	private int unit = TypedValue.COMPLEX_UNIT_DIP;
	
	private int size;
	private int style;
	private int color;
	private Shadow shadow;
	
	
	public TextStyle(int size, int color, Shadow shadow)
	{
		this.size = size;
		// Styles built from fixed values are always bold.
		this.style = Typeface.BOLD;
		this.color = color;
		this.shadow = shadow;
	}
	
	public TextStyle(JSONObject json) throws JSONException
	{
		JSONObject textJson = json.getJSONObject("text");
		// text and its size are required. style is optional and case-insensitive, and an absent or
		// unknown value gives NORMAL.
		String styleString = textJson.optString("style").toLowerCase();
		
		size = textJson.getInt("size");
		
		if ("bold".equals(styleString))
		{
			style = Typeface.BOLD;
		}
		else if ("italic".equals(styleString))
		{
			style = Typeface.ITALIC;
		}
		else if ("bold_italic".equals(styleString))
		{
			style = Typeface.BOLD_ITALIC;
		}
		else
		{
			style = Typeface.NORMAL;
		}
		
		color = parseColor(textJson.optJSONObject("color"));
		// The optional shadow sits beside text in the element object, not inside it.
		JSONObject shadowJson = json.optJSONObject("shadow");
		
		shadow = shadowJson == null ? null : new Shadow(shadowJson);
	}
	
	
	public static int parseColor(JSONObject json) throws JSONException
	{
		// A null object means black. Otherwise all four channels a, r, g and b are required, e.g.
		// {a:255, r:37, g:37, b:37} gives opaque dark grey.
		return json == null ? Color.BLACK
							: Color.argb(json.getInt("a"),
										 json.getInt("r"),
										 json.getInt("g"),
										 json.getInt("b"));
	}
	
	public static void applyStyle(TextView textView, TextStyle style)
	{
		textView.setTextSize(style.unit, style.size);
		textView.setTextColor(style.color);
		textView.setTypeface(null, style.style);
		
		if (style.shadow != null)
		{
			textView.setShadowLayer(style.shadow.radius, style.shadow.dx, style.shadow.dy, style.shadow.color);
		}
	}
}
