/*
 * Stand-in for the pull-to-refresh widget library (com.handmark.pulltorefresh), which no
 * registry serves. Only the members the app calls; the pulling itself is done by the support
 * library's SwipeRefreshLayout, which wraps the refreshable view.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public abstract class PullToRefreshBase<T extends View> extends SwipeRefreshLayout {

	/** NONE turns pulling off; PULL_FROM_START is the default. */
	public enum Mode {
		NONE,
		PULL_FROM_START
	}

	/** Called when the user pulled the view down to refresh it. */
	public interface OnRefreshListener extends SwipeRefreshLayout.OnRefreshListener {
		/**
		 * Takes no argument, unlike the library's onRefresh, which is passed the refreshing view.
		 */
		void onRefresh();
	}

	private final T refreshableView;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.refreshableView = createRefreshableView(context, attrs);
		addView(this.refreshableView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	public T getRefreshableView() {
		return this.refreshableView;
	}

	public void setMode(Mode mode) {
		setEnabled(mode != Mode.NONE);
	}

	/** Ends the refresh indicator. */
	public void onRefreshComplete() {
		setRefreshing(false);
	}
}
