/*
 * A ScrollView that holds a search bar container above a list or grid and decides, for every
 * touch, whether to scroll itself, pass the event to the search bar container, or pass it to the
 * content list shifted into that list's coordinates. The decision uses the raw touch positions and
 * the scrollPending flag, which carry over between events. onFinishInflate runs findViews,
 * applyLogoBarColor and setupAccessoryButton in that order. setContentList must be called before
 * events can reach the list. A pull-to-refresh parent is disabled on each ACTION_DOWN and enabled
 * again on ACTION_UP or ACTION_CANCEL, or during a mostly vertical drag.
 */
package com.evrorex.ui.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.evrorex.iCamViewer.R;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.StringUtils;
import com.evrorex.ui.adapters.SearchableAdapter;
import com.evrorex.ui.framework.AppContext;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;

import info.hoang8f.android.segmented.SegmentedGroup;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * This class is a ScrollView that has special handling for search disabling/enabling to allow
 * a view to disappear/appear given the gesture.
 */
public class SearchRevealScrollView extends ScrollView {
	/**
	 * A value of -1 means the padding has not been computed yet; addBottomPadding computes it once
	 * from 43dp.
	 */
	private int bottomPadding = -1;

	private View searchBarContainer;
	private ABSearchBar searchBar;
	private ViewGroup contentList;
	private SegmentedGroup toggleGroup;
	private AppCompatImageView accessoryButton;

	/**
	 * Starting at -1 makes the first event count as moving down for any raw Y of -1 or more.
	 */
	private float lastRawY = -1;
	private float lastRawX = -1;
	/**
	 * Recorded on ACTION_DOWN, then used to build the synthetic down event and to measure the drag
	 * direction.
	 */
	private float downRawY = -1;
	private float downRawX = -1;

	private LocateListener listener;

	/**
	 * Set while the search bar is visible and this view can still scroll, so that the first event
	 * passed to the list afterwards is a fresh ACTION_DOWN.
	 */
	private boolean scrollPending = false;

	public SearchRevealScrollView(final Context context) {
		super(context);
		initView();
	}

	public SearchRevealScrollView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public SearchRevealScrollView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	private boolean forwardTouchEvent(MotionEvent ev) {
		// The event is moved in place by scrollY minus the container height, for example by -120
		// when scrollY is 0 and the container is 120 tall, so the list receives y positions
		// measured from its own top.
		ev.offsetLocation(0, this.getScrollY() - searchBarContainer.getHeight());
		if (contentList != null)
			return contentList.dispatchTouchEvent(ev);
		else
			return false;
	}

	private void dispatchDownToContent(MotionEvent ev) {
		// The offset includes the height of the content list's first child; a missing list or
		// an empty one contributes no height.
		View firstChild = contentList != null ? contentList.getChildAt(0) : null;
		int offset = searchBar.getHeight() + (firstChild != null ? firstChild.getHeight() : 0);
		// The new event starts at the recorded down Y less the offset, and its action is forced to
		// ACTION_DOWN so the list starts a new gesture partway through. It is recycled after
		// dispatch because obtain takes it from a pool.
		MotionEvent event = MotionEvent.obtain(ev.getDownTime(), ev.getEventTime(), ev.getAction(), ev.getX(), downRawY - offset, ev.getMetaState());
		event.setAction(MotionEvent.ACTION_DOWN);
		if (contentList != null)
			contentList.dispatchTouchEvent(event);
		event.recycle();
	}

	/**
	 * This method scrolls past the search bar so that it is hidden
	 */
	public void scrollToSearchBar() {
		// The layout params must be MarginLayoutParams, or the cast throws. With margins of 8 and
		// a height of 48, the view scrolls to 64, just past the bar. The scroll is posted so it
		// runs after pending layout.
		int topMargin = ((ViewGroup.MarginLayoutParams) searchBar.getLayoutParams()).topMargin;
		int bottomMargin = ((ViewGroup.MarginLayoutParams) searchBar.getLayoutParams()).bottomMargin;
		final int bottom = topMargin + searchBar.getHeight() + bottomMargin;
		this.post(new Runnable() {
			public void run() {
				SearchRevealScrollView.this.scrollTo(0, bottom);
				scrollPending = false;
			}
		});
	}

	/**
	 * Only a direct PtrClassicFrameLayout parent is affected; any other parent is left unchanged.
	 */
	private void disableParentRefresh() {
		if (getParent() instanceof PtrClassicFrameLayout)
			((PtrClassicFrameLayout) getParent()).setEnabled(false);
	}

	private void enableParentRefresh() {
		if (getParent() instanceof PtrClassicFrameLayout)
			((PtrClassicFrameLayout) getParent()).setEnabled(true);
	}

	private void initView() {
		this.setClickable(true);
		this.setVerticalScrollBarEnabled(false);
	}

	/**
	 * Returns true for an AbsListView or a StickyListHeadersListView unless its adapter is a
	 * SearchableAdapter whose filter is off while the search bar has no focus. Any other content
	 * type, or no content, gives false.
	 */
	private boolean canRevealSearchBar() {
		if (contentList instanceof AbsListView) {
			AbsListView list = (AbsListView) contentList;

			if (searchBar != null && list.getAdapter() instanceof SearchableAdapter)
				if (!((SearchableAdapter) list.getAdapter()).filterEnabled && !searchBar.hasFocus())
						return false;

			return true;
		} else if (contentList instanceof StickyListHeadersListView) {
			StickyListHeadersListView list = (StickyListHeadersListView) contentList;

			if (searchBar != null && list.getAdapter() instanceof SearchableAdapter)
				if (!((SearchableAdapter) list.getAdapter()).filterEnabled && !searchBar.hasFocus())
						return false;

			return true;
		}
		return false;
	}

	/**
	 * Only a GridView or a StickyListHeadersListView is reset to its first item.
	 */
	private void scrollContentToTop() {
		if (contentList instanceof GridView)
			((GridView) contentList).setSelection(0);
		else if (contentList instanceof StickyListHeadersListView)
			((StickyListHeadersListView) contentList).getWrappedList().setSelection(0);
	}

	/**
	 * The content counts as at the top when it has no children, or when its first child sits at
	 * top 0 and is position 0. Other content types count as not at the top.
	 */
	private boolean isContentAtTop() {
		if (contentList instanceof AbsListView) {
			AbsListView list = (AbsListView) contentList;

			if (list.getChildCount() == 0 || (list.getChildAt(0).getTop() == 0 && list.getFirstVisiblePosition() == 0))
				return true;
			else
				return false;
		} else if (contentList instanceof StickyListHeadersListView) {
			StickyListHeadersListView list = (StickyListHeadersListView) contentList;

			if (list.getListChildCount() == 0 || (list.getListChildAt(0).getTop() == 0 && list.getFirstVisiblePosition() == 0))
				return true;
			else
				return false;
		}

		return false;
	}

	private void setupAccessoryButton() {
		accessoryButton = (AppCompatImageView) findViewById(R.id.search_view_accessory_btn);
		accessoryButton.setSoundEffectsEnabled(false);

		// Location support stays off unless the configuration has the key; toBoolean falls back to
		// false.
		boolean shouldSupportLocation = false;
		CompactMap<String, String> config = AppContext.getInstance().getConfiguration().getGenericDictionary();
		if (config.containsKey("shouldSupportLocation"))
			shouldSupportLocation = StringUtils.toBoolean(config.get("shouldSupportLocation"), false);

		setupGpsButton(shouldSupportLocation);
		final boolean supportsLocation = shouldSupportLocation;

		// While the search bar has focus, the button shows a tinted close icon that clears focus.
		// When focus is lost, the GPS setup runs again.
		searchBar.setListener(new ABSearchBar.SearchBarListener() {
			@Override
			public void onSearchActiveChanged(boolean focused) {
				if (focused) {
					accessoryButton.setVisibility(View.VISIBLE);
					Drawable d = DrawableCompat.wrap(getResources().getDrawable(R.drawable.custom_x));
					// The tint comes from the shell tab text colour in settings, with white as the
					// fallback.
					DrawableCompat.setTint(d, StringUtils.toColor(AppContext.getInstance().getSession().getSettings().getShellTabTextColor(), Color.WHITE));
					accessoryButton.setImageDrawable(d);
					accessoryButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							searchBar.clearFocus();
						}
					});
				} else {
					setupGpsButton(supportsLocation);
				}
			}
		});
	}

	private void applyLogoBarColor() {
		LinearLayout logoBar = (LinearLayout) findViewById(R.id.search_bar_container);
		logoBar.setBackgroundColor(StringUtils.toColor(AppContext.getInstance().getSession().getSettings().getLogoBarColor()));
	}

	private void setupGpsButton(boolean shouldSupportLocation) {
		if (shouldSupportLocation) {
			Drawable d = DrawableCompat.wrap(getResources().getDrawable(R.drawable.gps_locator_icon));
			DrawableCompat.setTint(d, StringUtils.toColor(AppContext.getInstance().getSession().getSettings().getShellTabTextColor(), Color.WHITE));

			accessoryButton.setImageDrawable(d);
			accessoryButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					if (listener != null)
						listener.onLocateRequested();
				}
			});
		} else {
			// With location off, the button is hidden entirely.
			accessoryButton.setVisibility(View.GONE);
		}
	}

	// <editor-fold desc="Padding Modifier">
	public void addBottomPadding() {
		// The dp value is converted only once; at a density of 2.0, 43dp becomes 86 px. setPadding
		// also sets the left, top and right padding to 0.
		if (bottomPadding == -1)
			bottomPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 43, getContext().getResources()
					.getDisplayMetrics());
		if (contentList != null)
			contentList.setPadding(0, 0, 0, bottomPadding);
	}

	public void removeBottomPadding() {
		if (contentList != null)
			contentList.setPadding(0, 0, 0, 0);
	}
	// </editor-fold>

	/**
	 * This method locates views by id if they have not already been provided.
	 */
	public void findViews() {
		// Views already assigned are kept. A visible search bar removes the bottom padding and a
		// hidden one adds it.
		if (searchBarContainer == null)
			searchBarContainer = findViewById(R.id.search_bar_container);
		if (searchBar == null)
			searchBar = (ABSearchBar) findViewById(R.id.searchView);
		if (toggleGroup == null)
			toggleGroup = (SegmentedGroup) findViewById(R.id.search_bar_toggle);
		if (searchBar != null) {
			if (searchBar.getVisibility() == View.VISIBLE)
				removeBottomPadding();
			else
				addBottomPadding();
		}
	}

	// <editor-fold desc="Touch Interceptor">
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The direction is compared with the previous event before lastRawY is updated, so an
		// unchanged Y counts as moving down.
		boolean isMovingDown = lastRawY <= ev.getRawY();
		lastRawY = ev.getRawY();
		lastRawX = ev.getRawX();
		boolean contentIsAtTop = isContentAtTop();
		boolean canReveal = canRevealSearchBar();
		// True only while the search bar is visible and the scroll child extends below the visible
		// area. This requires searchBar and child 0 to exist.
		boolean canScroll = (searchBar.getVisibility() == VISIBLE && (getChildAt(0).getBottom()) > (getHeight() + getScrollY()));
		
		if ((ev.getActionMasked() == MotionEvent.ACTION_DOWN || ev.getActionMasked() == MotionEvent.ACTION_MOVE)
				&& canScroll)
			scrollPending = true;
		
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			disableParentRefresh();
			downRawY = ev.getRawY();
			downRawX = ev.getRawX();
		}
		
		// The list takes the event when this view cannot scroll, the gesture is not a downward
		// pull at the top of the content, and revealing is not allowed.
		if (!canScroll && (!isMovingDown || !contentIsAtTop) && !canReveal) {
			if (scrollPending) {
				dispatchDownToContent(ev);
				scrollPending = false;
			} else {
				forwardTouchEvent(ev);
			}
		} else if (!canReveal && contentIsAtTop && searchBar.getVisibility() == VISIBLE) {
			// Let the scroll view itself handle the gesture
			float dx = Math.abs(downRawX - lastRawX);
			// Refresh is enabled only for a mostly vertical drag; dx 5 and dy 30 enables it.
			float dy = Math.abs(downRawY - lastRawY);
			if (dy > dx)
				enableParentRefresh();
			super.dispatchTouchEvent(ev);
		} else {
			// The hit rectangle is in this view's coordinates, so ev.getX and ev.getY can be
			// tested against it directly.
			Rect clickRect = new Rect();
			searchBarContainer.getHitRect(clickRect);
			if (clickRect.contains((int) ev.getX(), (int) ev.getY())) {
				searchBarContainer.dispatchTouchEvent(ev);
				// With no content list, the method returns here, before the ACTION_UP and
				// ACTION_CANCEL handling below.
				if (contentList == null)
					return true;
				contentList.post(new Runnable() {
					@Override
					public void run() {
						if (!canRevealSearchBar()) {
							scrollContentToTop();
						}
					}
				});
			} else {
				forwardTouchEvent(ev);
			}
		}
		// The list is always told when the gesture ends so it can finish its own touch handling,
		// even when it already received this event above.
		if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
			enableParentRefresh();
			forwardTouchEvent(ev);
		}
		
		// Always consume the event
		return true;
	}
	// </editor-fold>

	// <editor-fold desc="View Event Handlers">
	@Override
	public void onFinishInflate() {
		// findViews must run first, because the later calls use the search bar and its container.
		super.onFinishInflate();
		findViews();
		applyLogoBarColor();
		setupAccessoryButton();
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// When the view becomes visible, it scrolls back to show the search bar if revealing is
		// allowed. The list is then reset to its top, in a post, if this view can still scroll and
		// the list is scrolled down.
		if (visibility == VISIBLE) {
			if (canRevealSearchBar()) {
				scrollTo(0, 0);
			}
			boolean canScroll = (getChildAt(0).getBottom() > (getHeight() + getScrollY()));
			if (canScroll && !isContentAtTop()) {
				// Scroll the content area
				if (contentList != null) {
					contentList.post(new Runnable() {
						@Override
						public void run() {
							scrollContentToTop();
						}
					});
				}
			}
		} else {
			// A hidden view drops any pending synthetic down event.
			scrollPending = false;
		}
	}
	// </editor-fold>

	// <editor-fold desc="Getters and Setters">
	public void setContentList(ViewGroup listOrGrid) {
		// Until this is set, forwarded events return false, and the top check and reveal check
		// both give false.
		this.contentList = listOrGrid;
	}

	public void setListener(LocateListener listener) {
		this.listener = listener;
	}
	// </editor-fold>

	public interface LocateListener {
		/**
		 * Called when the GPS button is clicked, if a listener is set.
		 */
		public void onLocateRequested();
	}
}
