/*
 * Turns a support SearchView into a module-driven search bar with up to five segmented tabs built
 * from the module's template options, and sends the query text and the checked tab id to the
 * module's feed listener. attach must run before the bar is used: it looks up the animator
 * container and toggle group, stores the adapter, binds the module and installs the query, focus
 * and click listeners. Focus changes go through FocusChangeListener, which posts a
 * VisibilityRunnable that calls collapseBar when focus is gained and expandBar when focus is lost.
 * lastQuery, selectedTab and the adapter's hasQuery flag are shared by the listeners, the margin
 * logic and the scroll reset.
 */
package com.evrorex.ui.views;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.evrorex.iCamViewer.R;
import com.evrorex.service.config.transfer.Module;
import com.evrorex.service.config.transfer.SLTemplateModel;
import com.evrorex.service.config.transfer.SLTemplateOptionsModel;
import com.evrorex.service.config.transfer.enums.SLModuleType;
import com.evrorex.service.util.StringUtils;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.adapters.SearchableAdapter;
import com.evrorex.ui.helpers.search.ModuleUtils;
import com.evrorex.ui.helpers.search.SearchBarMetrics;
import com.evrorex.ui.helpers.search.SearchBarStateManager;
import com.evrorex.ui.modules.ModuleView;
import com.evrorex.ui.framework.AppContext;

import info.hoang8f.android.segmented.SegmentedGroup;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ABSearchBar extends SearchView
{
	/**
	 * True from the start to the end of an expand or collapse animation; VisibilityRunnable does
	 * nothing while it is set.
	 */
	boolean animating = false;
	RelativeLayout animatorContainer;
	SegmentedGroup toggleGroup;
	SearchBarListener listener;
	SearchRevealScrollView revealScroll;
	/**
	 * The adapter given to attach; its hasQuery flag decides the list bottom margins and whether
	 * the scroll resets, so it must be set before either runs.
	 */
	private SearchableAdapter feedState;
	/**
	 * The query last sent to the feed listener, resent with the new tab id when the checked tab
	 * changes.
	 */
	private String lastQuery = "";
	/**
	 * Id of the checked tab button; ids run 1 to 5, and 1 matches the first tab, which bindModule
	 * checks.
	 */
	private int selectedTab = 1;
	/**
	 * Decides whether VisibilityRunnable shows the toggle group when the field gains focus.
	 */
	boolean hasMultipleTabs = false;

	public interface SearchBarListener
	{
		void onFocusChanged(boolean focused);
	}

	public ABSearchBar(Context context)
	{
		super(context);
		// Only this constructor sets the rounded background; inflated bars keep their XML
		// background.
		setBackgroundResource(R.drawable.rounded_boarder);
	}

	public ABSearchBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@TargetApi(21)
	public ABSearchBar(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Builds a themed radio button with weight 1.0, so the tabs share the group width equally, and
	 * inserts it at the given index. The id becomes the value that onCheckedChanged reports as the
	 * tab.
	 */
	private AppCompatRadioButton addRadioButton(Context context, int id, int index, String title)
	{
		Context contextThemeWrapper = new ContextThemeWrapper(context, R.style.RadioButton);
		RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,1.0f);
		AppCompatRadioButton toggle = new AppCompatRadioButton(contextThemeWrapper, null, 0);
		toggle.setId(id);
		toggle.setText(title);
		toggle.setSingleLine();
		toggle.setEllipsize(TextUtils.TruncateAt.END);
		toggle.setLayoutParams(layoutParams);
		toggle.setClickable(true);
		toggleGroup.addView(toggle, index, layoutParams);
		return toggle;
	}

	private void bindModule(Context context, final ModuleView module)
	{
		// A matching tag means this module is already bound, so its buttons and current selection
		// are kept.
		if ( toggleGroup.getTag() != null && toggleGroup.getTag().equals(module.getModule().getModuleId()))
			return;

		String color = AppContext.instance().getConfig().getSettings().getShellTabColor();
		int accentColor = StringUtils.parseColorOr(color,  0xFF000000);

		int textColor = StringUtils.parseColorOr(AppContext.instance().getConfig().getSettings().getShellTabTextColor(), 0xFFFFFFFF);
		// When the text and tab colors parse to the same value, white is passed as the second
		// color instead. For example, both black gives (black, white).
		toggleGroup.setTintColor(textColor, textColor == accentColor ? 0xFFFFFFFF : accentColor);
		// The tag is set before the template check, so a module without a template still counts as
		// bound and later calls return early.
		toggleGroup.setTag(module.getModule().getModuleId());

		if (module.getModule().getTemplate() == null)
			return;
		SLTemplateOptionsModel options = module.getModule().getTemplate().getOptions();
		// Clears the previous module's tabs before adding this module's tabs.
		toggleGroup.removeAllViews();

		String title = options.getSearchTitle1();
		if ( title != null && !title.isEmpty() ) {
			AppCompatRadioButton button = addRadioButton(context, 1, 0, title);
			// The first tab is checked before the change listener is attached, so binding does not
			// trigger a search.
			button.setChecked(true);
		}

		title = options.getSearchTitle2();
		if ( title != null && !title.isEmpty() ) {
			addRadioButton(context, 2, 1, title);
		}

		title = options.getSearchTitle3();
		if ( title != null && !title.isEmpty() ) {
			addRadioButton(context, 3, 2, title);
		}

		title = options.getSearchTitle4();
		if ( title != null && !title.isEmpty() ) {
			addRadioButton(context, 4, 3, title);
		}

		title = options.getSearchTitle5();
		if ( title != null && !title.isEmpty() ) {
			addRadioButton(context, 5, 4, title);
		}

		if ( toggleGroup.getChildCount() > 1 )
			hasMultipleTabs = true;

		toggleGroup.updateBackground();
		toggleGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int i)
			{
				// i is the checked button id (1 to 5). The last query is rerun against the new
				// tab.
				selectedTab = i;
				if (module.getFeedListener() != null)
					module.getFeedListener().onSearch(lastQuery, i);
			}
		});
	}

	/**
	 * Called when the field loses focus. It records the state, updates the margins, then animates
	 * the container's top padding from its current value to 0 over 300 ms. Starting from the
	 * current padding lets an interrupted animation continue without a jump.
	 */
	void expandBar(BaseActivity activity)
	{
		SearchBarStateManager.get().markExpanded(activity);
		ModuleUtils.enterSearch(activity);
		adjustMargins(activity);

		ValueAnimator animator = ValueAnimator.ofInt(animatorContainer.getPaddingTop(), 0);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator animation)
			{
				animatorContainer.setPadding(0, (Integer) animation.getAnimatedValue(), 0, 0);
			}
		});
		animator.addListener(new Animator.AnimatorListener()
		{
			@Override
			public void onAnimationStart(Animator animation)
			{
				animating = true;
			}

			@Override
			public void onAnimationEnd(Animator animation)
			{
				// Once the bar is fully shown, the reveal scroll snaps back to the bar unless a
				// query is active.
				resetScroll();
				animating = false;
			}

			@Override
			public void onAnimationCancel(Animator animation)
			{

			}

			@Override
			public void onAnimationRepeat(Animator animation)
			{

			}

		});
		animator.setDuration(300);
		animator.start();
	}

	/**
	 * Called when the field gains focus. It animates the container's top padding down to minus the
	 * bar height, which slides the content up by one bar height.
	 */
	void collapseBar(BaseActivity activity)
	{
		SearchBarStateManager.get().markCollapsed(activity);
		ModuleUtils.exitSearch(activity);
		adjustMargins(activity);
		
		ValueAnimator animator = ValueAnimator.ofInt(animatorContainer.getPaddingTop(), -SearchBarMetrics.heightPx());
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator animation)
			{
				animatorContainer.setPadding(0, (Integer) animation.getAnimatedValue(), 0, 0);
			}
		});
		animator.addListener(new Animator.AnimatorListener()
		{
			@Override
			public void onAnimationStart(Animator animation)
			{
				animating = true;
			}

			@Override
			public void onAnimationEnd(Animator animation)
			{
				animating = false;
			}

			@Override
			public void onAnimationCancel(Animator animation)
			{

			}

			@Override
			public void onAnimationRepeat(Animator animation)
			{

			}
		});
		animator.setDuration(300);
		animator.start();
	}

	/**
	 * The margin is the bar's full vertical footprint; for example, a top margin of 8, a height of
	 * 48 and a bottom margin of 8 give 64 px. It is applied as the bottom margin of the feed list
	 * and the grid only while search is shown and a query is present; otherwise the bottom margin
	 * is 0. The bar needs MarginLayoutParams and both lists need LinearLayout params, or the casts
	 * fail.
	 */
	private void adjustMargins(BaseActivity activity)
	{
		StickyListHeadersListView feedList = (StickyListHeadersListView)activity.findViewById(R.id.generic_feed_list_view);
		GridView gridList = (GridView)activity.findViewById(R.id.genericfeed_GridView);
		int margin = (int)(((ViewGroup.MarginLayoutParams) getLayoutParams()).topMargin + this.getHeight() + ((ViewGroup.MarginLayoutParams) getLayoutParams()).bottomMargin);
		if ( feedList != null ) {
			if (ModuleUtils.isSearchShown(activity) && feedState.hasQuery ) {
				LinearLayout.LayoutParams feedLayout = (LinearLayout.LayoutParams) feedList.getLayoutParams();
                feedLayout.bottomMargin = margin;
				feedList.setLayoutParams(feedLayout);
			} else {
				LinearLayout.LayoutParams feedLayout = (LinearLayout.LayoutParams) feedList.getLayoutParams();
				feedLayout.bottomMargin = 0;
				feedList.setLayoutParams(feedLayout);
			}
		}
		if ( gridList != null ) {
			if (ModuleUtils.isSearchShown(activity) && feedState.hasQuery ) {
				LinearLayout.LayoutParams gridLayout = (LinearLayout.LayoutParams) gridList.getLayoutParams();
                gridLayout.bottomMargin = margin;
				gridList.setLayoutParams(gridLayout);
			} else {
				LinearLayout.LayoutParams gridLayout = (LinearLayout.LayoutParams) gridList.getLayoutParams();
				gridLayout.bottomMargin = 0;
				gridList.setLayoutParams(gridLayout);
			}
		}
	}

	private void resetScroll()
	{
		if (revealScroll == null) return;
		// An active query keeps the results where they are instead of jumping back to the bar.
		if ( feedState.hasQuery ) return;
		revealScroll.scrollToSearchBar();
	}

	/**
	 * Sets the query text to 14 sp, silences click sounds, and disables the close button and makes
	 * it transparent, so the query cannot be cleared through it.
	 */
	private void styleInternalViews()
	{
		((AutoCompleteTextView) findViewById(org.altbeacon.beacon.R.id.search_src_text)).setTextSize(14);
		((AppCompatImageView) findViewById(org.altbeacon.beacon.R.id.search_button)).setSoundEffectsEnabled(false);
		AppCompatImageView closeButton = (AppCompatImageView) findViewById(org.altbeacon.beacon.R.id.search_close_btn);
		closeButton.setEnabled(false);
		closeButton.setImageDrawable(getResources().getDrawable(R.color.transparent));
		this.setSoundEffectsEnabled(false);
	}

	/**
	 * Moves focus to the scroll content so the search field loses it. Does nothing if the reveal
	 * scroll or its content is not found.
	 */
	final void focusContent()
	{
		if (revealScroll == null)
			return;
		View view = revealScroll.findViewById(R.id.scroll_content);
		if ( view != null )
			view.requestFocus();
	}

	public void attach(final BaseActivity activity, final ModuleView module, final SearchableAdapter adapter)
	{
		// Both views must be found before bindModule, which writes to the toggle group.
		animatorContainer = (RelativeLayout) activity.findViewById(R.id.content_animator_container);
		toggleGroup = (SegmentedGroup) activity.findViewById(R.id.search_bar_toggle);
		feedState = adapter;
		bindModule(activity, module);
		setOnQueryTextListener(new SearchView.OnQueryTextListener()
		{
			// Read once per attach from the module's generic dictionary. It defaults to false when
			// the key is absent or cannot be parsed.
			boolean feedSearch = StringUtils.parseBooleanOr((String)module.getModule().getGenericDictionary().get("isFeedSearch"), false);
			@Override
			public boolean onQueryTextSubmit(String s)
			{
				// Without a feed listener, a submit is ignored. Otherwise the query is stored,
				// sent with the current tab, and the keyboard is hidden using the window token of
				// the focused view.
				if (module.getFeedListener() != null)
				{
					lastQuery = s;
					module.getFeedListener().onSearch(s, selectedTab);
					InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					if ( manager != null )
					{
						View view = activity.getCurrentFocus();
						if ( view != null )
							manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
					}

					// In feed-search mode, focus moves to the content and hasQuery is cleared
					// after the submit.
					if ( feedSearch ) {
						focusContent();
						adapter.hasQuery = false;
					}
				}

				return true;
			}

			@Override
			public boolean onQueryTextChange(String s)
			{
				// hasQuery follows the text on every call, including in feed-search mode. In that
				// mode searches are sent only from onQueryTextSubmit.
				adapter.hasQuery = !StringUtils.isEmpty(s);
				if ( feedSearch )
					return true;

				// Text with at least one non-space character is sent untrimmed. Blank text such as
				// "  " is sent as "" and clears lastQuery.
				if ( s != null && module.getFeedListener() != null )
				{
					if ( s.trim().length() >= 1 )
					{
						lastQuery = s;
						module.getFeedListener().onSearch(s, selectedTab);
					}
					else
					{
						lastQuery = "";
						module.getFeedListener().onSearch("", selectedTab);
					}
				}
				return true;
			}
		});

		// This listener drives the expand and collapse animations, via VisibilityRunnable.
		setOnQueryTextFocusChangeListener(new FocusChangeListener(this, activity, adapter));

		setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A tap anywhere on the bar opens the query field.
				ABSearchBar.this.setIconified(false);
			}
		});
	}

	/**
	 * Returns true for a shell module (type compared without case). For other modules with a
	 * template, it returns false when the options are null, or when searching is disabled and both
	 * searchTitle1 and searchField1 are empty; otherwise it returns true. A null module or a
	 * missing template returns false.
	 */
	public boolean isSearchHidden(Module module)
	{
		if ( module != null && module.getModuleType() != null && module.getModuleType().equalsIgnoreCase(SLModuleType.shell + "") ) return true;
		SLTemplateModel model = module != null ? module.getTemplate(): null;
		if ( model != null )
		{
			SLTemplateOptionsModel options = model.getOptions();
			return  !( options == null || ( module.isDisableSearching() && StringUtils.isEmpty(options.getSearchTitle1()) && StringUtils.isEmpty(options.getSearchField1() )== true ) );
		}
		return false;
	}

	public String getLastQuery()
	{
		return lastQuery;
	}


	public boolean isAnimating()
	{
		return animating;
	}

	@Override
	public void onFinishInflate()
	{
		super.onFinishInflate();
		styleInternalViews();
	}

	public void setHint(String hint)
	{
		((AutoCompleteTextView)findViewById(org.altbeacon.beacon.R.id.search_src_text)).setHint(hint);
	}

	/**
	 * The listener is told about every focus change through FocusChangeListener.
	 */
	public void setListener(SearchBarListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void setVisibility(int visibility)
	{
		super.setVisibility(visibility);
		// The reveal scroll is looked up lazily, once attach has set the container. After that,
		// every visibility change makes it refresh its views.
		if ( revealScroll == null && animatorContainer != null )
			revealScroll = (SearchRevealScrollView) animatorContainer.findViewById(R.id.scroll_search_content);
		if ( revealScroll != null )
			revealScroll.findViews();
	}
}
