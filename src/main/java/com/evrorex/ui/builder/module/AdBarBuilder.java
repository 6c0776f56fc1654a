/*
 * Shows, hides or fills the bottom ad container (R.id.ad_container) of an activity from a single
 * shared instance. build hides the container on modal screens and otherwise hands off to
 * buildBottomBanner, whose shorter overloads pass false for overridePopulated and
 * orientationChange. The container's view tag acts as a "Populated" marker so that later calls do
 * not load a second ad into a filled bar. For default ads the marker is set before rendering, but
 * for a configured zone it is set only once the ad reports a load. triggerBottomBarVisibility only
 * toggles the container's size and visibility and never loads anything.
 */
package com.evrorex.ui.builder.module;

import android.view.View;
import android.view.ViewGroup;

import com.evrorex.R;
import com.evrorex.service.config.transfer.AdZone;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.service.util.CompactMap;
import com.evrorex.ui.builder.ads.AdEventListener;
import com.evrorex.ui.builder.ads.renderer.LegacyRenderer;
import com.evrorex.ui.builder.navigation.ActionBarBuilder;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.helper.AdHelper;

/**
 * Builds ad bar
 */
public class AdBarBuilder {

	/**
	 * Created eagerly and returned by getInstance; the protected constructor still lets a subclass
	 * be instantiated.
	 */
	private static AdBarBuilder instance = new AdBarBuilder();

	protected AdBarBuilder() {
	}

	/**
	 * @return AdBarBuilder
	 */
	public static AdBarBuilder getInstance() {
		return instance;
	}

	public void build(final BaseActivity baseActivity, final Modules module,
			final SLNavigationLocation navLocation) throws ABSystemException {
		build(baseActivity, module, navLocation,false);
	}	

	public void build(final BaseActivity baseActivity, final Modules module,
			final SLNavigationLocation navLocation,Boolean orientationChange) throws ABSystemException {

		// Modal screens hide the ad bar
		if (baseActivity.isModal()) {
			
			final View adbarWrapper = baseActivity
					.findViewById(R.id.ad_container);

			if (adbarWrapper != null) {
				adbarWrapper.setVisibility(View.INVISIBLE);
				// INVISIBLE alone would keep the bar's space in the layout, so the height is also
				// zeroed to collapse it.
				adbarWrapper.getLayoutParams().height = 0;
			}
		} else {
			// A modal screen never reaches the banner logic, so its container is neither populated
			// nor marked.
			buildBottomBanner(baseActivity, navLocation, false,orientationChange);
		}
	}

	public void buildBottomBanner(final BaseActivity baseActivity,
			final SLNavigationLocation navLocation) {
		buildBottomBanner(baseActivity, navLocation, false);
	}

	public void buildBottomBanner(final BaseActivity baseActivity,
			final SLNavigationLocation navLocation, final Boolean overridePopulated) {
		buildBottomBanner(baseActivity, navLocation, overridePopulated,false);
	}
	
	
	public void buildBottomBanner(final BaseActivity baseActivity,
			final SLNavigationLocation navLocation, final Boolean overridePopulated,Boolean orientationChange) {

		final View adContainer = baseActivity.findViewById(R.id.ad_container);

		if (adContainer != null) {
			final AdZone adZone = AdHelper.getInstance().findAdZoneByKey(
					"bottomBanner");

			// Display ad bar based on device type and navigation location.
			boolean showAd = true;
			// Only the combination of a non-holo action bar and the detail location hides the ad:
			// non-holo on detail gives no ad, while holo on detail, or non-holo on any other
			// location, shows it.
			if ((!ActionBarBuilder.getInstance().isHolo())
					&& (navLocation == SLNavigationLocation.detail)) {
				showAd = false;
			}

			final ViewGroup.LayoutParams params = adContainer
					.getLayoutParams();

			if (!showAd) {
				adContainer.setVisibility(View.INVISIBLE);
				params.height = 0;
				adContainer.setLayoutParams(params);
			} else {
				
				// If there's no ad zone, populate with default ads
				if (adZone == null) {
					// A null tag means the container was never filled, so the legacy renderer runs
					// at most once per container.
					if (adContainer.getTag() == null) {
						adContainer.setTag("Populated");
						new LegacyRenderer().render(baseActivity,
								(ViewGroup) adContainer, null, null, null);
					}
				} else // otherwise build the zone if it is enabled and not
						// previously populated or force populate
				if (adZone.isEnabled()
						&& ((adContainer.getTag() == null) || (overridePopulated)) && ( !orientationChange)) {

					// Reached only when the zone is enabled, the container is unmarked or
					// overridePopulated is true, and this is not an orientation change. For
					// example, tag "Populated" with override false is skipped, and
					// orientationChange true is skipped even when override is true.
					final ViewGroup adPlaceholder = (ViewGroup) baseActivity
							.findViewById(R.id.ad_placeholder);

					AdHelper.getInstance().build(baseActivity, adZone,
							adPlaceholder, new AdEventListener() {

								// The marker is set here rather than before the build, so a zone
								// that fails to load leaves the tag null and a later call tries
								// again. The bar is restored from zero height to WRAP_CONTENT
								// before it is made visible.
								@Override
								public void onLoad(
										final BaseActivity baseActivity,
										final CompactMap<String, String> extras,
										final boolean showCloseButton) {

									final ViewGroup.LayoutParams params = adContainer
											.getLayoutParams();

									adContainer.setTag("Populated");

									params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
									adContainer.setLayoutParams(params);
									adContainer.setVisibility(View.VISIBLE);

									// Log ad impression
									AdHelper.getInstance().logAdImpression(
											baseActivity, extras);
								}

								// A failed load is only logged; the container keeps whatever
								// height and visibility it had.
								@Override
								public void onFailure(
										final BaseActivity baseActivity,
										final CompactMap<String, String> extras) {

									// Log ad failure
									AdHelper.getInstance().logAdFailed(
											baseActivity, extras);
								}

								@Override
								public void onClose(
										final BaseActivity baseActivity,
										final CompactMap<String, String> extras) {
								}

								@Override
								public void onAction(
										final BaseActivity baseActivity,
										final CompactMap<String, String> extras) {

									// Log ad click
									AdHelper.getInstance().logAdClicked(
											baseActivity, extras);
								}
							});
				}
			}
		}
	}

	/**
	 * Shows or collapses the bar without checking the Populated tag, so showing expands it to
	 * WRAP_CONTENT even if no ad has loaded.
	 */
	public void triggerBottomBarVisibility(BaseActivity baseActivity,boolean showBottomBar) {		
		final View adContainer = baseActivity.findViewById(R.id.ad_container);
		if (adContainer != null) {
			final ViewGroup.LayoutParams params = adContainer.getLayoutParams();
			if(!showBottomBar){
				//make invisible
				adContainer.setVisibility(View.INVISIBLE);
				params.height = 0;
				adContainer.setLayoutParams(params);
			} else {
				params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				adContainer.setLayoutParams(params);
				adContainer.setVisibility(View.VISIBLE);
			}		
		}

	}
	
}
