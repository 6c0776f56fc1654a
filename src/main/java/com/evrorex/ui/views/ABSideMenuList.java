/*
 * A ListView that, on construction, sets a layered divider and its own MenuAdapter, then asks
 * ModuleNavigation to refresh the menu after inflation.
 */
package com.evrorex.ui.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.ListView;

import com.evrorex.iCamViewer.R;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.adapters.MenuAdapter;
import com.evrorex.ui.navigation.ModuleNavigation;

public class ABSideMenuList extends ListView
{
	private MenuAdapter menuAdapter;

	public ABSideMenuList(Context context)
	{
		super(context);
		setupMenu();
	}

	public ABSideMenuList(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setupMenu();
	}

	public ABSideMenuList(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		setupMenu();
	}

	@TargetApi(21)
	public ABSideMenuList(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
		setupMenu();
	}

	private void setupMenu()
	{
		// The divider resource must be a layer-list, or the LayerDrawable cast fails.
		setDivider((LayerDrawable) getResources().getDrawable(R.drawable.list_divider_line));
		if (menuAdapter == null)
			menuAdapter = new MenuAdapter();
		setAdapter(menuAdapter);
	}

	@Override
	public void onFinishInflate()
	{
		super.onFinishInflate();
		// The context must be a BaseActivity itself; a wrapped context makes this cast fail.
		ModuleNavigation.refreshMenu((BaseActivity) getContext());
	}
}
