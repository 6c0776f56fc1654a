/*
 * A booth record of strings, flags and ints filled through setters, plus a derived outline.
 * calculatePath turns coords, or else the stored rectangle, into a Path for drawing, and into
 * points and bounds for hit tests. contains answers taps from those points, and TiledScrollView
 * uses the bounds' centre. Until calculatePath runs, points is empty and bounds is an empty
 * rectangle, so contains returns false everywhere.
 */
package com.evrorex.custommap.map;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One booth of the exhibition map, built from a feed story. Left, top, right and bottom are in
 * map units (raw LX/LY/RX/RY shifted by the offset and multiplied by the scale). The outline is
 * the polygon given by "coords" (numbers taken in x,y pairs, e.g. "10,10 90,10 90,40") or, when
 * that holds fewer than three points, the rectangle.
 */
public class Exhibitor {

	/**
	 * Matches signed integers, or decimals with digits on both sides of the point; any other
	 * characters only separate numbers.
	 */
	private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");

	private int index;
	private int id;
	private boolean visited;
	private boolean bookmarked;
	private boolean featured;
	private boolean selected;
	private String booth;
	private String company;
	private String lx;
	private String ly;
	private String rx;
	private String ry;
	private String coords;
	private String website;
	private String phone;
	private String address;
	private String city;
	private String state;
	private String zipCode;
	private int boothType = 1;
	private int left;
	private int top;
	private int right;
	private int bottom;
	private FeedStoryModel story;
	private Modules module;
	private Path path = new Path();
	private ArrayList<PointF> points = new ArrayList<PointF>();
	private RectF bounds = new RectF();

	/**
	 * Builds the outline in map units. Call after the rectangle has been set.
	 */
	public void calculatePath(float scale, float xOffset, float yOffset) {
		// Cleared first so a repeat call rebuilds the outline instead of appending to it.
		points.clear();
		if (coords != null) {
			Matcher m = NUMBER.matcher(coords);
			ArrayList<Float> values = new ArrayList<Float>();
			while (m.find()) {
				values.add(Float.parseFloat(m.group()));
			}
			// Numbers pair up in order, and an odd last number is dropped. E.g. "10,10 90,10
			// 90,40" with offsets 0 and scale 2 gives (20,20), (180,20) and (180,80).
			for (int i = 0; i + 1 < values.size(); i += 2) {
				points.add(new PointF((values.get(i) + xOffset) * scale, (values.get(i + 1) + yOffset) * scale));
			}
		}
		// Fewer than three points cannot enclose an area, so the rectangle is used instead.
		if (points.size() < 3) {
			points.clear();
		}

		// A new Path each time, so a Path fetched earlier keeps the old outline.
		path = new Path();
		if (points.isEmpty()) {
			// The rectangle ints are used as they are, without the scale and offsets that coords
			// receive.
			path.addRect(left, top, right, bottom, Path.Direction.CW);
			// min and max order the corners, so swapped left/right or top/bottom still give a
			// valid box.
			bounds.set(Math.min(left, right), Math.min(top, bottom), Math.max(left, right), Math.max(top, bottom));
		} else {
			PointF first = points.get(0);
			path.moveTo(first.x, first.y);
			// Bounds start as the first point and grow to cover each later one.
			bounds.set(first.x, first.y, first.x, first.y);
			for (int i = 1; i < points.size(); i++) {
				path.lineTo(points.get(i).x, points.get(i).y);
				bounds.union(points.get(i).x, points.get(i).y);
			}
			path.close();
		}
	}

	/**
	 * Whether the point (in map units) lies inside the outline.
	 */
	public boolean contains(float x, float y) {
		// Rectangle booths use bounds, which include the left and top edges but not the right and
		// bottom.
		if (points.isEmpty()) {
			return bounds.contains(x, y);
		}
		boolean inside = false;
		// Even-odd ray test: each edge that crosses the horizontal line through y to the right of
		// x flips the result. For the square (0,0), (10,0), (10,10), (0,10) and point (5,5), only
		// the edge at x = 10 qualifies, so the point is inside.
		for (int i = 0, j = points.size() - 1; i < points.size(); j = i++) {
			PointF a = points.get(i);
			PointF b = points.get(j);
			// The first test guarantees that a.y and b.y differ, so the division never divides by
			// zero.
			if ((a.y > y) != (b.y > y) && x < (b.x - a.x) * (y - a.y) / (b.y - a.y) + a.x) {
				inside = !inside;
			}
		}
		return inside;
	}

	public Path getPath() {
		return path;
	}

	public ArrayList<PointF> getPoints() {
		// Returns the live list, which calculatePath clears and refills.
		return points;
	}

	/**
	 * Bounds of the outline in map units.
	 */
	public RectF getBounds() {
		return bounds;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setId(int id) {
		this.id = id;
	}

	public boolean isVisited() {
		return visited;
	}

	public void setVisited(boolean visited) {
		this.visited = visited;
	}

	public boolean isBookmarked() {
		return bookmarked;
	}

	public void setBookmarked(boolean bookmarked) {
		this.bookmarked = bookmarked;
	}

	public boolean isFeatured() {
		return featured;
	}

	public void setFeatured(boolean featured) {
		this.featured = featured;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public String getBooth() {
		return booth;
	}

	public void setBooth(String booth) {
		this.booth = booth;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getLx() {
		return lx;
	}

	public void setLx(String lx) {
		this.lx = lx;
	}

	public String getLy() {
		return ly;
	}

	public void setLy(String ly) {
		this.ly = ly;
	}

	public String getRx() {
		return rx;
	}

	public void setRx(String rx) {
		this.rx = rx;
	}

	public String getRy() {
		return ry;
	}

	public void setRy(String ry) {
		this.ry = ry;
	}

	public void setCoords(String coords) {
		this.coords = coords;
	}

	public void setWebsite(String website) {
		this.website = website;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

	public int getBoothType() {
		return boothType;
	}

	public void setBoothType(int boothType) {
		this.boothType = boothType;
	}

	public int getLeft() {
		return left;
	}

	public void setLeft(int left) {
		this.left = left;
	}

	public int getTop() {
		return top;
	}

	public void setTop(int top) {
		this.top = top;
	}

	public int getRight() {
		return right;
	}

	public void setRight(int right) {
		this.right = right;
	}

	public int getBottom() {
		return bottom;
	}

	public void setBottom(int bottom) {
		this.bottom = bottom;
	}

	public FeedStoryModel getStory() {
		return story;
	}

	public void setStory(FeedStoryModel story) {
		this.story = story;
	}

	public Modules getModule() {
		return module;
	}

	public void setModule(Modules module) {
		this.module = module;
	}
}
