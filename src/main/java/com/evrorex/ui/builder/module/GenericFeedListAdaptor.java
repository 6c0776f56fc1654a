/*
 * Adapts a FeedInfo's stories to CategorizedAdapter with categories switched off, so every
 * position is a story index. filteredStories is the only list that counts and lookups read. It
 * starts as a copy of all stories; filter replaces it and calls notifyDataSetChanged to redraw.
 * TemplateBuilder builds each row from the module's template, as a grid cell or a list row. Each
 * row gets a GenericFeedListListener holding this adapter and the row's position in the filtered
 * list.
 */
package com.evrorex.ui.builder.module;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.SLTemplateModel;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.util.CompactMap;
import com.evrorex.ui.builder.ads.AdEventListener;
import com.evrorex.ui.builder.template.TemplateBuilder;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helper.AdHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows (or grid cells) of a feed: each story drawn by the module's template; a tap opens the
 * story through GenericFeedListListener unless the template disables the detail. filter narrows
 * the rows to the stories whose search field holds a text.
 */
public class GenericFeedListAdaptor extends CategorizedAdapter {

	private BaseActivity baseActivity;
	private Modules modules;
	private FeedInfo feedInfo;
	private boolean isGrid;
	private View parent;
	private SLNavigationLocation navLocation;

	protected List<FeedStoryModel> filteredStories;
	protected int listSize;

	public GenericFeedListAdaptor(BaseActivity baseActivity, Modules modules, FeedInfo feedInfo, boolean isGrid, View parent, SLNavigationLocation navLocation) {
		this.baseActivity = baseActivity;
		this.modules = modules;
		// A null feedInfo is replaced by a new FeedInfo, so later calls never dereference a null
		// feedInfo.
		this.feedInfo = (feedInfo == null) ? new FeedInfo() : feedInfo;
		this.isGrid = isGrid;
		this.parent = parent;
		this.navLocation = navLocation;
		// The stories are copied into a new ArrayList, not shared, so filter can replace this list
		// without touching the feed's own story list.
		this.filteredStories = new ArrayList<FeedStoryModel>(this.feedInfo.getStories());
		this.listSize = this.filteredStories.size();
	}

	@Override
	public int getCount() {
		return this.filteredStories.size();
	}

	@Override
	public Modules getItem(int position) {
		// Every position returns the module, not a story. getFeedStory gives the story at a
		// position.
		return this.modules;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * The story shown at position, null outside the rows.
	 */
	public FeedStoryModel getFeedStory(int position) {
		if (position < 0 || position >= this.filteredStories.size()) {
			return null;
		}
		return this.filteredStories.get(position);
	}

	/**
	 * Shows only the stories whose search field searchFieldNumber (1-5; the title when that field
	 * is empty) contains text, ignoring case; a blank text shows all stories again.
	 */
	public void filter(int searchFieldNumber, String text) {
		// Each call builds a new list, so filtering always starts from all stories and never from
		// the previous result.
		this.filteredStories = new ArrayList<FeedStoryModel>();
		if (text == null || text.trim().length() == 0) {
			this.isSearching = false;
			this.filteredStories.addAll(this.feedInfo.getStories());
		} else {
			this.isSearching = true;
			// Example: the text " Rome " becomes "rome" and matches fields "Rome Open" and "Piazza
			// di ROME". A story with an empty search field is matched on its title instead, and a
			// story with neither is skipped.
			String query = text.trim().toLowerCase();
			for (FeedStoryModel story : this.feedInfo.getStories()) {
				String field = story.getSearchField(searchFieldNumber);
				if (field == null || field.length() == 0) {
					field = story.getTitle();
				}
				if (field != null && field.toLowerCase().contains(query)) {
					this.filteredStories.add(story);
				}
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public View getListItemView(View convertView, int itemPosition, int catPosition) {
		FeedStoryModel story = getFeedStory(itemPosition);
		if (story == null) {
			// An empty LinearLayout takes the place of positions outside the filtered list and of
			// rows whose template fails to build, so the list never receives a null view.
			return new LinearLayout(this.baseActivity);
		}
		SLTemplateModel templateModel = Session.getInstance().getConfig().getTemplates().get(this.modules.getTemplateId());
		View row;
		try {
			if (this.isGrid) {
				// For grid cells only a ViewGroup convertView is reused. The list path casts
				// directly: null passes the cast, and a view that is not a ViewGroup throws
				// ClassCastException, which the catch below turns into an empty layout.
				row = TemplateBuilder.getInstance().buildCustomCell(convertView instanceof ViewGroup ? (ViewGroup) convertView : null, this.baseActivity, templateModel, story);
			} else {
				row = TemplateBuilder.getInstance().buildCustomRow((ViewGroup) convertView, this.baseActivity, templateModel, story, this.modules, this.parent);
			}
		} catch (Exception e) {
			return new LinearLayout(this.baseActivity);
		}
		// A missing template still gets a click listener. Only a template whose disableDetail is
		// TRUE leaves the row without one. Clickable rows have sound effects turned off.
		if (templateModel == null || !Boolean.TRUE.equals(templateModel.getOptions().getDisableDetail())) {
			row.setSoundEffectsEnabled(false);
			row.setOnClickListener(new GenericFeedListListener(this.baseActivity, this.modules, this, itemPosition));
		}
		return row;
	}

	@Override
	public View getCategoryView(View convertView, int catPosition) {
		return new LinearLayout(this.baseActivity);
	}

	@Override
	public boolean isCategoriesEnabled() {
		return false;
	}

	@Override
	public int itemsInSection(int sectionIndex) {
		// With categories disabled, the single section holds all filtered stories.
		return getCount();
	}

	/**
	 * A row holding the module's in-list ad zone (AdHelper.NAVBOX), empty when there is none.
	 */
	public View getAdView() {
		LinearLayout container = new LinearLayout(this.baseActivity);
		// With no NAVBOX zone the returned layout stays empty. Otherwise AdHelper builds the zone
		// into it, and every ad event is ignored here.
		if (AdHelper.getInstance().findAdZoneByKey(AdHelper.NAVBOX) != null) {
			AdHelper.getInstance().build(this.baseActivity, AdHelper.getInstance().findAdZoneByKey(AdHelper.NAVBOX), container, new AdEventListener() {
				public void onLoad(BaseActivity baseActivity, CompactMap<String, String> extras, boolean closeButtonShown) {
				}

				public void onFailure(BaseActivity baseActivity, CompactMap<String, String> extras) {
				}

				public void onClose(BaseActivity baseActivity, CompactMap<String, String> extras) {
				}

				public void onAction(BaseActivity baseActivity, CompactMap<String, String> extras) {
				}
			});
		}
		return container;
	}

	public SLNavigationLocation getNavLocation() {
		return navLocation;
	}

	public BaseActivity getBaseActivity() {
		return baseActivity;
	}

	public Modules getModules() {
		return modules;
	}

	public View getParent() {
		return parent;
	}
}
