/*
 * Plain bean for one slider section with its heading, index letter, item limit and module list.
 */
package com.evrorex.service.util.feedslider;

import java.util.ArrayList;
import java.util.List;

/**
 * One section of a feed slider: heading, A-Z index letter, the most stories it shows and its
 * modules.
 */
public class FeedSliderModuleGroup {

	private String heading;
	private String jumpIndex;
	private int maxItems;
	/**
	 * Created up front, with no setter, so it is never null; callers add modules through the list
	 * that getModules returns.
	 */
	private List<FeedSliderModule> modules = new ArrayList<FeedSliderModule>();

	public String getHeading() {
		return heading;
	}

	public void setHeading(String heading) {
		this.heading = heading;
	}

	public String getJumpIndex() {
		return jumpIndex;
	}

	public void setJumpIndex(String jumpIndex) {
		this.jumpIndex = jumpIndex;
	}

	/**
	 * 0 means no limit.
	 */
	public int getMaxItems() {
		return maxItems;
	}

	public void setMaxItems(int maxItems) {
		this.maxItems = maxItems;
	}

	public List<FeedSliderModule> getModules() {
		return modules;
	}

	/**
	 * A group reads as its index letter, or as its heading when it has none.
	 */
	@Override
	public String toString() {
		// Because + binds tighter than ?:, the concatenation is the whole else branch. A group
		// with index "B" reads "B"; one with no index and heading "Books" reads "Books".
		return (jumpIndex != null) ? jumpIndex : "" + heading;
	}
}
