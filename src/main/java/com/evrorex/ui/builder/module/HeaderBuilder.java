/*
 * Resolves the title first, then takes one of two paths. With holo and an action bar, the title
 * goes to the action bar and the layout's header wrapper is hidden. Otherwise the header wrapper
 * is shown. An empty text falls back to the module's tab title, and the text that wins goes
 * through localizeViaMustache. With neither text nor tab title, the title is empty.
 */
package com.evrorex.ui.builder.module;

import android.app.ActionBar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.evrorex.R;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.Settings;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.ui.builder.navigation.ActionBarBuilder;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helper.ConfigHelper;

/**
 * Builds the screen header. On holo the header is the action bar: its title (the given text, else
 * the module's tab title, in the logo bar text colour) and the Up arrow for modules with a parent;
 * the layout's own header area stays collapsed.
 */
public class HeaderBuilder {
	private static HeaderBuilder instance = new HeaderBuilder();

	protected HeaderBuilder() {
	}

	public static HeaderBuilder getInstance() {
		return instance;
	}

	public void build(final BaseActivity baseActivity, final Modules module, final SLNavigationLocation navLocation, final String text) {
		String title = text;
		if (ConvertHelper.isEmpty(title) && module != null) {
			title = module.getTabTitle();
		}
		title = title == null ? "" : ConfigHelper.localizeViaMustache(title);

		View header = baseActivity.findViewById(R.id.header_wrapper);
		ActionBar actionBar = baseActivity.getActionBar();

		if (ActionBarBuilder.getInstance().isHolo() && actionBar != null) {
			if (header != null) {
				header.setVisibility(View.GONE);
			}

			SpannableString spannedTitle = new SpannableString(title);
			Settings settings = Session.getInstance().getConfig().getSettings();
			if (settings != null && !ConvertHelper.isEmpty(settings.getLogoBarTextColor())) {
				// The span covers the whole title, from 0 to its length. Without a logo bar colour
				// setting, the action bar's default text colour remains.
				spannedTitle.setSpan(new ForegroundColorSpan(ConvertHelper.hexToDecimal(settings.getLogoBarTextColor())), 0, spannedTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			actionBar.setTitle(spannedTitle);
			// Up shows for a module with a parent. It also shows on a detail location when
			// ActionBarBuilder reports the activity as a detail; && binds tighter than ||, so that
			// case needs both parts. A null module never shows Up.
			actionBar.setDisplayHomeAsUpEnabled(module != null && (module.getParent() != null || navLocation == SLNavigationLocation.detail && ActionBarBuilder.getInstance().isDetail(baseActivity)));
		} else if (header != null) {
			header.setVisibility(View.VISIBLE);
		}
	}
}
