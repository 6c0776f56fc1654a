/*
 * Stand-in for the Radaee PDF library's com.radaee.util.PDFThumbView: a horizontal strip of page
 * thumbnails of a Document (rendered by Apache PDFBox); a tapped thumbnail is reported to the
 * listener, and the current page's thumbnail is marked.
 */
package com.radaee.util;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.radaee.pdf.Document;
import com.radaee.view.PDFViewThumb;

public class PDFThumbView extends HorizontalScrollView {

	private static final int THUMB_WIDTH = 90;

	private LinearLayout strip;

	public PDFThumbView(Context context) {
		super(context);
	}

	public PDFThumbView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void thumbOpen(Document doc, final PDFViewThumb.PDFThumbListener listener) {
		removeAllViews();
		strip = new LinearLayout(getContext());
		strip.setOrientation(LinearLayout.HORIZONTAL);
		addView(strip);
		for (int i = 0; i < doc.GetPageCount(); i++) {
			final int pageno = i;
			ImageView thumb = new ImageView(getContext());
			thumb.setPadding(4, 4, 4, 4);
			thumb.setImageBitmap(doc.RenderPage(i, THUMB_WIDTH));
			thumb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					thumbGotoPage(pageno);
					if (listener != null) {
						listener.OnPageClicked(pageno);
					}
				}
			});
			strip.addView(thumb, new LinearLayout.LayoutParams(THUMB_WIDTH + 8, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		thumbGotoPage(0);
	}

	/** Marks the page's thumbnail and scrolls it into view. */
	public void thumbGotoPage(int pageno) {
		if (strip == null) {
			return;
		}
		for (int i = 0; i < strip.getChildCount(); i++) {
			strip.getChildAt(i).setBackgroundColor(i == pageno ? Color.rgb(255, 160, 0) : Color.TRANSPARENT);
		}
		if (pageno >= 0 && pageno < strip.getChildCount()) {
			smoothScrollTo(strip.getChildAt(pageno).getLeft(), 0);
		}
	}
}
