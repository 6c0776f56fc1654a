/*
 * Builds the detail screen of one voice channel from a story's data map. build picks the request's
 * story, or else the session's current story, and show fills the layout. The join button toggles
 * membership through the VivoxHelper singleton. showState is the single place where "in this
 * channel" is decided and shown; it runs once on show and again after every click.
 */
package com.evrorex.ui.builder.module;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evrorex.R;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.builder.navigation.ActionBarBuilder;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helper.ConfigHelper;
import com.evrorex.ui.helper.VivoxHelper;

import java.util.Map;

/**
 * Detail screen of a voice chat channel: its title, whether the user is in it, and a button that
 * joins or leaves it. The channel story's data holds title, server, username, password, channel.
 */
public class VivoxBuilder {

	private static VivoxBuilder instance = new VivoxBuilder();

	private VivoxBuilder() {

	}

	public static VivoxBuilder getInstance() {
		return instance;
	}

	public void build(final BaseActivity baseActivity, RequestInfo requestInfo) throws ABSystemException {
		// A request without its own story falls back to the session's current story.
		FeedStoryModel story = requestInfo.getStory() != null ? requestInfo.getStory() : Session.getInstance().getCurrentStory();
		if (story == null || story.getData() == null) {
			// Throwing here stops the detail layout from being shown with no data to fill it.
			throw new ABSystemException("No voice channel to show");
		}
		final Map data = story.getData();
		ActionBarBuilder.getInstance().showDetailLayout(baseActivity, requestInfo, R.layout.vivox_detail, new Runnable() {
			@Override
			public void run() {
				show(baseActivity, data);
			}
		});
	}

	/**
	 * Fills the channel layout shown and makes its button join or leave the channel.
	 */
	void show(final BaseActivity baseActivity, final Map data) {
		// A null channel is never treated as joined, so the button then always offers to join.
		final String channel = (String) data.get("channel");
		((TextView) baseActivity.findViewById(R.id.vivox_channel_title)).setText(String.valueOf(data.get("title")));
		final TextView status = (TextView) baseActivity.findViewById(R.id.vivox_status);
		final Button joinButton = (Button) baseActivity.findViewById(R.id.vivox_join_button);
		showState(status, joinButton, channel);

		joinButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				VivoxHelper vivoxHelper = VivoxHelper.getInstance();
				// Leaving happens only when the helper is in chat on this very channel. Being in
				// chat on another channel, or not in chat at all, leads to a join.
				if (vivoxHelper.isInChat() && channel != null && channel.equals(vivoxHelper.getChannel())) {
					vivoxHelper.quit();
				} else {
					((ABApplication) baseActivity.getApplication()).stopMedia();
					vivoxHelper.join((String) data.get("server"), (String) data.get("username"), (String) data.get("password"), channel);
				}
				// The labels are refreshed straight after the call, from whatever state the helper
				// reports at that moment.
				showState(status, joinButton, channel);
			}
		});
	}

	private void showState(TextView status, Button joinButton, String channel) {
		// The test is the same as in the click handler, so the labels and the click action always
		// agree.
		boolean inChannel = VivoxHelper.getInstance().isInChat() && channel != null && channel.equals(VivoxHelper.getInstance().getChannel());
		status.setText(ConfigHelper.localize(inChannel ? "vivox_in_channel" : "vivox_not_in_channel"));
		joinButton.setText(ConfigHelper.localize(inChannel ? "vivox_leave" : "vivox_join"));
	}
}
