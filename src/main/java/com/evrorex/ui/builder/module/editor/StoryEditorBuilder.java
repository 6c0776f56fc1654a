/*
 * Opens the module's content form in edit mode, for a new story (null) or for an existing one. The
 * form is looked up in the session config by the module's contentFormId. When the module has no
 * form id, or no form matches it, nothing happens. An existing story is made the session's current
 * story before SurveyHelper builds the form with it.
 */
package com.evrorex.ui.builder.module.editor;

import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.SLFormModel;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helper.SurveyHelper;

/**
 * Creates or edits a story of a module through the module's content form (contentFormId) in
 * edit mode: the answers are posted to the story editor service and the answer comes back to
 * BaseActivity.callBack with the tag "edit", which reloads the current story.
 */
public class StoryEditorBuilder {
	private static StoryEditorBuilder instance = new StoryEditorBuilder();

	private StoryEditorBuilder() {
	}

	public static StoryEditorBuilder getInstance() {
		return instance;
	}

	/**
	 * @param story the story to edit, or null to create a new one
	 * @param position the story's position in its feed
	 */
	public void build(BaseActivity baseActivity, Modules module, FeedStoryModel story, int position) {
		if (module == null || ConvertHelper.isEmpty(module.getContentFormId())) {
			return;
		}
		// The id is lowercased and trimmed before the lookup, so a form is found only under its
		// lowercased id.
		SLFormModel form = Session.getInstance().getConfig().getForms().get(module.getContentFormId().toLowerCase().trim());
		if (form == null) {
			return;
		}
		if (story != null) {
			// Creating a story leaves the session's current story as it was.
			Session.getInstance().setCurrentStory(position, story);
		}
		// The true flag builds the form in edit mode, and the story given, or null, is passed
		// along with it.
		SurveyHelper.buildForm(baseActivity, module, form, null, null, true, story);
	}
}
