/*
 * Shows feed story detail pictures as a sliding window of child ImageViews. imagePosition indexes
 * the story list, while views for neighbouring stories are added lazily and trimmed so only a few
 * children exist. imageViewArrayList mirrors the child order, so insertions and removals go
 * through addView and removeView to keep both in step. setFeedInfo and setBaseActivity must be
 * called before navigating, since positions are checked against the story list and images load
 * through the activity.
 */
package com.evrorex.ui.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.util.LoadImagesAsyncTask;
import com.evrorex.ui.framework.BaseActivity;

import java.util.ArrayList;

public class ImageFlipper extends ViewFlipper {
	
	private int imagePosition;
	private BaseActivity baseActivity;
	private ArrayList<ImageView> imageViewArrayList;
	private FeedInfo feedInfo;
	
	public ImageFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
		imagePosition = 0;
		imageViewArrayList = new ArrayList<ImageView>();
	}
	
	/**
	 * True for the last story; with 5 stories that is position 4.
	 */
	public boolean lastPosition(int imagePosition) {
		if ((imagePosition + 1) == feedInfo.getStories().size()) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Called after a forward flip. It advances the position and appends the following story's view
	 * unless the new position is the last. It drops the first child when more than three exist or
	 * the end is reached, then displays child 1. For example, with children for stories 0 to 2 at
	 * position 1, moving to 2 appends story 3, removes story 0 and shows story 2.
	 */
	public void showNextUpdate() {
		if (lastPosition(imagePosition)) {
			
		} else {
			imagePosition++;
			
			if (!lastPosition(imagePosition)) {
				addView(baseActivity, imagePosition + 1, false);
			}
			
			if (getChildCount() > 3 || lastPosition(imagePosition)) {
				removeView(0);
				setDisplayedChild(1);
			}
		}
	}
	
	@Override
	public void showNext() {
		if (lastPosition(imagePosition)) {
			
		} else {
			super.showNext();
		}
	}
	
	/**
	 * Mirrors showNextUpdate: it steps back, prepends the previous story's view and displays child
	 * 1. It drops the last child when more than three exist or the position reaches 0.
	 */
	public void showPreviousUpdate() {
		if (imagePosition > 0) {
			imagePosition--;
			
			if (imagePosition > 0) {
				addView(baseActivity, imagePosition - 1, true);
				setDisplayedChild(1);
			}
			
			if (getChildCount() > 3 || imagePosition == 0) {
				removeView(getChildCount() - 1);
			}
		}
	}
	
	@Override
	public void showPrevious() {
		if (imagePosition > 0) {
			super.showPrevious();
		}
	}
	
	/**
	 * The index must be valid for both the children and the mirrored list.
	 */
	public void removeView(int view) {
		removeViewAt(view);
		imageViewArrayList.remove(view);
	}
	
	/**
	 * Starts an asynchronous load of the story's detail picture into a new ImageView. Any failure,
	 * such as an out-of-range position, is swallowed and no view is added.
	 */
	public void addView(BaseActivity baseActivity, int position, boolean addToBeginning) {
		try {
			String pictureURL = ((FeedStoryModel) feedInfo.getStories().get(position)).getDetailPicUrl();
			ImageView imageView = new ImageView(baseActivity);
			new LoadImagesAsyncTask(baseActivity, imageView, 0, 0, true).execute(pictureURL);
			if (addToBeginning) {
				addView(imageView, 0);
				imageViewArrayList.add(0, imageView);
			}
			else {
				addView(imageView);
				imageViewArrayList.add(imageView);
			}
		}
		catch (Exception e) {
			// failures to add the image are ignored
		}
	}
	
	public BaseActivity getBaseActivity() {
		return baseActivity;
	}
	
	public void setBaseActivity(BaseActivity baseActivity) {
		this.baseActivity = baseActivity;
	}
	
	public FeedInfo getFeedInfo() {
		return feedInfo;
	}
	
	public void setFeedInfo(FeedInfo feedInfo) {
		this.feedInfo = feedInfo;
	}
	
	public int getImagePosition() {
		return imagePosition;
	}
	
	public void setImagePosition(int imagePosition) {
		this.imagePosition = imagePosition;
	}
	
	/**
	 * Returns null when the position lies outside the story list.
	 */
	public String getCurrentImageURL() {
		if (imagePosition < 0 || imagePosition >= feedInfo.getStories().size()) {
			return null;
		} else {
			return ((FeedStoryModel) feedInfo.getStories().get(imagePosition)).getDetailPicUrl();
		}
	}

}
