/*
 * Supplies list rows for bookmarked stories, with categories turned off so every row is a plain
 * item. Each row picks a template in order: the story's own template from BookmarkHelper, then a
 * template id stored in the story's data, then the module's template. The story is filled from
 * that template and passed to TemplateBuilder to build the row. Ad stories get the ad view, and
 * missing stories or negative positions get an empty LinearLayout. Built rows get a click listener
 * unless the template turns detail off.
 */
package com.evrorex.ui.builder.module;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.SLTemplateModel;
import com.evrorex.service.config.transfer.enums.SLModuleType;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.util.BookmarkHelper;
import com.evrorex.ui.builder.ads.AdStory;
import com.evrorex.ui.builder.template.TemplateBuilder;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.framework.Session;

import java.util.HashMap;
import java.util.Map;

public class BookmarkListAdapter extends GenericFeedListAdaptor {

    public BookmarkListAdapter(BaseActivity activity, Modules module, FeedInfo feed,
            View parent) {
        super(activity, module, feed, false, parent, SLNavigationLocation.list);
        // Tells observers to refresh once the superclass constructor has set up the feed data.
        this.notifyDataSetChanged();
    }

    @Override
    public boolean isCategoriesEnabled() {
        // Returning false makes CategorizedAdapter.getView send every position straight to
        // getListItemView with category 0, so section headers are never asked for.
        return false;
    }

    @Override
    public int getCount() {
        // filteredStories and listSize are inherited and kept by the superclass, and the flag
        // picks which one sets the row count.
        return isSearching ? this.filteredStories.size() : listSize;
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public Modules getItem(int position) {
        Modules obj = super.getItem(position);

        return obj;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return super.getView(position, convertView, parent);
    }

    @Override
    public View getListItemView(View convertView, int itemPosition, int catPosition) {
        View layout = null;
        // A negative position returns an empty LinearLayout, so the list never receives null from
        // this branch.
        if (itemPosition >= 0) {
            FeedStoryModel story = getFeedStory(itemPosition);
            if (story == null) {
                layout = new LinearLayout(getBaseActivity());
            } else if (story instanceof AdStory) {
                layout = getAdView();
            } else {
                Map<String, Object> hm = story.getData();
                if (hm == null) {
                    hm = new HashMap<String, Object>();
                }
                // Joining with "" turns a missing content type into the text "null", so the equals
                // check below cannot throw.
                String contentType = (hm.get(BookmarkHelper.CONTENT_TYPE) + "");

                SLTemplateModel templateModel = BookmarkHelper.getStoryTemplate(story);

                try {
                    // A stored template id overrides the story template for search results or when none was found
                    if ((templateModel == null || contentType.equals(SLModuleType.feedsearch.toString()))
                            && hm.containsKey(BookmarkHelper.TEMPLATE_ID)) {
                        if (hm.get(BookmarkHelper.TEMPLATE_ID) != null) {
                            if ((hm.get(BookmarkHelper.TEMPLATE_ID) + "").trim().length() > 0) {
                                // Only non-blank ids reach parseInt. A non-numeric id throws, the
                                // empty catch swallows it, and templateModel keeps the value it
                                // had.
                                Integer templateId = Integer.parseInt(hm.get(BookmarkHelper.TEMPLATE_ID) + "");
                                templateModel = Session.getInstance().getConfig().getTemplates().get(templateId);
                            }
                        }
                    }

                } catch (Throwable e) {
                }

                // The module-level template is the last fallback and is used when neither the
                // story nor its stored id gave one.
                if (templateModel == null) {
                    templateModel = BookmarkHelper.getModuleTemplate(getModules());
                }

                // The story is filled from the chosen template before the row is built, so the row
                // shows the filled values.
                TemplateBuilder.getInstance().fillStory(story, templateModel);

                // If building or wiring the row throws, the catch swallows it and whatever layout
                // holds at that point is returned.
                try {
                    layout = TemplateBuilder.getInstance().buildCustomRow((ViewGroup) convertView, getBaseActivity(), templateModel,
                            story, getModules(), getParent());
                    // Rows are clickable unless the template's options set disableDetail to TRUE.
                    // A null setting counts as enabled.
                    if (templateModel == null || !Boolean.TRUE.equals(templateModel.getOptions().getDisableDetail())) {
                        layout.setSoundEffectsEnabled(false);
                        layout.setOnClickListener(new GenericFeedListListener(getBaseActivity(), getModules(), this, itemPosition));
                    }
                } catch (Throwable e) {
                }
            }
        } else {
            layout = new LinearLayout(getBaseActivity());
        }

        return layout;
    }
}
