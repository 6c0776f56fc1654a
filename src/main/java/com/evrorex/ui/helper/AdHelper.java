/*
 * Picks and renders ads for configured zones, and reports their events to analytics. A zone is
 * looked up by key in the session config. build waits 200 ms and resets the zone when its refresh
 * interval has passed. getNextAd then picks an enabled, unfailed unit from the current tier by
 * weighted chance, and moves to the next tier when a tier is used up. The unit's provider selects
 * a renderer: success may schedule the next rotation on the shared adRunnerHandler, while failure
 * marks the unit and tries again. buildInterstitial wraps this with a listener that shows and
 * hides the full-screen container and logs impressions and clicks.
 */
package com.evrorex.ui.helper;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.evrorex.R;
import com.evrorex.service.config.transfer.AdUnit;
import com.evrorex.service.config.transfer.AdZone;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.util.AnalyticsHelper;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.ui.builder.ads.AdEventDelegate;
import com.evrorex.ui.builder.ads.AdEventListener;
import com.evrorex.ui.builder.ads.AdRenderer;
import com.evrorex.ui.builder.ads.renderer.AdMobRenderer;
import com.evrorex.ui.builder.ads.renderer.DFPRenderer;
import com.evrorex.ui.builder.ads.renderer.ImageRenderer;
import com.evrorex.ui.builder.ads.renderer.InneractiveRenderer;
import com.evrorex.ui.builder.ads.renderer.LegacyRenderer;
import com.evrorex.ui.builder.ads.renderer.WebPageRenderer;
import com.evrorex.ui.builder.module.AdBarBuilder;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.framework.Session;

import java.util.ArrayList;

public class AdHelper{

    /**
     * Created eagerly, and the constructor is private, so getInstance always returns this one
     * object.
     */
    private static AdHelper instance = new AdHelper();
    public static final String DETAIL_INTERSTITIAL = "detailInterstitial";
    public static final String LAUNCH_INTERSTITIAL = "launchInterstitial";
    public static final String BOTTOM_BANNER = "bottomBanner";
    public static final String NAVBOX = "navBox";
    /**
     * Used for bottom banner rotation; each new rotation first removes every pending callback on
     * it, so it replaces any rotation already queued. It is created at class load, so it runs on
     * the looper of the thread that first loads this class.
     */
    public static Handler adRunnerHandler = new Handler();

    public static AdHelper getInstance() {
        return instance;
    }

    private AdHelper() {

    }

    public static void startAds(BaseActivity activity) {
        AdBarBuilder.getInstance().buildBottomBanner(activity, SLNavigationLocation.unknown, true);
    }

    /**
     * Cancels only what is pending on adRunnerHandler; a build already posted on the activity's
     * handler still runs.
     */
    public static void stopAds() {
        adRunnerHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Returns null for a null or blank key, or when the config has no zones. Keys match ignoring
     * case, and with duplicate keys the first zone in config order wins.
     */
    public AdZone findAdZoneByKey(String zoneKey) {
        if (zoneKey == null || zoneKey.trim().length() == 0 || Session.getInstance().getConfig().getAdZones() == null) {
            return null;
        }

        for (AdZone zone : Session.getInstance().getConfig().getAdZones()) {
            if (zoneKey.equalsIgnoreCase(zone.getZoneKey())) {
                return zone;
            }
        }
        return null;
    }

    /**
     * failCount counts every unit in the current tier, usable or not. So a tier that has units but
     * none usable, or only zero-frequency ones, is skipped by recursion. The tier change is stored
     * on the zone, so later picks start there until resetZone. Tiers are walked in steps of one:
     * with units only in tiers 1 and 3, exhausting tier 1 lands on the empty tier 2 and returns
     * null.
     */
    public AdUnit getNextAd(AdZone adZone) {
        int failCount = 0;
        double totalFrequency = 0.0d;
        ArrayList<AdUnit> ads = new ArrayList<AdUnit>();
        for (AdUnit unit : adZone.getUnits()) {
            if (unit.getTier() == adZone.getCurrentTier()) {
                failCount++;
                if (unit.isEnabled() && !unit.isFailed()) {
                    totalFrequency += unit.getFrequency();
                    ads.add(unit);
                }
            }
        }

        if (totalFrequency == 0.0d && failCount > 0) {
            // No usable unit left in the current tier, fall back to the next one
            adZone.setCurrentTier(adZone.getCurrentTier()+1);
            return getNextAd(adZone);
        } else {
            // This is a weighted pick. With frequencies 1 and 3, dice falls in [0,4): values up to
            // 1 choose the first unit and values above 1 choose the second. With a total of 0,
            // the current tier holds no units, so null is returned.
            double dice = Math.random() * totalFrequency;
            double runningTotal = 0.0d;
            for (AdUnit unit : ads) {
                if (unit.isEnabled() && !unit.isFailed()) {
                    runningTotal += unit.getFrequency();
                    if (dice <= runningTotal) {
                        return unit;
                    }
                }
            }

            // Returns null when no enabled, unfailed unit exists in the current tier. The caller
            // then renders nothing.
            return null;
        }
    }

    /**
     * Clears the failed flag on every unit. Example: units in tiers 2, 1 and 3 give a current tier
     * of 1, and a zone without units gets tier 0.
     */
    public void resetZone(AdZone adZone) {
        // A refresh also goes back to the zone's first tier.
        int firstTier = Integer.MAX_VALUE;
        for (AdUnit unit : adZone.getUnits()) {
            unit.setFailed(false);
            firstTier = Math.min(firstTier, unit.getTier());
        }
        adZone.setCurrentTier(firstTier == Integer.MAX_VALUE ? 0 : firstTier);
    }


    /**
     * Entry point for rendering a zone; the work runs 200 ms later on the activity's handler. A
     * zone whose lastRefreshMillis is 0 (never built) is reset before picking, and so is a zone
     * whose positive refresh rate has elapsed. For example, rate 30 with 31000 ms since the last
     * refresh exceeds 30000 and triggers the reset. Either way the refresh time is stamped again.
     */
    public void build(BaseActivity activity, AdZone adZone, ViewGroup adContainer, AdEventListener adEventListener) {

        activity.handler.postDelayed(new Runnable() {

            public void run() {
                boolean resetZone = false;
                boolean completedLogic = true;
                if ((adZone.getRefreshRate() > 0d && (System.currentTimeMillis() - adZone.getLastRefreshMillis()) >  (adZone.getRefreshRate()*1000d))
                        || adZone.getLastRefreshMillis() == 0) {
                    resetZone = true;
                    adZone.setLastRefreshMillis(System.currentTimeMillis());
                }

                if (resetZone) {
                    resetZone(adZone);
                }

                if (completedLogic) {
                    build(activity, adZone, adContainer, adEventListener, 0);
                }
            }

        }, 200);
    }

    /**
     * counter bounds the attempts in one pass. Each failure retries with position + 1, and once
     * the incremented counter exceeds the unit count, onFailure is reported and LegacyRenderer
     * renders with no delegate. With 3 units, counters 0, 1 and 2 may render and counter 3 goes to
     * the fallback. When getNextAd returns null, no listener call is made.
     */
    private void build(BaseActivity activity, AdZone adZone, ViewGroup adContainer, AdEventListener adEventListener, int counter) {
        AdUnit adUnit = getNextAd(adZone);
        if (adUnit != null) {
            // This map is shared by all callbacks for this render, and click adds an action key to
            // it, so events after a click carry that key too.
            CompactMap<String, String> extras = new CompactMap<>();
            extras.put("zone", adZone.getZoneKey());
            extras.put("provider", adUnit.getProvider());
            extras.put("providerId", adUnit.getProviderId());
            extras.put("title", adUnit.getTitle());
            extras.put("unitId", adUnit.getUnitId());

            final AdUnit finalAdUnit = adUnit;
            final int position = counter;
            if (++counter <= adZone.getUnits().size()) {
                AdRenderer renderer = getAdRenderer(finalAdUnit);
                if (renderer != null) {
                    renderer.render(activity, adContainer, adZone, adUnit, new AdEventDelegate() {

                        @Override
                        public void success(boolean closeButtonShown) {
                            if (adEventListener != null) {
                                adEventListener.onLoad(activity, extras, closeButtonShown);
                            }

                            // Only the bottom banner with more than one unit and a positive
                            // refresh rate rotates. The next build is scheduled from the same
                            // position after the refresh interval.
                            if (AdHelper.BOTTOM_BANNER.equalsIgnoreCase(adZone.getZoneKey())
                                    && adZone.getUnits() != null && adZone.getUnits().size() > 1
                                    && adZone.getRefreshRate() > 0d) {
                                // The rotation calls the private build directly, skipping the 200
                                // ms delay and the refresh reset. So units marked failed stay
                                // failed, and the attempt count restarts from this unit's position
                                // rather than 0.
                                Runnable runable = new Runnable() {

                                    @Override
                                    public void run() {
                                        AdHelper.getInstance().build(activity, adZone, adContainer, adEventListener, position);
                                    }
                                };

                                AdHelper.adRunnerHandler.removeCallbacksAndMessages(null);
                                // The cast applies after the multiplication, so a rate of 2.5
                                // gives a 2500 ms delay.
                                AdHelper.adRunnerHandler.postDelayed(runable, (long) (adZone.getRefreshRate() * 1000d));
                            }
                        }
                        @Override
                        public void failure() {
                            // Marking the unit failed keeps getNextAd from choosing it again until
                            // resetZone runs.
                            finalAdUnit.setFailed(true);
                            AdHelper.getInstance().build(activity, adZone, adContainer, adEventListener, position + 1);
                        }

                        @Override
                        public void dismiss() {
                            if (adEventListener != null) {
                                adEventListener.onClose(activity, extras);
                            }
                        }

                        @Override
                        public void click() {
                            if (adEventListener != null) {
                                extras.put("action", finalAdUnit.getActionUrl() == null ? "" : finalAdUnit.getActionUrl());
                                adEventListener.onAction(activity, extras);
                            }
                        }

                    });
                } else {
                    // A provider without a renderer is handled the same way as a failed render.
                    finalAdUnit.setFailed(true);
                    AdHelper.getInstance().build(activity, adZone, adContainer, adEventListener, position + 1);
                }
            } else {
                if (adEventListener != null) {
                    adEventListener.onFailure(activity, extras);
                }
                AdRenderer renderer = new LegacyRenderer();
                renderer.render(activity, adContainer, adZone, adUnit, null);
            }
        }
    }

    /**
     * Provider names match ignoring case. iAd, null and any unlisted provider yield null, which
     * build treats as a failed unit. A new renderer is created for each attempt.
     */
    private AdRenderer getAdRenderer(AdUnit finalAdUnit) {
        AdRenderer renderer = null;
        if (finalAdUnit != null) {
            if ("AdMob".equalsIgnoreCase(finalAdUnit.getProvider())) {
                renderer = new AdMobRenderer();
            } else if ("DFP".equalsIgnoreCase(finalAdUnit.getProvider())) {
                renderer = new DFPRenderer();
            } else if ("Inneractive".equalsIgnoreCase(finalAdUnit.getProvider())) {
                renderer = new InneractiveRenderer();
            } else if ("Image".equalsIgnoreCase(finalAdUnit.getProvider())) {
                renderer = new ImageRenderer();
            } else if ("Webpage".equalsIgnoreCase(finalAdUnit.getProvider())) {
                renderer = new WebPageRenderer();
            } else if ("iAd".equalsIgnoreCase(finalAdUnit.getProvider())) {
                //Ignore
            }
        }
        return renderer;
    }

    /**
     * Does nothing for an unknown or disabled zone. The full-screen container stays invisible
     * while the ad loads. onLoad logs the impression and reveals the container 2000 ms later; when
     * the renderer reports a close button, button_back is shown, and a tap hides it and collapses
     * the container.
     */
    public void buildInterstitial(final BaseActivity activity, String zone) {
        AdZone adZone = findAdZoneByKey(zone);
        if (adZone != null && adZone.isEnabled()) {
            final ViewGroup adContainer = (ViewGroup) activity.findViewById(R.id.ad_full_container);
            adContainer.setVisibility(View.INVISIBLE);

            build(activity, adZone, adContainer, new AdEventListener() {

                @Override
                public void onLoad(final BaseActivity activity, final CompactMap<String, String> extras, final boolean showCloseButton) {
                    AdHelper.this.logAdImpression(activity, extras);

                    adContainer.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            adContainer.setVisibility(View.VISIBLE);

                            if (showCloseButton) {
                                final View buttonBack = activity.findViewById(R.id.button_back);
                                buttonBack.setVisibility(View.VISIBLE);
                                buttonBack.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(final View v) {
                                        buttonBack.setVisibility(View.INVISIBLE);
                                        adContainer.setVisibility(View.GONE);
                                    }
                                });
                            }

                        }
                    }, 2000);
                }

                @Override
                public void onClose(BaseActivity activity, CompactMap<String, String> extras) {
                    View container = activity.findViewById(R.id.ad_full_container);
                    // This hides the view looked up from the activity passed to the listener and
                    // the close button, then collapses the captured container.
                    container.setVisibility(View.INVISIBLE);
                    activity.findViewById(R.id.button_back).setVisibility(View.INVISIBLE);
                    adContainer.setVisibility(View.GONE);

                }

                @Override
                public void onFailure(BaseActivity activity, CompactMap<String, String> extras) {
                    // On failure only the container is hidden; the close button's visibility is
                    // left unchanged.
                    activity.findViewById(R.id.ad_full_container).setVisibility(View.INVISIBLE);
                    AdHelper.this.logAdFailed(activity, extras);
                }

                @Override
                public void onAction(BaseActivity baseActivity, CompactMap<String, String> extras) {
                    AdHelper.this.logAdClicked(baseActivity, extras);
                }
            });
        }
    }

    /**
     * Each logger sends category Ad, an action name, and the id from getAnalyticsId as the last
     * argument.
     */
    public void logAdClicked(BaseActivity activity, CompactMap<String, String> extras) {
        String id = getAnalyticsId(extras);
        AnalyticsHelper.logEvent(activity, "Ad", "Click", id);
    }

    public void logAdImpression(BaseActivity activity, CompactMap<String, String> extras) {
        String id = getAnalyticsId(extras);
        AnalyticsHelper.logEvent(activity, "Ad", "Impression", id);
    }

    public void logAdFailed(BaseActivity activity, CompactMap<String, String> extras) {
    }

    /**
     * Gives unitId, or unitId|title when a title is present; for example unitId 42 and title Promo
     * give 42|Promo. If unitId is empty by ConvertHelper.isEmpty, the result is an empty string
     * even when a title exists.
     */
    private String getAnalyticsId(CompactMap<String, String> extras) {
        String id = "";
        if (extras.containsKey("unitId") && !ConvertHelper.isEmpty(extras.get("unitId"))) {
            id = extras.get("unitId");
            if (extras.containsKey("title") && !ConvertHelper.isEmpty(extras.get("title"))) {
                id = id + "|" + extras.get("title");
            }
        }
        return id;
    }
}
