/*
 * Adds at most one character row to a detail view. The guards stop for apps that are not ps2, an
 * empty character map, a missing template, a background that is not a ViewGroup, or a row already
 * tagged characterRow. The character settings become the data of a throwaway FeedStoryModel, so
 * TemplateBuilder can draw them like a story row.
 */
package com.evrorex.ui.builder.module;

import android.view.View;
import android.view.ViewGroup;

import com.evrorex.R;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.SLTemplateModel;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.UserHelper;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.builder.template.TemplateBuilder;
import com.evrorex.ui.framework.Session;

import java.util.Map;

/**
 * Character data on detail screens (ps2 apps): when a character is selected and the module's
 * dictionary names a "storyTemplate", the character is drawn with that template at the top of
 * the screen's background container.
 */
public class CharBuilder {

	private static final String CHAR_ROW_TAG = "characterRow";

	private static final CharBuilder instance = new CharBuilder();

	public static CharBuilder getInstance() {
		return instance;
	}

	public void populateCharData(BaseActivity baseActivity, Modules module, View view) {
		if (!Session.getInstance().isPs2App() || module == null || view == null) {
			return;
		}
		Map<String, Object> charSettings = UserHelper.getCharSettings();
		// A missing storyTemplate entry leads to template id 0, the default passed to stringToInt.
		int templateId = ConvertHelper.stringToInt((String) module.getGenericDictionary().get(CategorizedAdapter.STORY_TEMPLATE), 0);
		SLTemplateModel template = Session.getInstance().getConfig().getTemplates().get(templateId);
		View container = view.findViewById(R.id.background);
		// The tag check makes repeated calls on the same view harmless: a second call finds the
		// existing row and returns.
		if (charSettings.isEmpty() || template == null || !(container instanceof ViewGroup) || container.findViewWithTag(CHAR_ROW_TAG) != null) {
			return;
		}
		FeedStoryModel story = new FeedStoryModel();
		story.setData(charSettings);
		try {
			View row = TemplateBuilder.getInstance().buildCustomRow(null, baseActivity, template, story, module, container);
			row.setTag(CHAR_ROW_TAG);
			((ViewGroup) container).addView(row, 0);
		} catch (Exception e) {
		}
	}
}
