/*
 * Reads the image flipper's current position, takes that story from its FeedInfo and shows the
 * story's picture title and description in a message box.
 */
package com.evrorex.ui.builder.module;

import com.evrorex.R;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.helper.AlertBuilder;
import com.evrorex.ui.helper.ImageFlipper;

/**
 * A long press on the image viewer: shows the current picture's title and description (the
 * template's detailPicTitle and detailPicDescription), when it has any.
 */
public class ImageFlipperLongPressRunnable implements Runnable {

	private BaseActivity baseActivity;

	public ImageFlipperLongPressRunnable(BaseActivity baseActivity) {
		this.baseActivity = baseActivity;
	}

	@Override
	public void run() {
		ImageFlipper imageFlipper = (ImageFlipper) this.baseActivity.findViewById(R.id.imageFlipper);
		if (imageFlipper == null || imageFlipper.getFeedInfo() == null) {
			return;
		}
		FeedStoryModel story = imageFlipper.getFeedInfo().getStory(imageFlipper.getImagePosition());
		if (story == null) {
			return;
		}
		String title = ConvertHelper.isEmpty(story.getDetailPicTitle()) ? "" : story.getDetailPicTitle();
		String description = ConvertHelper.isEmpty(story.getDetailPicDescription()) ? "" : story.getDetailPicDescription();
		// Missing parts become empty strings and trim drops the joining newline. A story with only
		// a title shows just the title, and one with neither shows no box.
		String text = (title + "\n" + description).trim();
		if (text.length() > 0) {
			AlertBuilder.messageBox(this.baseActivity, text);
		}
	}
}
