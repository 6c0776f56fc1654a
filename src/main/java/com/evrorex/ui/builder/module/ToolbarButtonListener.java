/*
 * Turns a click on a configured button into either a prompt of options or an action run for the
 * module. Both listener entry points lead into handleClick, which reads only the ButtonInfo,
 * module and extras fixed at construction. When extras are present, they are substituted into the
 * action template before ActionHandler runs it.
 */
package com.evrorex.ui.builder.module;

import android.view.MenuItem;
import android.view.View;

import com.evrorex.service.config.transfer.ButtonInfo;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.TemplateParser;
import com.evrorex.ui.framework.BaseActivity;

/**
 * Click handler of a configured button, in the action bar or in a toolbar: a button with a prompt
 * title and items offers its items, any other runs its action for the module.
 */
public class ToolbarButtonListener implements MenuItem.OnMenuItemClickListener, View.OnClickListener {
	private BaseActivity baseActivity;
	private Modules module;
	private ButtonInfo button;
	private FeedStoryModel story;
	private CompactMap<String, String> extras;

	public ToolbarButtonListener(BaseActivity baseActivity, Modules module, ButtonInfo button, FeedStoryModel story, CompactMap<String, String> extras) {
		this.baseActivity = baseActivity;
		this.module = module;
		this.button = button;
		this.story = story;
		this.extras = extras;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		handleClick();
		// Returning true tells the menu that the click was consumed.
		return true;
	}

	@Override
	public void onClick(View view) {
		handleClick();
	}

	public void handleClick() {
		// An empty item list counts as no prompt, so such a button falls through to its action. A
		// button with neither prompt items nor an action does nothing.
		if (button.getPromptTitle() != null && button.getItems() != null && button.getItems().size() > 0) {
			ActionHandler.promptOptions(baseActivity, module, button.getPromptTitle(), button.getItems());
		} else if (button.getAction() != null) {
			// values given with the toolbar (such as a camera's host and port) fill the action's template
			String action = extras != null && !extras.isEmpty() ? TemplateParser.getInstance().parse(button.getAction(), extras) : button.getAction();
			ActionHandler.getInstance().handleAction(baseActivity, module, action);
		}
	}

	public FeedStoryModel getStory() {
		return story;
	}

	public CompactMap<String, String> getExtras() {
		return extras;
	}
}
