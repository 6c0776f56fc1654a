/*
 * Creates or restyles TextViews from config values. Template components get a new label with size,
 * colours, background and alignment. Headings take the settings' heading colours. Existing row
 * views get a text, a scaled size and colours. All three paths share setColors, which builds one
 * ColorStateList so that pressed and selected rows show a second colour.
 */
package com.evrorex.ui.builder.template;

import android.content.res.ColorStateList;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.evrorex.service.config.transfer.SLTemplateComponentModel;
import com.evrorex.service.config.transfer.Settings;
import com.evrorex.service.config.transfer.enums.SLVerticalTextAlignment;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.ui.framework.BaseActivity;

/**
 * Makes and styles the text views of template rows, headings and shell rows.
 */
public class LabelBuilder {

	/**
	 * Used, in sp, whenever a component or row does not give a font size.
	 */
	private static final float DEFAULT_FONT_SIZE = 14f;

	private static final LabelBuilder instance = new LabelBuilder();

	public static LabelBuilder getInstance() {
		return instance;
	}

	/**
	 * A label for a template component: its font size (times fontScale), colour, background and
	 * alignment.
	 */
	public TextView getTextView(BaseActivity baseActivity, SLTemplateComponentModel tc, float fontScale) {
		TextView tv = new TextView(baseActivity);
		// The size is in sp. A component fontSize of "18" with fontScale 1.5 gives 27sp, and a
		// missing size gives 14 × 1.5 = 21sp.
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, ConvertHelper.stringToFloat(tc.getFontSize(), DEFAULT_FONT_SIZE) * fontScale);
		setColors(tv, tc.getFontColor(), tc.getSelectedFontColor());
		if (!ConvertHelper.isEmpty(tc.getBackgroundColor())) {
			tv.setBackgroundColor(ConvertHelper.hexToDecimal(tc.getBackgroundColor()));
		}
		// Any value other than center or right, including none, aligns left.
		int horizontal = Gravity.LEFT;
		if ("center".equalsIgnoreCase(tc.getTextAlignX())) {
			horizontal = Gravity.CENTER_HORIZONTAL;
		} else if ("right".equalsIgnoreCase(tc.getTextAlignX())) {
			horizontal = Gravity.RIGHT;
		}
		// The vertical alignment falls back to top in the same way.
		int vertical = Gravity.TOP;
		if (SLVerticalTextAlignment.center.equals(tc.getTextAlignY())) {
			vertical = Gravity.CENTER_VERTICAL;
		} else if (SLVerticalTextAlignment.bottom.equals(tc.getTextAlignY())) {
			vertical = Gravity.BOTTOM;
		}
		tv.setGravity(horizontal | vertical);
		// Text too long for the view is cut at the end with an ellipsis.
		tv.setEllipsize(android.text.TextUtils.TruncateAt.END);
		return tv;
	}

	/**
	 * The activity's heading text view viewId in the settings' heading colours; null when there
	 * is none.
	 */
	public TextView getTextViewHeading(BaseActivity baseActivity, int viewId, Settings settings) {
		View view = baseActivity.findViewById(viewId);
		// A missing view or one that is not a TextView gives null, so callers have to check the
		// result.
		if (!(view instanceof TextView)) {
			return null;
		}
		TextView tv = (TextView) view;
		tv.setTextColor(ConvertHelper.hexToDecimal(settings.getHeadingTextColor()));
		tv.setBackgroundColor(ConvertHelper.hexToDecimal(settings.getHeadingColor()));
		return tv;
	}

	/**
	 * The text view viewId of row, given a text, a font size (times scale) and colours for the
	 * normal and pressed states; blank values leave the view's own.
	 */
	public TextView getTextView(BaseActivity baseActivity, View row, int viewId, String text, String fontSize, String fontName, String textColor, String selectedTextColor, float scale) {
		TextView tv = (TextView) row.findViewById(viewId);
		// Without that view in the row, a new TextView is styled and returned, but it is not added
		// to the row.
		if (tv == null) {
			tv = new TextView(baseActivity);
		}
		if (!ConvertHelper.isEmpty(text)) {
			tv.setText(text);
		}
		// getTextSize is already in pixels, so both branches give pixels before scaling. With a
		// blank size, the scale applies to the view's current size, so each call on the same view
		// with a scale of 1.2 multiplies the size by 1.2 again.
		float size = ConvertHelper.isEmpty(fontSize) ? tv.getTextSize() : ConvertHelper.pixelsFromSp(ConvertHelper.stringToFloat(fontSize, DEFAULT_FONT_SIZE), baseActivity);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * scale);
		setColors(tv, textColor, selectedTextColor);
		return tv;
	}

	private void setColors(TextView tv, String textColor, String selectedTextColor) {
		// Without a normal colour, the view keeps its colours even when a selected colour is
		// given.
		if (ConvertHelper.isEmpty(textColor)) {
			return;
		}
		int normal = ConvertHelper.hexToDecimal(textColor);
		// A missing selected colour reuses the normal one, so pressing does not change the colour.
		int selected = ConvertHelper.isEmpty(selectedTextColor) ? normal : ConvertHelper.hexToDecimal(selectedTextColor);
		// The first state set that matches wins: pressed, then selected, then the empty set as the
		// catch-all for the normal colour.
		tv.setTextColor(new ColorStateList(new int[][] { { android.R.attr.state_pressed }, { android.R.attr.state_selected }, {} }, new int[] { selected, selected, normal }));
	}
}
