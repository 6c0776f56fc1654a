/*
 * Reads typed map settings from a module's generic dictionary, where each is stored as a String,
 * falling back to a caller default when absent or unparseable.
 */
package com.evrorex.custommap.map;

import android.graphics.Color;

import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.util.ConvertHelper;

public class MapUtil {

	public static float getFloat(Modules m, String k, float d) {
		return ConvertHelper.stringToFloat((String)m.getGenericDictionary().get(k), d);
	}
	
	public static int getInt(Modules m, String k, int d) {
		return ConvertHelper.stringToInt((String)m.getGenericDictionary().get(k), d);
	}
	
	public static String getString(Modules m, String k) {
		// An absent key gives an empty string rather than null; a non-String value throws
		// ClassCastException.
		String s = (String)m.getGenericDictionary().get(k);
		return s == null ? "" : s.trim();
	}
	
	public static int getColor(Modules m, String k) {
		return parseColor((String)m.getGenericDictionary().get(k), Color.WHITE);
	}
	
	/**
	 * Null, malformed or unknown colour strings return dc; getColor passes white.
	 */
	public static int parseColor(String color, int dc) {
		int c = dc;
		try {
			c = Color.parseColor(color);
		} catch(Exception e) { }
		return c;
	}
	
	
	public static float convertFloat(String f, float d) {
		float v = d;
		try {
			if(!(f == null || f.trim().length() == 0)) {
				v = Float.parseFloat(f);
			}
		} catch(Exception e) { }
		return v;
	}
}
