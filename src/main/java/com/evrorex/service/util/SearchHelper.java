/*
 * Builds search feed URLs from a module's search URL template and hands the module to
 * RequestProcessor to load the results. The template may contain {{query}} and {{coords}}
 * placeholders and {{#query}} or {{#coords}} sections. The chosen values are URL-encoded into it,
 * unused sections are removed, and the final URL is written to the module as its feed URL.
 */
package com.evrorex.service.util;

import android.location.Location;

import com.evrorex.service.config.FeedAsyncTask;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.enums.SLModuleType;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.RequestProcessor;
import com.evrorex.ui.helper.ConfigHelper;
import com.evrorex.ui.helper.NotificationHelper;

public class SearchHelper {
    /**
     * Remote searches shorter than this are ignored without any message.
     */
    private static final int MIN_SEARCH_LENGTH = 2;


    protected SearchHelper() {
    }

    private static SearchHelper instance = new SearchHelper();

    public static SearchHelper getInstance() {
        return instance;
    }

    /**
     * Runs a search by location only. Beyond the toast, it acts only when shouldSupportLocation is
     * true; without a known location it shows a message instead. For example, template
     * q?{{#query}}k={{query}}{{/query}}loc={{coords}} at 1.5, 2.5 becomes q?loc= followed by the
     * encoded (1.5,2.5).
     */
    public void executeLocationSearch(BaseActivity baseActivity, Modules module) {
        String url = (String) module.getGenericDictionary().get(FeedAsyncTask.FEED_SEARCH_URL);

        NotificationHelper.longToast(ConfigHelper.localize("searching_message"));
        // inject the location
        if (module.getGenericDictionary().containsKey("shouldSupportLocation")
                && ConvertHelper.stringToBoolean((String) module.getGenericDictionary().get("shouldSupportLocation"), false)) {
            Location userLocation = LocationHelper.getInstance().getLocation();
            if (userLocation != null) {
                double latitude = userLocation.getLatitude();
                double longitude = userLocation.getLongitude();
                url = url.replace("{{coords}}", ABUrlEncoder.encode("(" + latitude + "," + longitude + ")"));
                module.getGenericDictionary().add("coords", "(" + latitude + "," + longitude + ")");

                // support for {{#query}} {{/query}}
                String result = "\\{\\{#query\\}\\}.*?\\{\\{/query\\}\\}";
                // The non-greedy pattern removes each query section, markers included, because
                // there is no keyword here. The dot does not match line breaks, so a section is
                // removed only when it sits on one line.
                url = url.replaceAll(result, "").replace("{{#query}}", "").replace("{{/query}}", "")
                         .replace("{{#coords}}", "").replace("{{/coords}}", "");

                module.setFeedUrl(url);
                RequestInfo requestInfo = new RequestInfo(module, SLNavigationLocation.unknown);
                RequestProcessor.getInstance().request(baseActivity, requestInfo);
            } else {
                NotificationHelper.longToast(ConfigHelper.localize("no_location_found_message"));
            }
        }
    }

    /**
     * Example: input AB with FORCE_LOWERCASE set to true and template
     * s?q={{query}}{{#coords}}&c={{coords}}{{/coords}}, with location support on but no location,
     * gives s?q= followed by the encoded ab. The coords section is dropped whole.
     */
    public void executeRemoteSearch(BaseActivity baseActivity, Modules module, String input, Boolean useLocation) {
        String keyword = input;
        String url = (String) module.getGenericDictionary().get(FeedAsyncTask.FEED_SEARCH_URL);
        if (keyword.length() >= MIN_SEARCH_LENGTH) {
            NotificationHelper.longToast(ConfigHelper.localize("searching_message"));
            if ("true".equalsIgnoreCase((String) module.getGenericDictionary().get(FeedAsyncTask.FORCE_LOWERCASE))) {
                keyword = keyword.toLowerCase();
            }
            url = url.replace("{{query}}", ABUrlEncoder.encode(keyword));
            // The query entry stores the whole URL after keyword substitution, not the keyword.
            module.getGenericDictionary().add("query", url);
            // Add location support here.  If useLocation is true then attempt to use the user coordinates.
            if (module.getGenericDictionary().containsKey("shouldSupportLocation")
                    && ConvertHelper.stringToBoolean((String) module.getGenericDictionary().get("shouldSupportLocation"), false)) {
                Location userLocation = LocationHelper.getInstance().getLocation();
                // Coordinates are used only when a location is known and useLocation is true.
                if (userLocation != null && useLocation) {
                    double latitude = userLocation.getLatitude();
                    double longitude = userLocation.getLongitude();
                    url = url.replace("{{coords}}", ABUrlEncoder.encode("(" + latitude + "," + longitude + ")"));
                    module.getGenericDictionary().add("coords", "(" + latitude + "," + longitude + ")");
                } else {
                    // No coordinates available: remove all of the text in the {{#coords}} section.
                    String result = "\\{\\{#coords\\}\\}.*?\\{\\{/coords\\}\\}";
                    url = url.replaceAll(result, "").replace("{{coords}}", "").replace("{{#coords}}", "").replace("{{/coords}}", "");
                }
            }

            // With or without location support the section markers are removed.
            url = url.replace("{{#query}}", "").replace("{{/query}}", "").replace("{{#coords}}", "").replace("{{/coords}}", "");
            module.setFeedUrl(url);
            // The saved keyword is built from the original input, not the lowercased one.
            module.getGenericDictionary().put(FeedAsyncTask.FEED_SEARCH_KEYWORD, ConvertHelper.encodeString(input));
            RequestInfo requestInfo = new RequestInfo(module, SLNavigationLocation.unknown);
            RequestProcessor.getInstance().request(baseActivity, requestInfo);
        }
    }

    /**
     * True for a feedsearch module, or for any module whose dictionary has a search URL.
     */
    public Boolean isRemoteSearch(Modules module) {
        return ("" + SLModuleType.feedsearch).equals(module.getModuleType())
                || module.getGenericDictionary().containsKey(FeedAsyncTask.FEED_SEARCH_URL);
    }
}
