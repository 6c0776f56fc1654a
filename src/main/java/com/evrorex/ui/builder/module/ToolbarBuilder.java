/*
 * Rebuilds the toolbar from scratch on every call. It clears the container, finds the button set
 * by the trimmed id in the settings' button sets, and inflates one toolbar_button for each button
 * that passes the filters. A button is skipped when it lacks a location or normal image, or when
 * its location is not in locations. It is also skipped when ActionHandler does not support its
 * action and it has no items. The container ends visible only when at least one button was added.
 */
package com.evrorex.ui.builder.module;

import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.evrorex.R;
import com.evrorex.service.config.transfer.ButtonInfo;
import com.evrorex.service.config.transfer.ButtonSet;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Settings;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.service.util.BookmarkHelper;
import com.evrorex.service.util.BookmarkType;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.ImageStatic;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.framework.Session;

import java.util.Map;
import java.util.Set;

/**
 * Fills a toolbar container with the buttons of a button set whose location is one of the given
 * (lower-cased) locations. Each button root is tagged with its action and holds the ImageButton
 * toolbar_button_imagebutton, which BaseActivity.updateToolbar redraws on a toggle.
 */
public class ToolbarBuilder {
	private static ToolbarBuilder instance = new ToolbarBuilder();

	protected ToolbarBuilder() {
	}

	public static ToolbarBuilder getInstance() {
		return instance;
	}

	/**
	 * Empties and hides the toolbar; a null container is ignored.
	 */
	public void hide(LinearLayout toolbarContainer) {
		if (toolbarContainer != null) {
			toolbarContainer.removeAllViews();
			toolbarContainer.setVisibility(View.GONE);
		}
	}

	public void build(BaseActivity baseActivity, LinearLayout toolbarContainer, Set<String> locations, String buttonSetId, FeedStoryModel story, Map<String, ?> extras) throws ABSystemException {
		if (toolbarContainer == null) {
			return;
		}
		toolbarContainer.removeAllViews();

		Settings settings = Session.getInstance().getConfig().getSettings();
		Map<String, ButtonSet> buttonSettings = settings.getButtonSettings();
		// The id is trimmed for the lookup, so " share " finds the set "share". A missing set
		// hides the toolbar, which is already empty after removeAllViews above.
		if (buttonSetId == null || buttonSettings == null || !buttonSettings.containsKey(buttonSetId.trim())) {
			toolbarContainer.setVisibility(View.GONE);
			return;
		}

		// Extras are converted to strings once, and the same map goes to every button's listener.
		// A null value stays null.
		CompactMap<String, String> buttonExtras = new CompactMap<String, String>();
		if (extras != null) {
			for (Map.Entry<String, ?> entry : extras.entrySet()) {
				buttonExtras.put(entry.getKey(), entry.getValue() == null ? null : entry.getValue().toString());
			}
		}

		LayoutInflater inflater = LayoutInflater.from(baseActivity);
		for (ButtonInfo button : buttonSettings.get(buttonSetId.trim()).getButtonConfiguration()) {
			if (button == null || button.getLocation() == null || button.getNormalImageName() == null
					|| !locations.contains(button.getLocation().trim().toLowerCase())) {
				continue;
			}
			if (!ActionHandler.getInstance().isSupported(button.getAction()) && (button.getItems() == null || button.getItems().isEmpty())) {
				continue;
			}

			// With attachToRoot false the button is inflated against the container without being
			// added. addView below adds it only after it is fully set up.
			View buttonLayout = inflater.inflate(R.layout.toolbar_button, toolbarContainer, false);
			buttonLayout.setTag(button.getAction());
			ImageButton imageButton = (ImageButton) buttonLayout.findViewById(R.id.toolbar_button_imagebutton);

			// a bookmark button shows its toggled image while the story is bookmarked
			boolean toggled = story != null && button.getToggledImageName() != null && button.getAction() != null
					&& button.getAction().toLowerCase().endsWith("://togglebookmark")
					&& BookmarkHelper.isBookmarked(baseActivity, story, Session.getInstance().getCurrentModule(), BookmarkType.bookmark);
			BitmapDrawable drawable = new BitmapDrawable(baseActivity.getResources(),
					ImageStatic.getInstance().getOptimizedImage(toggled ? button.getToggledImageName() : button.getNormalImageName(), baseActivity));
			// A toggled button without its own toggled colour falls back to the normal colour, and
			// an empty colour leaves the image untinted. SRC_ATOP tints only the image's
			// non-transparent pixels.
			String color = toggled && button.getToggledImageColor() != null ? button.getToggledImageColor() : button.getNormalImageColor();
			if (!ConvertHelper.isEmpty(color)) {
				drawable.setColorFilter(ConvertHelper.hexToDecimal(color), PorterDuff.Mode.SRC_ATOP);
			}
			imageButton.setImageDrawable(drawable);
			imageButton.setContentDescription(button.getTitle());
			imageButton.setOnClickListener(new ToolbarButtonListener(baseActivity, Session.getInstance().getCurrentModule(), button, story, buttonExtras));

			toolbarContainer.addView(buttonLayout);
		}

		toolbarContainer.setVisibility(toolbarContainer.getChildCount() > 0 ? View.VISIBLE : View.GONE);
	}
}
