/*
 * Holds the map's booths and their colours. findExhibitorAt tests each booth's outline, so
 * calculatePath must have run on every booth for hit tests to find anything.
 */
package com.evrorex.custommap.map;

import android.graphics.Color;
import android.graphics.Point;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The booths of one map with their colours. The colour arrays hold nine entries: booth types 1 to
 * 6, then featured, bookmarked and visited; normalColor1 fills the booth, normalColor2 is its
 * second shade.
 */
public class ExhibitionConfig {

	private ArrayList<Exhibitor> exhibitors;
	private float scale;
	private Point offset;
	private int[] normalColor1 = white();
	private int[] normalColor2 = white();
	private int textColor = Color.BLACK;
	private int boxColor = Color.BLACK;

	public ExhibitionConfig(ArrayList<Exhibitor> exhibitors, float scale, Point offset) {
		// A null list becomes empty, so findExhibitorAt simply returns null.
		this.exhibitors = exhibitors == null ? new ArrayList<Exhibitor>() : exhibitors;
		this.scale = scale;
		this.offset = offset;
	}

	private static int[] white() {
		// Each call builds a new nine-entry array, so the two colour fields never share one.
		int[] c = new int[9];
		Arrays.fill(c, Color.WHITE);
		return c;
	}

	public ArrayList<Exhibitor> getExhibitors() {
		return exhibitors;
	}

	/**
	 * The booth whose outline holds the point (map units); the last drawn wins where booths overlap.
	 */
	public Exhibitor findExhibitorAt(float x, float y) {
		Exhibitor found = null;
		for (Exhibitor e : exhibitors) {
			if (e.contains(x, y)) {
				found = e;
			}
		}
		// Null when no booth contains the point, including when the list is empty.
		return found;
	}

	public int[] getNormalColor1() {
		return normalColor1;
	}

	public void setNormalColor1(int[] normalColor1) {
		// The caller's array is stored as given, so later changes to it show through here.
		this.normalColor1 = normalColor1;
	}

	public void setNormalColor2(int[] normalColor2) {
		this.normalColor2 = normalColor2;
	}

	public int getTextColor() {
		return textColor;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	public int getBoxColor() {
		return boxColor;
	}

	public void setBoxColor(int boxColor) {
		this.boxColor = boxColor;
	}
}
