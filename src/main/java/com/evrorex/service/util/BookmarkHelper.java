/*
 * Keeps the user's saved stories as one JSON list in shared preferences under the "bookmarks" key.
 * Each add, remove or check reads the whole list, works on it in memory, and writes it back, so
 * there is no cached copy to keep in step. A bookmark is matched by feed id, story id and
 * BookmarkType, with the ids compared ignoring case. The story id comes from the story template's
 * identifier pattern, and the template comes from the story's content type or a module or bookmark
 * template id. A removal only flags entries as deleted, and saveBookmarks drops the flagged ones
 * on the next write. Bookmarks of type bookmark can be posted to a sync URL taken from the current
 * module, and a server answer can be merged back in their place.
 */
package com.evrorex.service.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.evrorex.service.config.transfer.Bookmark;
import com.evrorex.service.config.transfer.BookmarkInfo;
import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.SLFeedModel;
import com.evrorex.service.config.transfer.SLTemplateModel;
import com.evrorex.service.config.transfer.SyncBookmarkList;
import com.evrorex.service.config.transfer.enums.SLModuleType;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.RequestProcessor;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helper.ConfigHelper;
import com.evrorex.ui.helper.NotificationHelper;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;

public class BookmarkHelper {

    /**
     * Key looked up in the current module's generic dictionary; when it has no value,
     * syncBookmarks posts nothing.
     */
    private final static String SYNC_URL = "syncUrl".intern();
    public final static String CONTENT_TYPE = "contentType".intern();
    /**
     * Story data key that supplies the default story id when the template gives no identifier or
     * the story has no value under it.
     */
    public final static String STORY_ID = "id".intern();
    /**
     * Story data key holding a template id as text; getStoryTemplate reads it for feed search
     * stories and filterStories writes it on matched stories.
     */
    public final static String TEMPLATE_ID = "_template_id".intern();
    /**
     * Story data key whose non-null value replaces the module's cache id as the feed id in add,
     * remove and check.
     */
    public final static String FEED_ID = "feedId".intern();
    public final static String MODULE_ID = "moduleId".intern();
    /**
     * Serves both as the shared preferences key for the stored list and as the form parameter name
     * for the posted JSON in syncBookmarks.
     */
    public final static String BOOKMARKS = "bookmarks".intern();

    /**
     * Builds a story id from an optional template identifier pattern. For example, the identifier
     * "post-{{slug}}" splits into the prefix "post-" and the key "slug", so data {id=7,
     * slug="abc"} gives "post-abc", and data without slug gives "post-7". An identifier with no
     * "{{" is used whole as the key, with no prefix.
     */
    public static String getStoryId(SLTemplateModel template, Map<String, Object> hm) {
        String identifier = STORY_ID;
        String idPrefix = "";
        if (template != null && template.getOptions() != null &&
                template.getOptions().getIdentifier() != null) {
            identifier = template.getOptions().getIdentifier();
            int idx = identifier.indexOf("{{");
            // Only the text before the first "{{" becomes the prefix, and only one placeholder is
            // used as the key.
            if (idx != -1) {
                idPrefix = identifier.substring(0, idx);
                identifier = identifier.substring(idx).replace("{{", "").replace("}}", "").trim();
            }
        }
        String id;
        if (hm == null) {
            id = "";
        } else {
            id = "" + hm.get(STORY_ID);
        }

        // The value under the identifier key wins when the story has one; otherwise the value read
        // from "id" above is kept. A null map throws here and leaves the empty id.
        try {
            Object value = hm.get(identifier);
            if (value != null) {
                id = "" + value;
            }
        } catch (Exception ex) {
            // ignore it
        }
        return idPrefix + id;
    }

    /**
     * Nothing is written when a bookmark with the same feed id, story id and type already exists.
     * This duplicate check runs before the feed id is swapped for the configured feed's own id.
     */
    public static void addBookmark(Context baseActivity, FeedStoryModel story,
                                   Modules modules, BookmarkType type) {
        List<Bookmark> bookmarks = getBookmarks(baseActivity);
        String feedId = modules.getCacheId();
        Map<String, Object> hm = story.getData();
        if (hm.containsKey(FEED_ID) && hm.get(FEED_ID) != null) {
            feedId = "" + hm.get(FEED_ID);
        }

        // The feed lookup may miss. In that case the bookmark keeps the raw feed id, and its
        // content type stays empty unless the module is a feed search.
        SLFeedModel feed = (SLFeedModel) Session.getInstance().getConfig().getFeeds().get(feedId);
        SLTemplateModel templateModel = getStoryTemplate(story);
        // Falls back to the module's template only when the story's content type did not resolve a
        // template and the module id is positive.
        if (templateModel == null && modules.getTemplateId() > 0) {
            templateModel = (SLTemplateModel) Session.getInstance().getConfig().getTemplates().get(modules.getTemplateId());
        }
        String storyId = getStoryId(templateModel, hm);

        boolean found = false;
        for (Bookmark bookmark : bookmarks) {
            if (feedId.equalsIgnoreCase(bookmark.getFeedId()) &&
                    storyId.equalsIgnoreCase(bookmark.getStoryIdentifier()) &&
                    bookmark.getType().equals(type)) {
                found = true;
                break;
            }
        }

        if (!found) {
            String contentType = "";
            if (feed != null) {
                feedId = feed.getFeedId();
                contentType = feed.getContentTypeString();
            } else if (modules.getModuleType().equals(SLModuleType.feedsearch.toString())) {
                contentType = SLModuleType.feedsearch.toString();
            }
            Bookmark bookmark = new Bookmark();
            bookmark.setStoryIdentifier(storyId);
            bookmark.setFeedId(feedId);
            bookmark.setDate(Calendar.getInstance().getTime());
            bookmark.setDeleted(false);
            bookmark.setContentType(contentType);
            bookmark.setTemplateId(modules.getTemplateId());
            bookmark.setType(type);

            // The whole story is stored with the bookmark only for feed search modules; other
            // bookmarks keep just the ids.
            if (modules.getModuleType().equals(SLModuleType.feedsearch.toString())) {
                bookmark.setStory(story);
            }

            bookmarks.add(bookmark);
            saveBookmarks(baseActivity, bookmarks);
        }
    }


    /**
     * Flags every matching entry, not just the first, and then saves. The save runs even when
     * nothing matched, which rewrites the list without any earlier deleted entries.
     */
    public static void removeBookmark(Context baseActivity, FeedStoryModel story,
                                      Modules modules, BookmarkType type) {
        // Returns before storage is read when there is no story or story data, so such a call
        // changes nothing.
        if (story == null || story.getData() == null) {
            return;
        }
        List<Bookmark> bookmarks = getBookmarks(baseActivity);
        String feedId = modules.getCacheId();
        Map<String, Object> hm = story.getData();
        if (hm.containsKey(FEED_ID) && hm.get(FEED_ID) != null) {
            feedId = "" + hm.get(FEED_ID);
        }
        // Notes with no feed id match under "_notes" as well as under the empty id.
        String rawFeedId = feedId;
        if ("notes".equalsIgnoreCase(modules.getModuleType()) && feedId.length() < 1) {
            feedId = "_notes";
        }
        SLTemplateModel templateModel = getStoryTemplate(story);
        if (templateModel == null && modules.getTemplateId() > 0) {
            templateModel = (SLTemplateModel) Session.getInstance().getConfig().getTemplates().get(modules.getTemplateId());
        }
        String storyId = getStoryId(templateModel, hm);

        for (Bookmark bookmark : bookmarks) {
            if ((feedId.equalsIgnoreCase(bookmark.getFeedId()) || rawFeedId.equalsIgnoreCase(bookmark.getFeedId())) &&
                    storyId.equalsIgnoreCase(bookmark.getStoryIdentifier()) &&
                    bookmark.getType().equals(type)) {
                bookmark.setDeleted(true);
            }
        }
        saveBookmarks(baseActivity, bookmarks);
    }

    /**
     * Compares the type by identity, which holds for enum constants. Null entries are skipped, and
     * a new list is returned each time.
     */
    public static List<Bookmark> filterBookmarks(List<Bookmark> bookmarks, BookmarkType bookmarkType) {
        List<Bookmark> filteredBookmarks = new ArrayList<Bookmark>();
        for (Bookmark bookmark : bookmarks) {
            if (bookmark != null && bookmark.getType() == bookmarkType) {
                filteredBookmarks.add(bookmark);
            }
        }
        return filteredBookmarks;
    }

    /**
     * Returns a new mutable list. When the stored text is missing, it defaults to "", which cannot
     * be parsed as a list. The error path then writes an empty list back and returns the empty
     * list made above.
     */
    public static List<Bookmark> getBookmarks(Context baseActivity) {
        String data = IOHelper.getSharedPreferences(BOOKMARKS, "");
        List<Bookmark> bookmarkList = new ArrayList<Bookmark>();
        try {
            bookmarkList = ParserHelper.getObjectMapper().readValue(data,
                    new TypeReference<ArrayList<Bookmark>>() {
                    });
        } catch (Throwable ex) {
            Log.e("BookmarkHelper", "Cannot deserialize bookmarks.");
            saveBookmarks(baseActivity, new ArrayList<Bookmark>());
        }
        return bookmarkList;
    }

    /**
     * Writes only entries not flagged as deleted, which is how removeBookmark actually removes
     * them. On a serialization error the failure is only logged, and the stored value stays as it
     * was.
     */
    public static void saveBookmarks(Context baseActivity, List<Bookmark> bookmarks) {
        try {
            List<Bookmark> nonDeletedBookmarks = new ArrayList<Bookmark>();
            for (Bookmark bookmark : bookmarks) {
                if (!bookmark.isDeleted()) {
                    nonDeletedBookmarks.add(bookmark);
                }
            }
            String data = ParserHelper.getObjectMapper().writeValueAsString(nonDeletedBookmarks);
            IOHelper.writeSharedPreferences(BOOKMARKS, data);
        } catch (Throwable ex) {
            Log.e("BookmarkHelper", "Cannot serialize bookmarks.");
        }
    }

    /**
     * Reads and parses storage on each call; when many stories are checked, pass the list once to
     * the other overload.
     */
    public static boolean isBookmarked(Activity baseActivity, FeedStoryModel story,
                                       Modules module, BookmarkType type) {
        return isBookmarked(getBookmarks(baseActivity), story, module, type);
    }

    /**
     * Checks against a list the caller already holds, so many stories can be tested with a single
     * read.
     */
    public static boolean isBookmarked(List<Bookmark> bookmarks, FeedStoryModel story,
                                       Modules module, BookmarkType type) {
        // Uses the same feed id and story id rules as addBookmark and removeBookmark, so a story
        // counts as bookmarked only if those rules give the same ids.
        String feedId = module.getCacheId();
        Map<String, Object> hm = story.getData();
        if (hm.containsKey(FEED_ID) && hm.get(FEED_ID) != null) {
            feedId = "" + hm.get(FEED_ID);
        }
        SLTemplateModel templateModel = getStoryTemplate(story);
        if (templateModel == null && module.getTemplateId() > 0) {
            templateModel = (SLTemplateModel) Session.getInstance().getConfig().getTemplates().get(module.getTemplateId());
        }
        String storyId = getStoryId(templateModel, hm);

        boolean found = false;
        for (Bookmark bookmark : bookmarks) {
            if (feedId.equalsIgnoreCase(bookmark.getFeedId()) &&
                    storyId.equalsIgnoreCase(bookmark.getStoryIdentifier()) &&
                    bookmark.getType().equals(type)) {
                found = true;
                break;
            }
        }
        return found;
    }


    /**
     * Returns the feed's stories that have a bookmark of the given type for this feed, in bookmark
     * order. For each such bookmark, the stories are scanned until the first one whose computed id
     * matches.
     */
    public static List<FeedStoryModel> filterStories(BaseActivity baseActivity, List<Bookmark> bookmarks,
                                                     SLFeedModel feedModel,
                                                     FeedInfo feedInfo,
                                                     BookmarkType bookmarkType) {
        List<FeedStoryModel> stories = new ArrayList<FeedStoryModel>();

        for (Bookmark bookmark : bookmarks) {
            if (feedModel.getFeedId().equalsIgnoreCase(bookmark.getFeedId())
                    && bookmark.getType().equals(bookmarkType)) {
                for (FeedStoryModel story : feedInfo.getStories()) {
                    Map<String, Object> hm = story.getData();
                    // Writes the content type and feed id into each story's data before the
                    // template lookup, because getStoryTemplate finds templates by this content
                    // type. The caller's stories are changed in place, whether or not they match.
                    hm.put(CONTENT_TYPE, feedModel.getContentTypeString());
                    hm.put(FEED_ID, feedModel.getFeedId());

                    SLTemplateModel templateModel = getStoryTemplate(story);
                    // The fallback template comes from the bookmark, not the module, so the id is
                    // rebuilt the same way it was when the bookmark was saved.
                    if (templateModel == null && bookmark.getTemplateId() > 0) {
                        templateModel = (SLTemplateModel) Session.getInstance().getConfig()
                                .getTemplates().get(bookmark.getTemplateId());
                    }
                    String storyId = getStoryId(templateModel, hm);

                    if (storyId.equalsIgnoreCase(bookmark.getStoryIdentifier())) {
                        // Records the bookmark's template id on the matched story so later
                        // template lookups can find it by id.
                        hm.put(TEMPLATE_ID, "" + bookmark.getTemplateId());
                        stories.add(story);
                        break;
                    }
                }
            }
        }
        return stories;
    }

    /**
     * Finds a story's template: by template id for feed search stories,
     * otherwise by the story's content type.
     */
    public static SLTemplateModel getStoryTemplate(FeedStoryModel story) {
        if (story == null) {
            return null;
        }

        Map<String, Object> hm = story.getData();
        // Missing data is treated as an empty map, so the lookup falls through to the content type
        // search.
        if (hm == null) {
            hm = new HashMap<String, Object>();
        }
        SLTemplateModel templateModel = null;
        String type = "" + hm.get(CONTENT_TYPE);
        if (type != null && type.equals(SLModuleType.feedsearch.toString())) {
            try {
                // Only a non-blank template id is parsed; a non-numeric value throws, the error is
                // swallowed, and null is returned.
                if (hm.containsKey(TEMPLATE_ID) && hm.get(TEMPLATE_ID) != null &&
                        ("" + hm.get(TEMPLATE_ID)).trim().length() > 0) {
                    Integer templateId = Integer.parseInt("" + hm.get(TEMPLATE_ID));


                    templateModel = (SLTemplateModel) Session.getInstance().getConfig().getTemplates().get(templateId);
                }
            } catch (Throwable ex) {
            }
        } else {
            // There is no break, so when several templates share the content type, the last one in
            // the map's iteration order is returned.
            for (SLTemplateModel template : Session.getInstance()
                    .getConfig()
                    .getTemplates().values()) {

                if (template.getOptions().getContentType() != null &&
                        type != null &&
                        template.getOptions()
                                .getContentType()
                                .equalsIgnoreCase(type)) {
                    templateModel = template;
                }
            }
        }

        return templateModel;
    }

    /**
     * Returns whatever the config's template map holds for the module's template id; the caller
     * must handle a null result.
     */
    public static SLTemplateModel getModuleTemplate(Modules module) {
        return (SLTemplateModel) Session.getInstance()
                .getConfig()
                .getTemplates()
                .get(module.getTemplateId());
    }


    /**
     * Shows the toast before checking for a sync URL, so it appears even when nothing is posted.
     * Only bookmarks of type bookmark are sent, as BookmarkInfo objects.
     */
    public static void syncBookmarks(final BaseActivity baseActivity) {
        try {
            NotificationHelper.shortToast("Syncing bookmarks...");
            Modules module = Session.getInstance().getCurrentModule();
            if (module.getGenericDictionary().get(SYNC_URL) != null) {
                List<Bookmark> bookmarks = getBookmarks(baseActivity);
                ArrayList<BookmarkInfo> bookmarkInfos = new ArrayList<BookmarkInfo>();
                for (Bookmark bookmark : bookmarks) {
                    if (bookmark.getType().equals(BookmarkType.bookmark)) {
                        bookmarkInfos.add(bookmark.getBookmarkInfo());
                    }
                }

                String url = (String) module.getGenericDictionary().get(SYNC_URL);
                String extraKvp = (String) module.getGenericDictionary().get("extraSyncKvp");

                // The extra parameters are a form-encoded string parsed into name/value pairs. For
                // example, "app=news&t={{token}}" yields app=news and t set to the stored
                // auth_token preference.
                StringEntity entity = new StringEntity(extraKvp == null ? "" : extraKvp);

                entity.setContentType("application/x-www-form-urlencoded");

                List<NameValuePair> params = new ArrayList<NameValuePair>();
                List<NameValuePair> pairs = URLEncodedUtils.parse(entity);

                for (NameValuePair pair : pairs) {
                    String name = pair.getName();
                    String value = pair.getValue();
                    // The placeholder is matched ignoring case and is replaced only when it is the
                    // whole value.
                    if ("{{token}}".equalsIgnoreCase(pair.getValue()) || "{{authToken}}".equalsIgnoreCase(pair.getValue())) {
                        value = IOHelper.getSharedPreferences("auth_token", "");
                    }
                    params.add(new BasicNameValuePair(name, value));
                }
                params.add(new BasicNameValuePair(BOOKMARKS,
                        ParserHelper.getObjectMapper().writeValueAsString(bookmarkInfos)));
                // The post runs asynchronously under the tag "sync_bookmarks", so the method
                // returns before any answer arrives.
                new HttpPostAsyncTask(baseActivity, url, params, "sync_bookmarks").execute();
            }
        } catch (JsonProcessingException ex) {
            Log.e("syncBookmarks", ex.getMessage(), ex);
        } catch (IOException ex) {
            Log.e("syncBookmarks", ex.getMessage(), ex);
        }
    }

    /**
     * Merges the sync server's answer ({"success":..,"bookmarks":[..]}): the server's list replaces
     * the local bookmarks of type bookmark, each pointed at the configured feed of its content
     * type; the other types stay local. The current module is built again.
     */
    public static void mergeBookmarks(BaseActivity baseActivity, Object response) {
        try {
            // The response must be a String; any other type fails the cast and ends up in the
            // catch below. A null result or a result without success stops the merge before
            // anything is written.
            SyncBookmarkList result = ParserHelper.getObjectMapper().readValue((String) response, SyncBookmarkList.class);
            if (result == null || !result.isSuccess()) {
                return;
            }
            NotificationHelper.shortToast(ConfigHelper.localize("merging_bookmarks_message"));
            List<Bookmark> syncedList = new ArrayList<Bookmark>();
            for (BookmarkInfo info : result.getBookmarks()) {
                Bookmark bookmark = Bookmark.fromBookmarkInfo(info);
                // The feed id starts empty and is replaced by the first configured feed whose
                // content type equals the server's, ignoring case.
                bookmark.setFeedId("");
                for (SLFeedModel feed : Session.getInstance().getConfig().getFeeds().values()) {
                    if (info.getContentType() != null && info.getContentType().length() > 0
                            && info.getContentType().equalsIgnoreCase(feed.getContentTypeString())) {
                        bookmark.setFeedId(feed.getFeedId());
                        break;
                    }
                }
                syncedList.add(bookmark);
            }
            // Local bookmarks of other types are appended after the server's list, so they survive
            // the replace.
            for (Bookmark bookmark : getBookmarks(baseActivity)) {
                if (!BookmarkType.bookmark.equals(bookmark.getType())) {
                    syncedList.add(bookmark);
                }
            }
            // Saving happens before the refresh, so the rebuilt module reads the merged list.
            saveBookmarks(baseActivity, syncedList);
            Modules module = Session.getInstance().getCurrentModule();
            if (module != null) {
                RequestProcessor.getInstance().refresh(baseActivity, new RequestInfo(module, SLNavigationLocation.unknown));
            }
        } catch (Throwable ex) {
            Log.e("mergeBookmarks", "Cannot merge the synced bookmarks.", ex);
        }
    }
}
