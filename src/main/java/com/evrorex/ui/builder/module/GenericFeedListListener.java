/*
 * Handles taps on feed rows and on single views inside a row, saves the scroll offset, and routes
 * to the tapped story. onItemClick saves the last visible position and uses the adapter position.
 * onClick uses the position fixed at construction and saves that position instead. Both go through
 * routeToDetail, which resolves the story, stores it in Session and picks a destination by module
 * type.
 */
package com.evrorex.ui.builder.module;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.evrorex.R;
import com.evrorex.mapv2.hex.MapManager;
import com.evrorex.service.config.ConfigService;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.service.util.CompactMap;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.builder.navigation.ActionBarBuilder;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.framework.IntentFactory;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.RequestProcessor;
import com.evrorex.ui.framework.Session;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Map;

public class GenericFeedListListener implements AdapterView.OnItemClickListener, View.OnClickListener {

    private BaseActivity baseActivity;
    private Modules modules;
    private GenericFeedListAdaptor genericFeedAdaptor;
    /**
     * Row position used by onClick; the three-argument constructor sets it to 0.
     */
    private int pos;

    public GenericFeedListListener(BaseActivity baseActivity, Modules modules, GenericFeedListAdaptor genericFeedAdaptor) {
        this(baseActivity, modules, genericFeedAdaptor, 0);
    }

    public GenericFeedListListener(BaseActivity baseActivity, Modules modules, GenericFeedListAdaptor genericFeedAdaptor, int pos) {
        this.baseActivity = baseActivity;
        this.modules = modules;
        this.pos = pos;
        this.genericFeedAdaptor = genericFeedAdaptor;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        // Saves the last visible row, not the tapped one, under the same "module_" key that
        // GenericFeedListBuilder.callBack reads to restore the list position.
        ABWebViewClient.saveOffset("module_" + modules.getModuleId(), Math.abs(parent.getLastVisiblePosition()));
        ((ABApplication) baseActivity.getApplication()).playContextMedia("UI_MENU_SIDE_SELECT");
        if ("notes".equalsIgnoreCase(modules.getModuleType())) {
            routeToDetail(pos - 1); // notes rows are shifted by one position
        } else {
            routeToDetail(pos);
        }
    }

    /**
     * Resets the map, then takes the story from the adaptor and lets ConfigService fill it in; if
     * that throws, the adaptor's story is used. The story is stored in Session before branching,
     * so detail screens that read the session's current story see this one.
     */
    private void routeToDetail(int pos) {
        MapManager.getInstance().resetMap();
        FeedStoryModel story = genericFeedAdaptor.getFeedStory(pos);
        try {
            story = ConfigService.getInstance().getFeedStory(baseActivity, story, pos, modules);
        } catch (ABSystemException e) {
        }
        Session.getInstance().setCurrentStory(pos, story);
        // On ps2 apps, stories whose type matches ConfigService.CHAR open character selection
        // instead of a detail view.
        if ((Session.getInstance().isPs2App()) && (story.getType().equalsIgnoreCase(ConfigService.CHAR))) {
            BaseActivity.selectCharacter(baseActivity);
        } else if ("custommap".equalsIgnoreCase(modules.getModuleType())) {
            CompactMap<String, String> extras = new CompactMap<String, String>();
            Map<String, Object> storyData = story.getData();
            // The booth id is read from the story under boothKey, "booth" by default, but is
            // always passed under the extra key "booth". Example: boothKey "hall" reads storyData
            // "hall" and sends it as "booth".
            String boothKey = "booth";
            if (modules.getGenericDictionary().containsKey("boothKey")) {
                boothKey = (String) modules.getGenericDictionary().get("boothKey");
            }
            String boothId = (String) storyData.get(boothKey);
            extras.put("booth", boothId);
            Intent mapIntent = IntentFactory.getMapActivity();
            mapIntent.putExtra("requestInfo", new RequestInfo(modules, SLNavigationLocation.detail, extras));
            baseActivity.startActivity(mapIntent);
        } else if ("earthmap".equalsIgnoreCase(modules.getModuleType())) {
            RequestInfo newRequestInfo = new RequestInfo();
            newRequestInfo.setNavLocation(SLNavigationLocation.detail);
            newRequestInfo.setModule(modules);
            EarthmapBuilder.getInstance().navigateTo(baseActivity, newRequestInfo, story);
        } else {
            // Every other module type goes through RequestProcessor with a detail request that
            // carries both position and story.
            RequestProcessor.getInstance().request(baseActivity, new RequestInfo(modules, SLNavigationLocation.detail, pos, story));
        }
    }

    @Override
    public void onClick(View v) {
        // A popover is closed before routing. The offset is saved only when the activity has a
        // list view, and here it is the fixed pos, not the last visible row.
        if (SLNavigationLocation.popover.equals(genericFeedAdaptor.getNavLocation())) {
            ActionBarBuilder.getInstance().dismissPopoverFragment(baseActivity);
        }
        PullToRefreshListView mListView = (PullToRefreshListView) baseActivity.findViewById(R.id.genericfeed_ListView);
        if ((modules != null) && (mListView != null)) {
            ABWebViewClient.saveOffset("module_" + modules.getModuleId(), pos);
        }
        ((ABApplication) baseActivity.getApplication()).playContextMedia("UI_MENU_SIDE_SELECT");
        routeToDetail(pos);
    }
}
