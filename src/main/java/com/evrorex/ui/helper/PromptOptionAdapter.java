/*
 * Wraps the given list without copying and uses each position as the item id. getView builds a
 * fresh horizontal row on every call, ignoring convertView, with 10dp padding, an optional 32dp
 * icon and a label.
 */
package com.evrorex.ui.helper;

import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrorex.service.config.transfer.ActionItemInfo;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.ImageStatic;
import com.evrorex.ui.framework.BaseActivity;

import java.util.List;

/**
 * Rows of an options prompt: each option's icon (when the image is loaded) and its label.
 */
public class PromptOptionAdapter extends BaseAdapter {
	private BaseActivity baseActivity;
	private List<ActionItemInfo> items;

	public PromptOptionAdapter(BaseActivity baseActivity, List<ActionItemInfo> items) {
		this.baseActivity = baseActivity;
		this.items = items;
	}

	public int getCount() {
		// A null list counts as empty, so the prompt shows no rows.
		return items == null ? 0 : items.size();
	}

	public ActionItemInfo getItem(int position) {
		// No null or range check here; it relies on being asked only for positions below getCount.
		return items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ActionItemInfo item = getItem(position);
		int padding = ConvertHelper.pixelsFromDip(10, baseActivity);

		LinearLayout row = new LinearLayout(baseActivity);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(padding, padding, padding, padding);

		Bitmap icon = ImageStatic.getInstance().getOptimizedImage(item.getNormalImageName(), baseActivity);
		// When the lookup by the option's normal image name returns null, the row holds only the
		// label.
		if (icon != null) {
			ImageView imageView = new ImageView(baseActivity);
			imageView.setImageBitmap(icon);
			int size = ConvertHelper.pixelsFromDip(32, baseActivity);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
			// The padding width also separates the icon from the label.
			params.rightMargin = padding;
			row.addView(imageView, params);
		}

		TextView textView = new TextView(baseActivity);
		textView.setText(ConfigHelper.localize(item.getTitle()));
		// setTextSize with one argument takes scaled pixels, so the label follows the user's font
		// size.
		textView.setTextSize(18);
		row.addView(textView);

		return row;
	}
}
