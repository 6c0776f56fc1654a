/*
 * A SwitchCompat that tints itself from the session's config settings when constructed: the thumb
 * is white when unchecked and the shell tab color when checked, falling back to 0xFF444444, and
 * the track uses the tab bar color in both states. The session config must be loaded before any
 * instance is created.
 */
package com.evrorex.ui.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;

import com.evrorex.service.config.transfer.Settings;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.ui.framework.Session;

public class ABSwitchCompat extends SwitchCompat
{
	public ABSwitchCompat(Context context)
	{
		super(context);
		applyColors();
	}

	public ABSwitchCompat(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		applyColors();
	}

	public ABSwitchCompat(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		applyColors();
	}

	private void applyColors()
	{
		Settings settings = Session.getInstance().getConfig().getSettings();
		// ColorStateList picks the first state set that matches, so the unchecked entry, a negated
		// attribute, must stay aligned with the first color in each color array.
		int[][] colorStates = new int[][]{
				new int[] {-android.R.attr.state_checked },
				new int[] { android.R.attr.state_checked },
		};
		int[] thumbColors = new int[]{0xFFFFFFFF, ConvertHelper.hexToDecimal(settings.getShellTabColor(), 0xFF444444)};
		int[] trackColors = new int[]{ConvertHelper.hexToDecimal(settings.getTabBarColor()), ConvertHelper.hexToDecimal(settings.getTabBarColor())};

		ColorStateList list = new ColorStateList(colorStates, thumbColors);
		DrawableCompat.setTintList(DrawableCompat.wrap(getThumbDrawable()), list);
		list = new ColorStateList(colorStates, trackColors);
		DrawableCompat.setTintList(DrawableCompat.wrap(getTrackDrawable()), list);
	}

}
